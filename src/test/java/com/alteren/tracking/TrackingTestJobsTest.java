/*
 * Runs each job of the program end to end through its real windows. Program.open or Program.start
 * brings the program up, and menu and click drive it as a clinician would. Ui.answer or
 * Ui.onDialog is registered before the action that opens a dialog and awaited after it, so each
 * dialog is handled as it appears. Results are checked in the program's fields, its windows and
 * the files it writes to the working folder. Each test has 90 seconds and closes every window when
 * done.
 */
package com.alteren.tracking;

import static org.junit.Assert.*;

import com.alteren.Ui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.sourceforge.fenlelix.gui.TextArea;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * One test for each job of the tracking program (jobs 1 to 14 of the job list).
 */
public class TrackingTestJobsTest {

	@Rule
	public Timeout mTimeout = Timeout.seconds(90);

	@After
	public void close() {
		Ui.closeWindows();
	}

	@Test
	public void job01StartFirstRunAsksForTheWorkingFolderAndShowsTheStartDialog() throws Exception {
		// Program.start does not set sDir, which getProgramDir returns, so it is set here first.
		Program.sDir = Ui.programDir();
		// Both dialogs are answered ahead of start because main raises them itself: first the
		// working folder confirmation, then the start dialog, whose button states are copied out
		// before it is closed.
		Ui.Answer folder = Ui.answer("Confirm Working folder", "Yes");
		boolean[] buttons = new boolean[3];
		Ui.Answer start = Ui.onDialog("Tracking Test", w -> {
			buttons[0] = Ui.button(w, "New Client").isEnabled();
			buttons[1] = Ui.button(w, "Existing Client").isEnabled();
			buttons[2] = Ui.button(w, "Help").isEnabled();
			Ui.edt(() -> w.dispose());
		});
		TrackingTest t = Program.start();
		// The confirmation names the default folder, which is then created and used as the working
		// folder.
		assertTrue(folder.await().contains(new File(Program.sDir, "WorkingFolder").getAbsolutePath()));
		start.await();
		// With no clients yet, Existing Client is the only disabled button.
		assertArrayEquals(new boolean[] { true, false, true }, buttons);
		assertEquals(new File(Program.sDir, "WorkingFolder"), t.getWorkingDir());
		assertTrue(t.getWorkingDir().isDirectory());
		assertNotNull(Ui.window("Tracking - Main Window"));
		assertNotNull(Ui.window("Tracking - Client Window"));
	}

	@Test
	public void job02NewClientWarnsWithoutANameRefusesANameInUseAndLoadsTheStory() throws Exception {
		Program t = Program.open();
		Ui.Answer a = Ui.onDialog("Session Parameters", w -> {
			// OK with no name raises an Attention message, after which the dialog is cancelled.
			assertEquals("You must specify a client name", Ui.clickAnswered(w, "OK", "Attention", "OK"));
			Ui.click(w, "Cancel");
		});
		t.menu("New Client...");
		a.await();
		assertNull(t.getName());
		// Closing the dialog from the title bar after typing a name also leaves no client.
		a = Ui.onDialog("Session Parameters", w -> Ui.edt(() -> {
			((javax.swing.JTextField) Ui.find(w, KTHParamPane.class).getJNamePanel().getComponent(0)).setText("Bob");
			w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
		}));
		t.menu("New Client...");
		a.await();
		assertNull(t.getName());

		t.newClient("Ann", "Lee");
		assertEquals("Ann_Lee", t.getName());
		// Accepting a name writes the client's .def file and loads the default story of 19 lines.
		assertTrue(t.workFile("SessionParameters/Ann_Lee.def").exists());
		assertEquals("Kumanjayi.txt", t.getTextFile().getName());
		assertEquals(19, t.mTextPane.getStoryLength());
		assertTrue(t.mTextPane.isTextAvailable());

		String[] refused = new String[1];
		a = Ui.onDialog("Session Parameters", w -> {
			KTHParamPane pp = Ui.find(w, KTHParamPane.class);
			Ui.edt(() -> {
				((javax.swing.JTextField) pp.getJNamePanel().getComponent(0)).setText("Ann");
				((javax.swing.JTextField) pp.getJNamePanel().getComponent(1)).setText("Lee");
			});
			// Entering a name that is already in use is refused with an Error message.
			refused[0] = Ui.clickAnswered(w, "OK", "Error", "OK");
			Ui.click(w, "Cancel");
		});
		t.menu("New Client...");
		a.await();
		assertEquals("Name already in use", refused[0]);
	}

	@Test
	public void job03ExistingClientLoadsItsParameters() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee", pp -> {
			pp.getJDuration().setText("3");
			pp.getJRepetitions().setText("1");
			pp.getJFirstLine().setText("4");
		});
		Ui.edt(() -> t.clearClient());
		assertEquals(5, t.getT());

		Ui.Answer a = Ui.onDialog("Session Parameters", w -> {
			KTHParamPane pp = Ui.find(w, KTHParamPane.class);
			Ui.edt(() -> pp.getJName().setSelectedItem("Ann_Lee"));
			Ui.click(w, "OK");
		});
		t.menu("Existing Client...");
		a.await();
		assertEquals("Ann_Lee", t.getName());
		assertEquals("Dr Who", t.getClinician());
		assertEquals(3, t.getT());
		assertEquals(1, t.getNR());
		assertEquals(3, t.getFirstLine());
		assertEquals(19, t.mTextPane.getStoryLength());
	}

	@Test
	public void job04RunATestBlocksAdvancesPausesUndoesAndStops() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		TrackingTextPane p = t.mTextPane;
		t.jPlayBut.doClick();
		assertTrue(p.isRunning());
		assertEquals(0, p.mCurrentLine);

		// The first two blocks on word 1 leave the client field empty; the third shows the word
		// there and in the list pane.
		t.click(MouseEvent.BUTTON1, 1);
		t.click(MouseEvent.BUTTON1, 1);
		assertEquals("", t.mCheatField.getText());
		t.click(MouseEvent.BUTTON1, 1);
		assertEquals("family", t.mCheatField.getText());
		assertTrue(t.mListPane.getText().contains("family"));
		// An extra block on word 2 that is then undone leaves the line's three blocks.
		t.click(MouseEvent.BUTTON1, 2);
		Ui.edt(() -> t.jUndoBut.doClick());
		assertEquals(3, p.getCurrentLine().getBlockCount(-1));

		t.click(MouseEvent.BUTTON3, -1);
		assertEquals(1, p.mCurrentLine);
		assertEquals("", t.mCheatField.getText());
		t.click(MouseEvent.BUTTON3, -1);
		Ui.edt(() -> t.jUndoBut.doClick());
		assertEquals(1, p.mCurrentLine);

		// While paused, Stop is disabled; Play resumes the test.
		Ui.edt(() -> t.jPauseBut.doClick());
		assertTrue(p.isPaused());
		assertFalse(t.jStopBut.isEnabled());
		Ui.edt(() -> t.jPlayBut.doClick());
		assertFalse(p.isPaused());

		// Stop ends the test with ABORT_USER. The status then lists 10 and 2 among its labels, and
		// Reset readies the story again with no test started.
		Ui.edt(() -> t.jStopBut.doClick());
		t.awaitEnd();
		assertEquals(TrackingTextPane.ABORT_USER, p.getAbortCode());
		Ui.edt(() -> t.mStatusPane.updateStatus());
		List<String> status = Ui.labels(t.mStatusPane);
		assertTrue(status.toString(), status.contains("10") && status.contains("2"));
		Ui.edt(() -> Ui.button(t.mStatusPane, "Reset").doClick());
		assertFalse(p.isStarted());
		assertTrue(p.isTextAvailable());
	}

	@Test
	public void job05LoggingWritesEachLineTheStatisticsAndTheSummaryAndSavesTheNextLine() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		// One line with three blocks on word 1, then one clean line, then Stop.
		t.session(new int[] { 1, 1, 1 }, new int[] {});
		List<String> log = Ui.lines(t.workFile("Ann_Lee-log.xls"));
		assertTrue(log.get(0).startsWith("Tracking Test Log for Ann_Lee"));
		Ui.row(log, "Line,Time,Words,Blocks");
		assertTrue(Ui.row(log, "1.0,").matches("1\\.0,[^,]+,10\\.0,3\\.0,[^,]+,[^,]+,[^,]+,family,family,family"));
		assertTrue(Ui.row(log, "2.0,").startsWith("2.0,") && Ui.row(log, "2.0,").contains(",7.0,0.0"));
		assertEquals("WT:,17.0", Ui.row(log, "WT:"));
		assertEquals("BW:,1.0", Ui.row(log, "BW:"));
		assertEquals("B:,3.0", Ui.row(log, "B:"));
		assertEquals("DW:,1.0", Ui.row(log, "DW:"));
		Ui.row(log, "*** [END OF SESSION - STOPPED BY USER] ***");

		// The summary row ends with CRL 1, PBW 1 of 17 = 0.06, DW 1 and B 3; the first line stored
		// for the next test is 3.
		List<String> sum = Ui.lines(t.workFile("Ann_Lee-sum.xls"));
		Ui.row(sum, "Client,Aid,PMode,Date,Clinician,SD,TR,CR,CRL,PBW,DW,B");
		assertTrue(Ui.row(sum, "Ann_Lee,").contains(",Dr Who,"));
		assertTrue(Ui.row(sum, "Ann_Lee,").endsWith(",1.0,0.06,1.0,3.0"));
		assertEquals("3", t.getParamPane(null, false).getJFirstLine().getText());
	}

	@Test
	public void job06CsvFormatWritesThroughPrintLogger() throws Exception {
		Program t = Program.open();
		// Choosing Use XLS File Format switches mLogFileType to csv.
		t.menu("Use XLS File Format");
		assertEquals("csv", t.mLogFileType);
		t.newClient("Ann", "Lee");
		// One block on word 0, The, of the only line transmitted.
		t.session(new int[] { 0 });
		assertFalse(t.workFile("Ann_Lee-log.xls").exists());
		List<String> log = Ui.lines(t.workFile("Ann_Lee-log.csv"));
		assertTrue(Ui.row(log, "1,").matches("1,[0-9]+:[0-9]{2},10,1,[0-9]+:[0-9]{2},The"));
		assertEquals("WT:, 10", Ui.row(log, "WT:"));
		List<String> sum = Ui.lines(t.workFile("Ann_Lee-sum.csv"));
		// With no clean line, CR is [NA] and CRL is 0; PBW is 1 of 10 = .10.
		assertTrue(Ui.row(sum, "Ann_Lee,").endsWith(",[NA],0,.10,0,1"));
	}

	@Test
	public void job07StartNewLogFileArchivesTheLog() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		t.session(new int[] {});
		// The confirmation and the result message are both answered; the log moves to the first
		// free archive number, -1.
		Ui.Answer yes = Ui.answer("Start New Log File?", "Yes");
		Ui.Answer done = Ui.answer("Message", "OK");
		t.menu("Start New Log File");
		yes.await();
		assertEquals("Current log file archived as\n   Ann_Lee-log-1.xls", done.await());
		assertTrue(t.workFile("Ann_Lee-log-1.xls").exists());
		assertFalse(t.workFile("Ann_Lee-log.xls").exists());
	}

	@Test
	public void job08WorkingFolderChoosesAndCreatesTheFolder() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		// Choosing a folder that does not exist creates it, makes it the working folder and clears
		// the client.
		File other = new File(Program.sDir, "Other Folder");
		t.workingFolder(other);
		assertTrue(other.isDirectory());
		assertEquals(other, t.getWorkingDir());
		assertNull(t.getName());
	}

	@Test
	public void job09HistoryShowsTheSummaryNewestFirst() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		// Two sessions: the first has one block on word 0; the second, readied by the status
		// pane's Start button, has two clean lines.
		t.session(new int[] { 0 });
		Ui.edt(() -> t.mStatusPane.doStartButton());
		t.session(new int[] {}, new int[] {});
		t.menu("History");
		assertNotNull(Ui.window("History"));

		TrackingSummaryViewer v = new TrackingSummaryViewer();
		v.mSumFile = t.getSumFile();
		v.loadData();
		// The viewer keeps the header plus one row per session; PBW, at index 3, is 0.1 for the
		// first session and 0.0 for the second.
		assertEquals(3, v.mLines.size());
		assertArrayEquals(new String[] { "Date", "TR", "CR", "PBW", "DW" }, v.mLines.get(0));
		assertEquals("0.1", v.mLines.get(1)[3]);
		assertEquals("0.0", v.mLines.get(2)[3]);
		// In the grid, row 1 column 3 shows 0.0, the later session's PBW, so the newest row comes
		// first.
		JPanel grid = (JPanel) ((JScrollPane) v.createPane().getComponent(0)).getViewport().getView();
		for (java.awt.Component c : grid.getComponents()) {
			JLabel l = (JLabel) c;
			int gy = ((GridBagLayout) grid.getLayout()).getConstraints(l).gridy;
			int gx = ((GridBagLayout) grid.getLayout()).getConstraints(l).gridx;
			if (gx == 3 && gy == 1)
				assertEquals("0.0", l.getText());
		}
	}

	@Test
	public void job10PlotWritesPerDayMeansIntoTheTemplate() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		t.session(new int[] { 0 }, new int[] {});
		// Column 6 of the summary row is TR and column 9 is PBW.
		String[] sum = Ui.row(Ui.lines(t.getSumFile()), "Ann_Lee,").split(",");
		TrackingData td = new TrackingData();
		td.load(t.getSumFile());
		assertArrayEquals(new double[] { Double.parseDouble(sum[6]) }, td.getPerformanceRecord("Ann_Lee", "TR"), 1e-9);

		// doPlotStat writes Tracking Plot.xls and reports through a message; sheet 1 gets the
		// title, the label and the mean PBW in percent.
		Ui.Answer shell = Ui.answer("Message", "OK");
		Ui.edt(() -> t.doPlotStat("PBW"));
		shell.await();
		HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(t.workFile("Tracking Plot.xls")));
		HSSFSheet s = book.getSheetAt(1);
		assertEquals("Proportion of Blocked Words during Speech Tracking over Time for Ann_Lee",
				s.getRow(0).getCell((short) 0).getStringCellValue());
		assertEquals("Mean Proportion of Blocked Words (%)", s.getRow(1).getCell((short) 0).getStringCellValue());
		assertEquals(Double.parseDouble(sum[9]) * 100, s.getRow(2).getCell((short) 0).getNumericCellValue(), 1e-9);
	}

	@Test
	public void job11OpenLogAndSummaryFileHandTheFileToTheWindowsShell() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		// Before any test the log does not exist, and the message names it.
		Ui.Answer missing = Ui.answer("Message", "OK");
		t.menu("Open Log File");
		assertTrue(missing.await().contains("Ann_Lee-log.xls"));

		t.session(new int[] {});
		// For each of two Windows names, Open Summary File reports a command that starts cmd.exe;
		// afterwards os.name is set back to the value kept in os.
		String os = Ui.osName("Windows XP");
		try {
			for (String name : new String[] { "Windows XP", "Windows 10" }) {
				System.setProperty("os.name", name);
				Ui.Answer shell = Ui.answer("Message", "OK");
				t.menu("Open Summary File");
				assertTrue(shell.await().contains("\"cmd.exe\""));
			}
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	public void job12ViewMenuShowsArrangesAndSetsFonts() throws Exception {
		Program t = Program.open();
		// Client Window toggles whether the client window is showing.
		t.menu("Client Window");
		assertTrue(t.getCheatWindow().isShowing());
		t.menu("Client Window");
		assertFalse(t.getCheatWindow().isShowing());

		// Arrange Windows sizes the main window to two thirds of the screen height and shows the
		// client window.
		t.menu("Arrange Windows");
		Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
		assertEquals(2 * ss.height / 3, t.getMainWindow().getHeight());
		assertTrue(t.getCheatWindow().isShowing());

		// In the font dialogs, large gives the client field 95 points and small gives the story 4.
		Ui.Answer a = Ui.onDialog("Input Client Window Font Size", w -> choose(w, "large"));
		t.menu("Set Client Window Font...");
		a.await();
		assertEquals(95, t.mCheatField.getFont().getSize());

		a = Ui.onDialog("Set Story Font Size", w -> choose(w, "small"));
		t.menu("Set Story Font...");
		a.await();
		assertEquals(4, t.mTextPane.mFontSize);
	}

	/**
	 * Sets the option pane's input value and then its value to OK on the event thread, as a choice
	 * made in the dialog would.
	 */
	static void choose(Window w, String value) {
		JOptionPane op = Ui.find(w, JOptionPane.class);
		Ui.edt(() -> {
			op.setInputValue(value);
			op.setValue(JOptionPane.OK_OPTION);
		});
	}

	@Test
	public void job13ExitSavesSettingsThatTheNextStartReadsAndDefaultsCanBeRestored() throws Exception {
		Program t = Program.open();
		t.newClient("Ann", "Lee");
		t.menu("Use XLS File Format");
		// Exit hides the main window and writes tracking.def to the program folder.
		t.menu("Exit");
		assertFalse(t.getMainWindow().isShowing());
		assertTrue(new File(Program.sDir, "tracking.def").exists());

		// A fresh Program reading that file gets the working folder, the client and the csv type
		// back.
		Program next = new Program();
		assertTrue(next.loadSettings());
		assertEquals(t.getWorkingDir(), next.getWorkingDir());
		assertEquals("Ann_Lee", next.getName());
		assertEquals("csv", next.mLogFileType);

		// Restoring defaults puts a changed story font back to 5 and a moved working folder back
		// to WorkingFolder.
		t.mStoryFont = 7;
		Ui.edt(() -> t.setWorkingDir(Program.sDir));
		Ui.Answer yes = Ui.answer("Confirm restore defautls", "Yes");
		t.menu("Restore Default Settings");
		yes.await();
		assertEquals(5, t.mStoryFont);
		assertEquals(new File(Program.sDir, "WorkingFolder"), t.getWorkingDir());
	}

	@Test
	public void job14AboutAndHelpShowTheirWindows() throws Exception {
		Program t = Program.open();
		String[] version = new String[1];
		// The About dialog's labels are copied out before OK closes it; they must include
		// CODEVERSION.
		Ui.Answer about = Ui.onDialog("About Tracking Test", w -> {
			version[0] = Ui.labels(w).toString();
			Ui.click(w, "OK");
		});
		t.menu("About Tracking Test...");
		about.await();
		assertTrue(version[0], version[0].contains("Version: " + TrackingTest.CODEVERSION));

		t.menu("Help...");
		Window help = Ui.window("TrackingTest - Help");
		assertNotNull(help);
		TextArea page = Ui.find(help, TextArea.class);
		// The help text fills in after the window appears, so the test waits for it.
		Ui.until("help page", () -> page.getText().contains("Running a test"));
	}
}
