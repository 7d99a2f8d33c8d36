/*
 * Drives three of the suite's other programs. The log recovery tool is fed logs made by running
 * real sessions in the tracking program, and its dialog, file checks and per-session rows are
 * checked. The sequential t-test's console main gets its file paths from a swapped System.in. The
 * video tester is wired to a text pane to see which clip each line and block loads. Windows are
 * answered from Ui.Answer threads, and the System streams are swapped and then restored in finally
 * blocks.
 */
package com.alteren.tracking;

import static org.junit.Assert.*;

import com.alteren.Ui;
import com.alteren.guiutil.JInputPane;
import com.alteren.statutil.SequentialTTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * One test for each of the other programs: log recovery, the sequential t-test and the video
 * tester (jobs 15 to 17).
 */
public class OtherProgramsJobsTest {

	@Rule
	public Timeout mTimeout = Timeout.seconds(60);

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@After
	public void close() {
		Ui.closeWindows();
	}

	/**
	 * Sets the file on the item's chooser on the event thread, as a user picking it would.
	 */
	static void select(JInputPane p, String item, File f) {
		Ui.edt(() -> ((JInputPane.FileItem) p.getItem(item)).getChooser().setSelectedFile(f));
	}

	@Test
	public void job15RecoverBlockedWordDataAppendsOneRowPerSession() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		t.session(new int[] { 1, 1, 1 }, new int[] {});
		// The log that the session above was saved to.
		File log = t.workFile("Ann_Lee-log.xls");
		File bad = mTmp.newFile("out.doc");
		File out = mTmp.newFile("out.txt");
		// This old line must be gone afterwards, because appending is switched off before
		// processing.
		Files.writeString(out.toPath(), "old\n");

		String[] msgs = new String[2];
		Ui.Answer a = Ui.onDialog("Recover TrackingTest Blocked Word Data", w -> {
			JInputPane p = Ui.find(w, JInputPane.class);
			select(p, "Log File", log);
			select(p, "Output File", bad);
			// A .doc output file is refused with the message checked below.
			msgs[0] = Ui.clickAnswered(w, "Process Log File", "Invalid output file", "OK");
			select(p, "Output File", out);
			Ui.edt(() -> ((JCheckBox) p.getItem("Append to output file").getComponent()).setSelected(false));
			msgs[1] = Ui.clickAnswered(w, "Process Log File", "Attention", "OK");
			Ui.click(w, "Quit");
		});
		// showDialog runs on its own thread so the test can await the Answer while the dialog is
		// open; the join then gives it time to return after Quit.
		Thread dialog = new Thread(() -> RecoverBlockedWordData.showDialog());
		dialog.start();
		a.await();
		dialog.join(10000);
		assertEquals("Output File extension must be XLS, CSV or TXT", msgs[0]);
		assertTrue(msgs[1].startsWith("Processing Terminated"));
		List<String> rows = Files.readAllLines(out.toPath());
		assertEquals("Name,Date,Clinician,WT,B,BW,PB,PBW", rows.get(0));
		// WT 17, B 3 and BW 1 give PB = 3 / 17 ≈ 0.176 and PBW = 1 / 17 ≈ 0.058.
		assertTrue(rows.get(1), rows.get(1).matches("Ann_Lee,[0-9]+ [A-Za-z]+ [0-9]{4},Dr Who,17,3,1,0\\.176[0-9]*,0\\.058[0-9]*"));
		// Only the header and one row remain, because the old line was overwritten.
		assertEquals(2, rows.size());
	}

	@Test
	public void recoveryWritesTheHeaderOnceAndARowForEverySessionOfACsvLog() throws Exception {
		Program t = Program.open();
		// Toggles the log away from XLS, so this client's log is the CSV file read below.
		t.menu("Use XLS File Format");
		t.newClient("Ann", "Lee");
		t.session(new int[] { 0, 0, 0 }, new int[] { 2 }, new int[] {});
		// Starts a second session in the same log, so recovery must find two sessions.
		Ui.edt(() -> t.mStatusPane.doStartButton());
		t.session(new int[] { 1 });
		File out = new File(mTmp.getRoot(), "out.csv");
		try {
			new RecoverBlockedWordData(t.workFile("Ann_Lee-log.csv"), out).processAll();
			// processAll ends with an IOException naming a line, yet the rows for both sessions
			// have already been written.
			fail();
		} catch (java.io.IOException e) {
			assertTrue(e.getMessage().startsWith("At line "));
		}
		List<String> rows = Files.readAllLines(out.toPath());
		assertEquals(3, rows.size());
		// 24 words with 4 blocks and 2 blocked words give 4 / 24 ≈ 0.167 and 2 / 24 ≈ 0.083; the
		// second session gives 1 / 8 = 0.125 for both.
		assertTrue(rows.get(1), rows.get(1).matches("Ann_Lee,[^,]+,Dr Who,24,4,2,0\\.16[0-9]*,0\\.083[0-9]*"));
		assertTrue(rows.get(2), rows.get(2).matches("Ann_Lee,[^,]+,Dr Who,8,1,1,0\\.125,0\\.125"));
	}

	@Test
	public void sessionsThatFollowOrEndOnADataLineAreRecovered() throws Exception {
		String session = "Session Date: 1 Jan 2008\nClinician: Dr\nName: Ann\nAid: x\nPresentation Mode: Live\n"
				+ "Story Text File: s.txt\nNumber of Repetitions Allowed: 2\nTime Allowed: 5\n\n"
				+ "Line,Time,Words,Blocks\n1,0:10,8,1,0:05,cat\n";
		File log = mTmp.newFile("log.txt");
		// Two copies back to back, so the second session's header follows a data line directly and
		// the file ends on a data line.
		Files.writeString(log.toPath(), session + session);
		File out = new File(mTmp.getRoot(), "out.csv");
		try {
			new RecoverBlockedWordData(log, out).processAll();
			fail();
		} catch (java.io.IOException e) {
		}
		// One header plus one row for each session, despite the IOException.
		assertEquals(3, Files.readAllLines(out.toPath()).size());
	}

	/** SequentialTTest's main given the input and output files on the console; gives its output. */
	static String sequentialTTest(File in, File out) throws Exception {
		InputStream sysin = System.in;
		PrintStream sysout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Answers main's two prompts, the input path and then the output path, each on its own
		// line.
		System.setIn(new ByteArrayInputStream((in.getPath() + "\n" + out.getPath() + "\n").getBytes()));
		System.setOut(new PrintStream(console, true));
		try {
			SequentialTTest.main(new String[0]);
		} finally {
			System.setIn(sysin);
			System.setOut(sysout);
		}
		return console.toString();
	}

	@Test
	public void job16SequentialTTestWritesTheTableAndWhereEachSeriesChanges() throws Exception {
		File in = mTmp.newFile("in.txt");
		File out = new File(mTmp.getRoot(), "out.txt");
		Files.writeString(in.toPath(), "10 11 9 10 11 10 30\n4 5 4 5 4 5\n");
		// The prompts print without line ends; after them comes one line for each series, holding
		// its change index or 0 if there is none.
		assertEquals("Input file: Output file: 6\n0\n", sequentialTTest(in, out));
		List<String> rows = Files.readAllLines(out.toPath());
		assertEquals("i\tM\tsigma\tY(i+1)\tDelta\tT\tC", rows.get(0));
		assertTrue(rows.get(1).startsWith("2\t10.5\t"));
		// For i = 6, M is the mean of the first six values, 61 / 6 ≈ 10.1667, Y(7) is 30 and Delta
		// = 30 − 10.1667 ≈ 19.8333; the last column, C, is 2.02.
		assertTrue(rows.get(5).startsWith("6\t10.1666") && rows.get(5).endsWith("\t30.0\t19.833333333333336\t24.392621835300776\t2.02"));
		// A blank line separates the tables of the two series.
		assertEquals("", rows.get(6));
		assertEquals(12, rows.size());
	}

	@Test
	public void theTableOfASeriesWithoutChangeEndsWithTheCriticalValues() throws Exception {
		File in = mTmp.newFile("in.txt");
		File out = new File(mTmp.getRoot(), "out.txt");
		// Twenty-five alternating values with no change, then a series whose jump to 30 is at
		// index 6.
		Files.writeString(in.toPath(), "1 2 ".repeat(12) + "1\n4 5 4 5 4 5 30\n");
		assertEquals("Input file: Output file: 0\n6\n", sequentialTTest(in, out));
		List<String> rows = Files.readAllLines(out.toPath());
		// The first table stops at i = 20, although the series is longer than that.
		assertTrue(rows.get(19).startsWith("20\t"));
		assertEquals("", rows.get(20));
		assertTrue(rows.get(25).startsWith("6\t") && rows.get(25).endsWith("\t2.02"));
		assertEquals(27, rows.size());
	}

	/** The video pane as vmain joins it; the clips it is asked to load are recorded. */
	static class VideoPane extends TrackingVideoPane {
		List<String> mLoaded = new ArrayList<String>();

		public void setVideoFile(File vf) {
			// Records the requested file's name before passing it on, so every request is counted.
			mLoaded.add(vf.getName());
			super.setVideoFile(vf);
		}
	}

	@Test
	public void job17VideoTesterLoadsTheClipOfEachBlockAndLineAndEndsAtTheStoryEnd() throws Exception {
		File story = mTmp.newFile("yew.txt");
		Files.writeString(story.toPath(), "The old yew / stood alone\nIt was dark\n");
		VideoPane vp = new VideoPane();
		vp.setWorkingDir(mTmp.getRoot());
		TrackingCheatField tcf = new TrackingCheatField();
		TrackingTextPane[] ttp = new TrackingTextPane[1];
		Ui.edt(() -> {
			try {
				ttp[0] = new TrackingTextPane(story);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Half-line mode is set before the listeners are added and before the first advance.
			ttp[0].setHalflineMode(true);
			// Both listeners receive the same test events, so block events reach the video pane as
			// well as the cheat field.
			ttp[0].addTestListener(tcf.getBlockListener());
			ttp[0].addTestListener(vp.getTestListener());
		});
		TrackingTextPane p = ttp[0];
		Ui.edt(() -> {
			p.advance();
			p.getCurrentLine().addBlock(3);
			p.fireBlockOccured();
			p.getCurrentLine().addBlock(4);
			p.fireBlockOccured();
			p.advance();
			p.advance();
		});
		// Clip names are built from the story file's base name, yew, plus the line index and, for
		// blocks, a b1 suffix.
		assertEquals(List.of("yew-0.mpg", "yew-0b1.mpg", "yew-0b1.mpg", "yew-1.mpg"), vp.mLoaded);
		assertNull(vp.getVideoFile());
		// The text pane ends on its own a little later, so the test waits and then expects the
		// end-of-text abort code.
		Ui.until("end of text", () -> p.isEnded());
		assertEquals(TrackingTextPane.ABORT_TEXTEND, p.getAbortCode());

		TrackingVideoPane empty = new TrackingVideoPane();
		// A file with the .xyz extension is not kept as the pane's video file.
		empty.setVideoFile(mTmp.newFile("clip.xyz"));
		assertNull(empty.getVideoFile());
	}
}
