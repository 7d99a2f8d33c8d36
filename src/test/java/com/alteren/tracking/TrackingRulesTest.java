/*
 * Checks single rules of the tracking program one at a time. Most tests drive a real Program
 * through Program.open, newClient and simulated clicks, then read back the log and summary files
 * it writes as lines of text. The other tests build a TrackingTextPane, TrackingLine,
 * KTHParamPane, TrackingData or TrackingSummaryViewer directly and set their fields by hand, so no
 * program window is needed. Every test shares the 90 second timeout and the temporary folder rule.
 * After each test all windows are closed and the default time zone is put back, because the
 * statistics test changes it.
 */
package com.alteren.tracking;

import static org.junit.Assert.*;

import com.alteren.Ui;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The rules the tracking jobs rest on: statistics, timing, story lines, undo, the ends of a test,
 * log files and client parameters.
 */
public class TrackingRulesTest {

	/**
	 * Caps each test at 90 seconds, so a dialog that never appears or a test that never ends fails
	 * instead of hanging.
	 */
	@Rule
	public Timeout mTimeout = Timeout.seconds(90);

	/**
	 * Holds loose files such as story and summary files; the Program based tests write under
	 * Program.sDir instead.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@After
	public void close() {
		// Closes every window a test left open; passing null to setDefault makes TimeZone fall
		// back to the zone it takes from the system.
		Ui.closeWindows();
		TimeZone.setDefault(null);
	}

	/**
	 * Casts the pane's line at index i to TrackingLine so a test can overwrite fields such as
	 * mTime.
	 */
	static TrackingLine line(TrackingTextPane p, int i) {
		return (TrackingLine) p.mLines.get(i);
	}

	@Test
	public void statisticsCountWordsBlocksCleanLinesAndPauseAdjustedTime() throws Exception {
		// Fixes the default time zone for this test only; close resets it.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
		Program t = Program.open();
		t.menu("Use XLS File Format");
		t.newClient("Ann", "Lee");
		TrackingTextPane p = t.mTextPane;
		Ui.edt(() -> t.doPlayBut());
		for (int i = 0; i < 3; i++)
			t.click(MouseEvent.BUTTON1, 1);
		t.click(MouseEvent.BUTTON3, -1);
		t.click(MouseEvent.BUTTON3, -1);
		t.click(MouseEvent.BUTTON1, 3);
		t.click(MouseEvent.BUTTON3, -1);
		long s = p.getStartTime().getTime();
		line(p, 0).mTime = new Date(s + 60000);
		line(p, 1).mTime = new Date(s + 120000);
		line(p, 2).mTime = new Date(s + 240000);
		// The two pauses take 30 s and 15 s, so SD is 240 - 45 = 195 s, printed as 3:15.
		p.mPauses.put(new Date(s + 150000), new Date(s + 180000));
		// a pause inside the clean line is left out of CRD as well as SD
		p.mPauses.put(new Date(s + 90000), new Date(s + 105000));
		Ui.edt(() -> t.doStopBut());
		t.awaitEnd();

		List<String> log = Ui.lines(t.workFile("Ann_Lee-log.csv"));
		// Worked values: WT is 10 + 7 + 7 = 24 words. TR is 24 words over 3.25 minutes = 7.38. CR
		// is the clean line's 7 words over 0.75 minutes = 9.33, and CRD is 60 - 15 = 45 s. PBW is
		// 2 blocked words of 24 = .08, and B counts 3 + 1 blocks.
		for (String stat : new String[] { "TR:, 7.38", "CR:, 9.33 ,CRL;CRW;CRD:,1,7,0:45", "PBW:, .08", "DW:, 1",
				"SD:, 3:15", "WT:, 24", "LT:, 3", "BW:, 2", "B:, 4" })
			assertTrue(stat, log.contains(stat));
		// The row for family carries one time per block, three in all, while songs carries one.
		assertTrue(Ui.row(log, "family,1,3,").matches("family,1,3(,[0-9]+:[0-9]{2}){3}"));
		assertTrue(Ui.row(log, "songs,3,1,").matches("songs,3,1,[0-9]+:[0-9]{2}"));
		// The summary row ends with clinician, SD, TR, CR, CRL, PBW, DW and B, in that order.
		String sum = Ui.row(Ui.lines(t.getSumFile()), "Ann_Lee,");
		assertTrue(sum, sum.endsWith(",Dr Who,3:15,7.38,9.33,1,.08,1,4"));
	}

	@Test
	public void aResetStopsTheRunningTestSoTheNextOneEndsOnce() throws Exception {
		// A two line story is enough for a pane built outside the program; the one-element arrays
		// let the lambdas hand values back.
		File story = mTmp.newFile("s.txt");
		Files.writeString(story.toPath(), "one two\nthree four\n");
		TrackingTextPane[] pane = new TrackingTextPane[1];
		int[] ended = new int[1];
		Ui.edt(() -> {
			try {
				pane[0] = new TrackingTextPane(story);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Counts every testEnded event this pane fires.
			pane[0].addTestListener(new TestAdapter() {
				public void testEnded(TrackingTextPane.TestEvent e) {
					ended[0]++;
				}
			});
			pane[0].advance();
			// Resetting right after the first advance must leave the pane not running.
			pane[0].reset();
		});
		TrackingTextPane p = pane[0];
		assertFalse(p.isRunning());
		Ui.edt(() -> {
			p.advance();
			p.abort(TrackingTextPane.ABORT_USER);
		});
		Ui.until("end of test", () -> p.isEnded());
		// The extra 1.2 s gives any timer left over from the reset test time to fire; the count
		// must still be one.
		Ui.sleep(1200);
		assertEquals(1, ended[0]);
	}

	@Test
	public void sessionTimeLeavesOutPausesClipsThemAndStopsAtAnOpenOne() throws Exception {
		// A pane with no story needs mPauses set by hand before session times can be computed.
		TrackingTextPane p = new TrackingTextPane(null);
		p.mPauses = new TreeMap<Date, Date>();
		p.mPauses.put(new Date(2000), new Date(5000));
		// The pause from 2000 to 5000 lies inside 0 to 12000, so the result is 12000 - 3000 =
		// 9000; the two dates may come in either order.
		assertEquals(9000, p.getSessionTimeDif(new Date(12000), new Date(0)));
		p.mPauses.put(new Date(8000), new Date(15000));
		// The pause from 8000 to 15000 is clipped at 10000, giving 10000 - 3000 - 2000 = 5000.
		assertEquals(5000, p.getSessionTimeDif(new Date(0), new Date(10000)));
		// A null end makes the pause open, which isPaused reports. Time then stops at 8000, giving
		// 8000 - 3000 = 5000 even for an end of 12000.
		p.mPauses.put(new Date(8000), null);
		assertTrue(p.isPaused());
		assertEquals(5000, p.getSessionTimeDif(new Date(0), new Date(12000)));
	}

	@Test
	public void timesPrintAsMinutesAndSeconds() {
		// printTime takes minutes: 2.5 prints as 2:30, 0.1 is 6 s, and 1.999 is 119.94 s, which
		// rounds up to 2:00.
		assertEquals("2:30", TrackingTest.printTime(2.5f));
		assertEquals("0:06", TrackingTest.printTime(0.1f));
		assertEquals("2:00", TrackingTest.printTime(1.999f));
		// printElapsed takes milliseconds as a long, so 65400 prints as 1:05, or as 1:05.4 with
		// tenths; a float argument is minutes, and 0.15 is 9 s.
		assertEquals("1:05", TrackingTest.printElapsed(65400L));
		assertEquals("1:05.4", TrackingTest.printElapsed(65400L, true));
		assertEquals("0:09", TrackingTest.printElapsed(0.15f));
	}

	@Test
	public void storyLinesSplitIntoWordsPhrasesAndVideoNames() {
		// Slashes mark phrase breaks; they are dropped from the text, and the indices of the words
		// after them, 2 and 4, go into mSplits.
		TrackingLine l = new TrackingLine("yew", 4, "The old/yew stood / alone!");
		assertEquals("The old yew stood alone!", l.getLine());
		assertEquals(5, l.getWordCount());
		assertArrayEquals(new int[] { 2, 4 }, l.mSplits);
		// phrase(3) gives the phrase holding word 3, which is words 2 and 3 with the trailing
		// space.
		assertEquals("yew stood ", l.phrase(3));
		// Word 1 starts at character 4, and character 7, the space after it, still counts as word
		// 1; a position past the end gives -1.
		assertEquals(4, l.wordStart(1));
		assertEquals(1, l.wordAt(7));
		assertEquals(-1, l.wordAt(40));
		assertEquals("yew-4", l.getVideoFileName());
		assertEquals("yew-4a0", l.getVideoFileName(1, true));
		// Blocks on words 2 and 3 fall in the same phrase, so the phrase count for word 2 is 2;
		// removing the last block leaves one.
		l.addBlock(2);
		l.addBlock(3);
		assertEquals("yew-4b1", l.getVideoFileName(3));
		assertEquals(2, l.getPhraseBlockCount(2));
		assertEquals("yew-4b1", l.getVideoFileName(2, true));
		l.removeLastBlock();
		assertEquals(1, l.getBlockCount(-1));
		assertEquals("alone", l.getCleanWord(4));
		// clean drops the surrounding quotes and the trailing comma and turns é into e, while the
		// apostrophe and hyphen stay.
		assertEquals("Don't-cafe", TrackingLine.clean("\"Don't-café\","));
		// An empty story line has a null text and a length of zero.
		assertNull(new TrackingLine("").getLine());
		assertEquals(0, new TrackingLine("").charLength());
	}

	@Test
	public void undoTakesBackALineAndIsLoggedButNotBeforeTheStartLine() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		TrackingTextPane p = t.mTextPane;
		Ui.edt(() -> t.doPlayBut());
		// Undo before any line is transmitted leaves the current line at 0.
		Ui.edt(() -> p.unDo());
		assertEquals(0, p.mCurrentLine);
		t.click(MouseEvent.BUTTON1, 1);
		t.click(MouseEvent.BUTTON3, -1);
		Ui.edt(() -> p.unDo());
		assertEquals(0, p.mCurrentLine);
		Ui.edt(() -> p.unDo());
		assertEquals(0, p.mCurrentLine);
		// The undo is written into the XLS log as a marker row.
		assertTrue(Ui.lines(t.workFile("Ann_Lee-log.xls")).contains("   *** UNDO on last line"));
		// the re-logged line's block counts once
		t.click(MouseEvent.BUTTON3, -1);
		Ui.edt(() -> t.doStopBut());
		t.awaitEnd();
		List<String> log = Ui.lines(t.workFile("Ann_Lee-log.xls"));
		// BW and B stay at 1, the single block on word 1, even though the line was logged twice.
		assertEquals("BW:,1.0", Ui.row(log, "BW:"));
		assertEquals("B:,1.0", Ui.row(log, "B:"));
	}

	@Test
	public void theTimeLimitEndsATestWithNoLineTransmitted() throws Exception {
		Program t = Program.open();
		// A duration of 0 lets the timer end the test at once with ABORT_NORMAL; with nothing
		// transmitted, no summary file is written.
		t.newClient("Ann", "Lee", pp -> pp.getJDuration().setText("0"));
		Ui.edt(() -> t.doPlayBut());
		t.awaitEnd();
		assertEquals(TrackingTextPane.ABORT_NORMAL, t.mTextPane.getAbortCode());
		List<String> log = Ui.lines(t.workFile("Ann_Lee-log.xls"));
		assertTrue(log.contains("No lines transmitted."));
		assertTrue(log.contains("*** [END OF SESSION - TIME OVER] ***"));
		assertFalse(t.getSumFile().exists());
	}

	@Test
	public void theEndOfTheStoryEndsATestAndTheNextFirstLineIsSaved() throws Exception {
		Program t = Program.open();
		// A first line of 40 lies past the story and reads back as 18; one right click then
		// transmits that line and reaches the end of the text.
		t.newClient("Ann", "Lee", pp -> pp.getJFirstLine().setText("40"));
		assertEquals(18, t.getFirstLine());
		Ui.edt(() -> t.doPlayBut());
		t.click(MouseEvent.BUTTON3, -1);
		t.awaitEnd();
		assertEquals(TrackingTextPane.ABORT_TEXTEND, t.mTextPane.getAbortCode());
		assertTrue(Ui.lines(t.workFile("Ann_Lee-log.xls")).contains("*** [END OF SESSION - END OF TEXT] ***"));
		// The client's parameters now hold 20 as the next first line.
		assertEquals("20", t.getParamPane(null, false).getJFirstLine().getText());
	}

	@Test
	public void anUnreadableLogFileCancelsTheTestWithoutLogging() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		// Overwriting the log with text that is not a workbook makes Play raise a File Error
		// dialog, which is answered with Cancel.
		Files.writeString(t.workFile("Ann_Lee-log.xls").toPath(), "not a workbook");
		Ui.Answer cancel = Ui.answer("File Error", "Cancel");
		Ui.edt(() -> t.doPlayBut());
		cancel.await();
		t.awaitEnd();
		// Cancelling leaves abort code -99, the file unchanged and no summary file.
		assertEquals(-99, t.mTextPane.getAbortCode());
		assertEquals("not a workbook", Files.readString(t.workFile("Ann_Lee-log.xls").toPath()));
		assertFalse(t.getSumFile().exists());
	}

	@Test
	public void archivedLogsTakeTheFirstFreeNumber() throws Exception {
		Program t = Program.open();
		// archiveLogFile returns null with no client, and again with a client but no log; once log
		// and log-1 exist, the next free name is log-2.
		assertNull(t.archiveLogFile());
		t.newClient("Ann", "Lee");
		assertNull(t.archiveLogFile());
		Files.writeString(t.workFile("Ann_Lee-log.xls").toPath(), "a");
		Files.writeString(t.workFile("Ann_Lee-log-1.xls").toPath(), "b");
		assertEquals(t.workFile("Ann_Lee-log-2.xls"), t.archiveLogFile());
	}

	@Test
	public void clientNamesReplaceFileNameCharactersAndClientNumbersAreBracketed() throws Exception {
		File dir = mTmp.newFolder("SessionParameters");
		KTHParamPane pp = new KTHParamPane(null, dir, new File("src/main/dist/TestMaterials/Kumanjayi.txt"), true);
		((JTextField) pp.getJNamePanel().getComponent(0)).setText(" Ann. ");
		((JTextField) pp.getJNamePanel().getComponent(1)).setText("Lee");
		((JTextField) pp.getJNamePanel().getComponent(5)).setText("12.3");
		// Spaces are trimmed and the dots in first name and client number become hyphens; the
		// names join with an underscore and the client number goes in brackets.
		assertEquals("Ann-_Lee-[12-3]", pp.getNameString());
		assertFalse(pp.nameExists());
		// saveValues writes the client's file, which nameExists then finds.
		pp.saveValues();
		assertTrue(pp.nameExists());
		// A duration that is not a number makes saveValues throw NumberFormatException.
		pp.getJDuration().setText("soon");
		try {
			pp.saveValues();
			fail();
		} catch (NumberFormatException e) {
		}
		// A second pane loads the saved client and gets the duration 5 that was saved before the
		// failed attempt.
		KTHParamPane saved = new KTHParamPane(null, dir, new File("src/main/dist/TestMaterials/Kumanjayi.txt"), false);
		assertTrue(saved.loadValues("Ann-_Lee-[12-3]"));
		assertEquals("5", saved.getJDuration().getText());
		((JTextField) pp.getJNamePanel().getComponent(0)).setText("");
		((JTextField) pp.getJNamePanel().getComponent(1)).setText("");
		((JTextField) pp.getJNamePanel().getComponent(5)).setText("");
		// With every name field empty there is no name string.
		assertNull(pp.getNameString());
		// A pane given only the folder lists no text files.
		assertEquals(0, new KTHParamPane(dir).getJTextFileList().getItemCount());
	}

	@Test
	public void summaryRecordsAveragePerDayForOneClient() throws Exception {
		// Ann has two rows on 1 Jan, one on 2 Jan and one with an unreadable date; Bob's row must
		// not mix in.
		File f = mTmp.newFile("sum.csv");
		Files.writeString(f.toPath(), "Tracking Test Summary\nClient,Aid,PMode,Date,Clinician,SD,TR,CR,CRL,PBW,DW,B\n"
				+ "Ann,a,m,2 Jan 2008,c,1:00,30.00,[NA],0,.50,1,2\n"
				+ "Ann,a,m,1 Jan 2008,c,1:00,10.00,12.00,1,.10,0,1\n"
				+ "Bob,a,m,1 Jan 2008,c,1:00,99.00,12.00,1,.90,0,1\n"
				+ "Ann,a,m,1 Jan 2008,c,1:00,20.00,12.00,1,.20,0,1\n"
				+ "Ann,a,m,no date,c,1:00,70.00,12.00,1,.70,0,1\n");
		TrackingData td = new TrackingData();
		td.load(f);
		// load must not leave the file open.
		assertFalse(Ui.isOpen(f));
		// Values are per-day means in date order: TR is (10 + 20) / 2 = 15, then 30. The undated
		// row is left out, and client and statistic names match regardless of case.
		assertArrayEquals(new double[] { 15, 30 }, td.getPerformanceRecord("ann", "TR"), 1e-9);
		assertArrayEquals(new double[] { .15, .5 }, td.getPerformanceRecord("Ann", "pbw"), 1e-9);
		// An unknown client gives an empty array, while asking for CR is refused with
		// IllegalArgumentException.
		assertEquals(0, td.getPerformanceRecord("Cy", "TR").length);
		try {
			td.getPerformanceRecord("Ann", "CR");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void historyShowsNAForAColumnTheSummaryLacks() throws Exception {
		File f = mTmp.newFile("sum.csv");
		// This header has Words where DW would be, so the history shows N/A for the missing
		// column.
		Files.writeString(f.toPath(), "Client,Aid,PMode,Date,Clinician,SD,TR,CR,CRL,PBW,Words,B\n"
				+ "Ann,a,m,2 Jan 2008,c,1:00,30.00,12.00,0,.50,10,2\n");
		TrackingSummaryViewer v = new TrackingSummaryViewer();
		v.mSumFile = f;
		v.loadData();
		assertTrue(Ui.labels(v.createPane()).contains("N/A"));
	}

	@Test
	public void existingClientIsOfferedOnlyWhereTheWorkingFolderHoldsClients() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		File saved = t.getWorkingDir();
		// Folder2 holds no client files, so Existing Client... is disabled there and enabled again
		// back in the first folder.
		t.workingFolder(new File(Program.sDir, "Folder2"));
		assertFalse(t.item("Existing Client...").isEnabled());
		t.workingFolder(saved);
		assertTrue(t.item("Existing Client...").isEnabled());
		t.workingFolder(new File(Program.sDir, "Folder2"));
		// Restore Default Settings, once confirmed, returns to the default working folder, which
		// holds Ann_Lee.
		Ui.Answer yes = Ui.answer("Confirm restore defautls", "Yes");
		t.menu("Restore Default Settings");
		yes.await();
		assertEquals(saved, t.getWorkingDir());
		assertTrue(t.item("Existing Client...").isEnabled());
	}

	@Test
	public void aSecondStartReadsTheSettingsAndOffersExistingClients() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		t.menu("Exit");
		boolean[] existing = new boolean[1];
		// After Exit the program is started again through its main; the start dialog's Existing
		// Client state is copied out and the dialog closed.
		Ui.Answer start = Ui.onDialog("Tracking Test", w -> {
			existing[0] = Ui.button(w, "Existing Client").isEnabled();
			Ui.edt(() -> w.dispose());
		});
		TrackingTest next = Program.start();
		start.await();
		assertTrue(existing[0]);
		// The new instance reads back the saved working folder and the last client.
		assertEquals(t.getWorkingDir(), next.getWorkingDir());
		assertEquals("Ann_Lee", next.getName());
	}
}
