/*
 * Runs a speech-tracking session for one client at a time: a main window with the story text pane,
 * the blocked-word list, a status pane and Play/Pause/Stop/Undo controls, plus a separate client
 * window built around a TrackingCheatField. A listener on the text pane calls log() when a block
 * is cleared, on undo and when the test ends. log() writes a per-line row, an undo marker or
 * end-of-test statistics to "<name>-log.<ext>" in the working folder, and at the end appends one
 * row to "<name>-sum.<ext>". Statistics are recounted from the pane's lines and blocks and checked
 * against running totals that dumpHeader resets and dumpLine accumulates. Window layout, client,
 * folder, fonts and file format are serialized to tracking.def in the program folder, and doMain
 * is the startup sequence.
 */
package com.alteren.tracking;

import com.alteren.jxl.Logger;
import com.alteren.jxl.PrintLogger;
import com.alteren.jxl.XLSLogger;
import com.alteren.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicBorders;

import net.sourceforge.fenlelix.gui.MainFrame;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Holds the whole session state in instance fields, so one instance serves one client at a time;
 * createPanes must run before the windows are built.
 */
public class TrackingTest {

	private static final String TITLE = "Tracking - Main Window"; //$NON-NLS-1$

	/**
	 * A version ending in "r" adds the "Reporting Errors..." help item (checked
	 * case-insensitively) and enables the blocked-word data error dialog in dumpStats (checked
	 * case-sensitively).
	 */
	public static final String CODEVERSION = "1.4-m"; //$NON-NLS-1$

	public static Date CODEDATE = null;

	public static String CODEAUTHOR = "Jane Doe\nExample Audiology Ltd"; //$NON-NLS-1$

	/**
	 * Story file looked up under TestMaterials in the program folder and handed to KTHParamPane as
	 * its default story.
	 */
	private static final String DEFAULT_STORY = "Kumanjayi.txt"; //$NON-NLS-1$

	/**
	 * One blocked word as rebuilt by getBWlist. compareTo orders by the time of its first block,
	 * so the TreeSet there returns words in the order they were first blocked.
	 */
	class Word implements Comparable {
		int line = 0,
			word = 0;
		String text = null;
		Date when = null;
		int blocks = 0;
		/**
		 * Allocated lazily by addBlock with getNR()+1 slots, one duration per block, in block
		 * order.
		 */
		float[] blockTimes = null; // in seconds

		public Word(String t) {
			text = t;
		}

		/**
		 * when must be set before the Word goes into a sorted set; getBWlist always sets it from
		 * the first block.
		 */
		public int compareTo(Object o) {
			Word other = (Word) o;
			return when.compareTo(other.when);
		}

		/**
		 * Stores at most NR+1 durations and counts only stored ones. With NR=2 there are 3 slots,
		 * so a fourth block is dropped and blocks stays at 3; getB and getDW therefore see a count
		 * capped at NR+1.
		 */
		public void addBlock(float time) {
			if (blockTimes == null)
				blockTimes = new float[getNR() + 1];
			if (blocks < blockTimes.length)
				blockTimes[blocks++] = time;
		}
	}

	/*****************************************************************************************************************************************************************************************************************
	 * CLASS FIELDS
	 **************************************************************************************************************************************************************************************************************** */
	protected KTHParamPane mParamPane = null;

	/**
	 * Source of every statistic: its line list, block iterator, start/current line indexes and
	 * timing; most getters return 0 until isStatAvail() is true.
	 */
	protected TrackingTextPane mTextPane = null;

	/**
	 * Content pane of the client window; setNR and the font dialog push the repetition count and
	 * font size into it directly.
	 */
	protected TrackingCheatField mCheatField = null;

	protected TrackingBlockListPane mListPane = null;

	protected TrackingStatusPane mStatusPane = null;

	/**
	 * Built by createRightPane and added to the main window's EAST region, so createPanes must run
	 * before getMainWindow builds the frame.
	 */
	protected JPanel jRightPane = null;

	// Main Window
	protected JFrame jMainWindow = null;

	/**
	 * Read from tracking.def or set by arrangeWindows; applied when the main window is first
	 * built.
	 */
	protected Rectangle mMainBounds = null;

	// Cheat Window
	protected JFrame jCheatWindow = null;

	protected Rectangle mCheatBounds = null;

	/**
	 * Kept so arrangeWindows can tick the menu item when it forces the client window on.
	 */
	protected JCheckBoxMenuItem jShowCheatMenuItem = null;

	/**
	 * Null until getMainWindow builds the menus; updateMenus returns early while it is null, so
	 * button states are not touched before then.
	 */
	private JMenuItem jExistingClientMenuItem = null;

	protected JButton jPlayBut = null;

	protected JButton jPauseBut = null;

	protected JButton jStopBut = null;

	protected JButton jUndoBut = null;

	protected File mTextFile = null;

	protected File mWorkingDir = null;

	protected String mName = null;

	protected String mClinician = null;

	protected String mAid = null;

	/**
	 * Test length in minutes; setT copies it into the text pane's mTestDuration.
	 */
	protected int mT = 5; // minutes

	/**
	 * Repetitions allowed per word; a word blocked more than NR times counts toward DW, and
	 * Word.addBlock sizes its array from it.
	 */
	protected int mNR = 2;

	protected boolean mAppendLog = true;

	protected boolean mShowCheatWindow = false;

	/**
	 * Zero-based index of the line the story starts from; setFirstLine resets the text pane to it.
	 */
	protected int mFirstLine = 0;

	/**
	 * Free text taken from the parameter dialog and written into the log header and each summary
	 * row.
	 */
	protected String mPresentationMode = "unknown";

	/**
	 * Either "xls" or "csv"; it is both the file extension and the choice between XLSLogger and
	 * PrintLogger.
	 */
	protected String mLogFileType = "xls";

	/**
	 * Created once by viewStats and reused; while it is null, updateStatsWindow does nothing.
	 */
	protected JFrame jStatsWindow = null;

	/** label indicating current working folder */
	protected JLabel jWorkingDir = new JLabel("Working Folder: <not specified>"); //$NON-NLS-1$

	/**
	 * Opens the history window offset from the main frame.
	 */
	public void viewStats() {
		viewStats(jMainWindow);
	}

	/* ************************************************************************
	 * viewStats
	 * 
	 ************************************************************************* */
	public void viewStats(JFrame win) {
		// The frame is created only once and placed 50 px right and down from the given window, or
		// centred on screen when no window is given.
		if (jStatsWindow == null) {
			jStatsWindow = new JFrame("History"); //$NON-NLS-1$
			if (win != null) {
				Point p = win.getLocation();
				p.x += 50;
				p.y += 50;
				jStatsWindow.setLocation(p);
			} else {
				jStatsWindow.setLocationRelativeTo(null);
			}
		}

		// The content is rebuilt on every call, so the window shows the summary file's current
		// rows.
		updateStatsWindow();
		jStatsWindow.setVisible(true);
		jStatsWindow.requestFocus();

	}

	/* ************************************************************************
	 * updateStatsWindow
	 * 
	 ************************************************************************* */
	private void updateStatsWindow() {
		// A no-op until viewStats has created the window, so testEnded only refreshes a history
		// window that has already been opened.
		if (jStatsWindow != null) {
			try {
				TrackingSummaryViewer v = new TrackingSummaryViewer();
				v.mSumFile = getSumFile();
				v.loadData();
				// History text is three times the story font index; the default of 5 gives 15.
				v.setFontSize(mStoryFont * 3);
				jStatsWindow.setContentPane(v.createPane());
				jStatsWindow.pack();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(jStatsWindow, "Could not dispay statistics\n" + e.getMessage(), //$NON-NLS-1$
						"Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
				e.printStackTrace();
				logException("Trying to display stats window", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Uses the main window as parent, building it if needed.
	 */
	protected void showWorkingFolderDialog() {
		showWorkingFolderDialog(getMainWindow());
	}

	/**
	 * A running test must be aborted, with the user's consent, before the folder can change;
	 * refusing leaves everything unchanged.
	 */
	protected void showWorkingFolderDialog(Frame parent) {
		if (!askAbortTest(parent))
			return;

		try {
			JFileChooser fc = new JFileChooser();

			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (getWorkingDir() != null)
				fc.setSelectedFile(getWorkingDir());

			if (fc.showDialog(parent, "Select Working Folder") == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				// A name typed in the chooser that does not exist yet is created as a single
				// folder.
				if (!f.exists())
					f.mkdir();

				// setWorkingDir also clears the current client, so choosing a folder always drops
				// the loaded client.
				setWorkingDir(f);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(parent, "Could not create/open working folder\n" + e.getMessage(), //$NON-NLS-1$
					"Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			e.printStackTrace();
			logException("Trying to open working folder", e); //$NON-NLS-1$
		}
	}

	/**
	 * Client window font size in points. The dialog offers 70, 95 and 120, and restoreDefaults
	 * resets it to 70.
	 */
	protected int mCheatFont = 70;

	protected void showCheatFontDialog(Component parent) {
		final String[] values = { "medium", "large", "very large" };
		// Inverse of the mapping below, used to preselect the current size: 70 gives (70-20)/25=2
		// and then index 0 "medium"; 95 gives 3 and then 1; 120 gives 4 and then 2. Anything below
		// 70 falls back to index 0.
		int ix = (mCheatFont - 20) / 25;
		ix = ix >= 2 ? ix - 2 : 0;

		String defaultvalue = values[ix]; //$NON-NLS-1$

		String istr = (String) JOptionPane.showInputDialog(parent, "Select Size", //$NON-NLS-1$
				"Input Client Window Font Size", JOptionPane.QUESTION_MESSAGE, null, values, defaultvalue); //$NON-NLS-1$
		if (istr != null) {
			for (int i = 0; i < values.length; i++)
				if (istr.equals(values[i])) {
					// Forward mapping from list index to points, (i+2)*25+20: medium 70, large 95,
					// very large 120.
					mCheatFont = (i + 2) * 25 + 20;
					break;
				}

			// Applied at once if the client field exists; otherwise createPanes picks up
			// mCheatFont later.
			if (mCheatField != null)
				mCheatField.setFontSize(mCheatFont);
		}
	}

	/**
	 * Story font index from 3 to 7 as set by the dialog, with 5 ("medium") the default; it also
	 * scales the history window font.
	 */
	protected int mStoryFont = 5;

	protected void showStoryFontDialog(Component parent) {
		String[] values = new String[] { "very small", "small", "medium", "large", "very large" }; //$NON-NLS-1$
		// The list is indexed by mStoryFont-3, so 5 selects "medium"; the value must lie in 3..7.
		String defaultvalue = values[mStoryFont - 3]; //$NON-NLS-1$

		String istr = (String) JOptionPane.showInputDialog(parent, "Select Size", //$NON-NLS-1$
				"Set Story Font Size", JOptionPane.QUESTION_MESSAGE, null, values, defaultvalue); //$NON-NLS-1$
		if (istr != null) {
			for (int i = 0; i < values.length; i++)
				if (values[i].equalsIgnoreCase(istr)) {
					// List position 0..4 maps back to 3..7.
					mStoryFont = i + 3;
					break;
				}

			// The blocked-word list follows the story font, so it resets its font and refills
			// after the text pane changes.
			if (mTextPane != null) {
				mTextPane.setFontSize(mStoryFont);
				if (mListPane != null) {
					mListPane.resetFont();
					mListPane.fillPane();
					updateMenus();
				}
			}
		}
	}

	/**
	 * Renames the current log to the first free "<name>-log-N.<ext>". If "-log-1" already exists
	 * the result is "-log-2". Returns null when there is no client, no log file, or the rename
	 * fails.
	 */
	protected File archiveLogFile() {
		if (getName() == null)
			return null;

		File logfile = new File(getWorkingDir(), getName() + "-log." //$NON-NLS-1$
				+ mLogFileType);
		if (!logfile.exists())
			return null;

		// The loop starts from the existing log file, so it always runs at least once and never
		// returns the original name.
		File newFile = logfile;
		int i = 1;
		while (newFile.exists()) {
			newFile = new File(getWorkingDir(), getName() + "-log-" //$NON-NLS-1$
					+ i + "." + mLogFileType); //$NON-NLS-1$
			i++;
		}

		// Once renamed, the next log() finds no file and writes a fresh header.
		if (logfile.renameTo(newFile))
			return newFile;

		return null;
	}

	/* ************************************************************************
	 * log
	 * 
	 * Writes the latest line, an undo marker or the end-of-test statistics
	 * to the client's log file; at the end of a test the summary file is
	 * updated as well.
	 * 
	 ************************************************************************* */
	protected void log(int stage) throws IOException { // 0 = undo, 1 = block cleared, 2 = test ended
		// Stage 0 is an undo of a logged line, 1 a finished line and 2 the end of the test; the
		// first step is a console trace line.
		logException("At top of log, stage=" + stage, null);

		if (mTextPane == null)
			return;

		// Abort code -99 marks a test already cancelled because its files could not be written;
		// later events for it write nothing.
		if (mTextPane.isEnded() && mTextPane.getAbortCode() == -99)
			// test was already cancelled without logging
			return;

		// Both the log and the summary file are checked before any write. If either stays
		// inaccessible, the test is cancelled with -99 so later events skip logging.
		if (!testLogFile(getMainWindow())) {
			mTextPane.abort(-99); // cancel test without logging
			return;
		}

		boolean isXLS = mLogFileType.equals("xls");
		Logger p = null;
		// Without a client name nothing is written and the parameter file is not updated.
		if (getName() != null)
			try {
				File logfile = new File(getWorkingDir(), getName() + "-log." // $NON-NLS-1$
						+ mLogFileType);
				// Whether the file exists is decided before the logger opens it, so the
				// definitions block is written only into a new file.
				boolean writeHeader = !logfile.exists();

				if (isXLS) {
					XLSLogger xl = new XLSLogger(logfile);
					xl.addDateFormat("mm:ss");
					p = xl;
				} else
					p = new PrintLogger(logfile);

				if (writeHeader)
					dumpFileHeader(p, "Log");

				// Prints folder diagnostics to the console once, when a log file is first created.
				if (writeHeader)
					testDirectoryStructure("At logfile creation", true);

				// Stage 0 writes an undo marker and takes the last line's figures back out of the
				// running totals. Stage 1 writes only the session header when no statistics exist
				// yet, which also resets the totals; otherwise it writes the line just completed,
				// the one before mCurrentLine. Stage 2 writes the end-of-test block and the
				// summary row.
				if (stage == 0) {
					// record an undo
					p.println("   *** UNDO on last line"); //$NON-NLS-1$
					p.close();
					// take the undone line's stats back out; dumpLine adds them again when it is re-logged
					RecoverBlockedWordData.Stats st = rbwLineStats.remove(rbwLineStats.size() - 1);
					rbwStats.blocks -= st.blocks;
					rbwStats.bw -= st.bw;
					rbwStats.words -= st.words;
					rbwStats.dw -= st.dw;
				} else if (stage == 1) {
					// log the most recent line (occurred BEFORE current mTextPane.mCurrentLine which points to the NEXT line)
					if (!mTextPane.isStatAvail())
						dumpHeader(p);
					else
						dumpLine(p, mTextPane.mCurrentLine - 1);
					p.close();
				} else {
					// log stats if available

					if (!mTextPane.isStatAvail()) {
						// With no completed lines, the log gets a short note plus the abort reason
						// and no summary row is written.
						logException("no stats available", null);
						p.println("No lines transmitted.");
						p.println();
						p.println("*** " + mTextPane.getAbortString() + " ***"); //$NON-NLS-1$
						p.println();
						p.close();
					} else {
						testDirectoryStructure("at end of test", false);
						dumpStats(p);
						p.close();

						// write to summary file
						File sumfile = getSumFile();
						// The summary file gets its own header, decided separately from the log's.
						boolean header = !sumfile.exists();
						if (isXLS) {
							XLSLogger xl = new XLSLogger(sumfile);
							xl.addDateFormat("mm:ss");
							p = xl;
						} else
							p = new PrintLogger(sumfile);

						writeSummaryLine(p, header);

						p.close();
					}
				}

				KTHParamPane pp = getParamPane(null, false);
				pp.getJFirstLine().setText(String.valueOf(mTextPane.mCurrentLine + 1));
				pp.saveValues();

			} catch (IOException e) {
				// The logger is closed before rethrowing so the file is released; the listener
				// that called log shows the error.
				if (p != null)
					p.close();
				throw e;
			}
	}

	/**
	 * Same naming scheme as the log file, with "-sum" in place of "-log".
	 */
	protected File getSumFile() {
		return new File(getWorkingDir(), getName() + "-sum." //$NON-NLS-1$
				+ mLogFileType);
	}

	/* ************************************************************************
	 * dumpFileHeader
	 * 
	 ************************************************************************* */
	public void dumpFileHeader(Logger w, String sType) throws IOException {
		// Writes only explanatory text defining the abbreviations, shared by new log and summary
		// files.
		w.println("Tracking Test " + sType + " for " + getName());
		w.println();
		w.println("Definition of Statistics:");
		w
				.println("(Note: all data (including blocked word lists) are reported only for fully transmitted lines)");
		w.println();
		w.println("Key Statistics for Speech Tracking");
		w.println("   TR - Tracking Rate -  total #words/time elapsed  = WT / SD");
		w.println("   CR -  Ceiling Rate - tracking rate excluding lines containng blocked words = CRW / CRD");
		w.println("   PBW - proportion of blocked words = BW / WT");
		w.println("   DW - Displayed  Words - total number of words that had to be displayed");
		w.println();
		w.println("Additional Statistics for Speech Tracking");
		w.println("   SD - Session Duration - total time for this session (always <= the specified time limit)");
		w.println("   CRL - Number of lines used to calculate CR (number of lines without blocks)");
		w.println("   B - number of blockages - total number of times words were repeated");
		w.println();
		w.println();
	}

	Date getStartTime() {
		return mTextPane.getStartTime();
	}

	/**
	 * Appends one comma-separated row per finished test. Free-text fields have commas replaced by
	 * ';' so they cannot split the row, and the column order must match the header written here.
	 */
	protected void writeSummaryLine(Logger p, boolean header) throws IOException {
		if (header) {
			dumpFileHeader(p, "Summary");
			p.println("Client,Aid,PMode,Date,Clinician,SD,TR,CR,CRL,PBW,DW,B");
		}

		// Only the day, month and year of the session start are kept.
		DateFormat df = new SimpleDateFormat("d MMM yyyy");
		String line = XLSLogger.replaceCommas(getName(), ';') + "," + XLSLogger.replaceCommas(getAid(), ';')//$NON-NLS-1$
				+ "," + getPresentationMode() //$NON-NLS-1$
				+ "," + df.format(getStartTime())//$NON-NLS-1$
				+ "," + XLSLogger.replaceCommas(getClinician(), ';') + "," //$NON-NLS-1$ //$NON-NLS-1$
				;
		line += printTime(getSD()) + ","; //$NON-NLS-1$
		DecimalFormat nf = new DecimalFormat(".00"); //$NON-NLS-1$
		line += nf.format(getTR()) + ","; //$NON-NLS-1$
		// getCR returns -1 when no clean-line time exists, and the column then shows [NA].
		if (getCR() >= 0)
			line += nf.format(getCR()) + ","; //$NON-NLS-1$
		else
			line += "[NA]" + ","; //$NON-NLS-1$ //$NON-NLS-1$
		line += getCRL() + ","; //$NON-NLS-1$
		line += nf.format(getPBW()) + ","; //$NON-NLS-1$
		line += getDW() + ","; //$NON-NLS-1$
		line += getB();
		System.out.println(line);
		p.println(line);
	}

	/**
	 * Writes the end-of-test block: key and additional statistics, then one row per blocked word
	 * in each logged line, then the abort reason.
	 */
	private void dumpStats(Logger p) throws IOException {
		DecimalFormat nf = new DecimalFormat(".00");

		p.println();
		p.println("Key Statistics");
		p.println("TR:, " + nf.format(getTR())); //$NON-NLS-1$ //$NON-NLS-1$
		if (getCR() >= 0)
			p.println("CR:, " + nf.format(getCR()) + " ,CRL;CRW;CRD:," + getCRL() + "," + getCRW() + "," + printTime(getCRD())); //$NON-NLS-1$ //$NON-NLS-1$ //$NON-NLS-1$
		else
			p.println("CR:, [NA]");

		// Cleared first because getBW, getB and getDW set it when their recount disagrees with the
		// running totals.
		mBWError = false;
		int bw = getBW();
		int b = getB();
		int w = getWT();
		int dw = getDW();
		// The error dialog appears only for builds whose version ends in a lowercase "r".
		if (mBWError && CODEVERSION.endsWith("r"))
			JOptionPane.showMessageDialog(mTextPane, "Blocked word data error\n", "Error", JOptionPane.ERROR_MESSAGE);
		// PBW = BW / WT; for example 6 blocked words out of 120 gives .05.
		p.println("PBW:, " + nf.format((float) bw / (float) w));
		p.println("DW:, " + getDW()); //$NON-NLS-1$ //$NON-NLS-1$
		p.println();
		p.println("Additional Statistics"); //$NON-NLS-1$ //$NON-NLS-1$
		p.println("SD:, " + printTime(getSD())); //$NON-NLS-1$
		p.println("WT:, " + w); //$NON-NLS-1$ //$NON-NLS-1$
		p.println("LT:, " + getLT()); //$NON-NLS-1$ //$NON-NLS-1$
		p.println("BW:, " + bw); //$NON-NLS-1$ //$NON-NLS-1$
		p.println("B:, " + b); //$NON-NLS-1$ //$NON-NLS-1$
		p.println();
		p.println("Word,Line,Blocks,Times..."); //$NON-NLS-1$ //$NON-NLS-1$

		// Per-line stats in logging order, as built by dumpLine; lines removed by undo are no
		// longer here.
		Iterator<RecoverBlockedWordData.Stats> iter = rbwLineStats.iterator();
		while (iter.hasNext()) {
			RecoverBlockedWordData.Stats st = iter.next();

			// Reset for each line, so each word's times are printed as gaps from the previous
			// parsed time in the same line, the first one measured from zero. "00:12" then "00:20"
			// print as 0:12 and 0:08.
			float lastMins = 0F;

			Iterator<String> witer = st.wordblks.keySet().iterator();
			while (witer.hasNext()) {
				String wrd = witer.next();
				Vector<String> tims = st.wordblks.get(wrd);
				p.print(wrd + "," + (st.line + 1) + "," + tims.size());
				DateFormat df = new SimpleDateFormat("mm:ss");
				// Read in UTC, so "00:12" is 12 s from zero in every time zone.
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				for (int i = 0; i < tims.size(); i++) {
					try {
						Date d = df.parse(tims.get(i));
						// Milliseconds are converted to minutes because printTime takes minutes.
						float tim = d.getTime(); // milliseconds
						tim = tim / 1000; // now seconds
						tim = tim / 60;
						p.print("," + printTime(tim - lastMins));
						lastMins = tim;
					} catch (ParseException e) {
						// ignore
					}
				}
				p.println();
			}
		}
		p.println();

		p.println("*** " + mTextPane.getAbortString() + " ***"); //$NON-NLS-1$
		p.println();
		p.flush();
	}

	/**
	 * Running totals of blocks, blocked words, words and displayed words over the logged lines.
	 * dumpHeader creates it, dumpLine adds to it, undo subtracts, and getB, getBW and getDW treat
	 * it as the reference value.
	 */
	RecoverBlockedWordData.Stats rbwStats = null;

	/**
	 * One Stats per logged line, in logging order; an undo removes the last entry.
	 */
	Vector<RecoverBlockedWordData.Stats> rbwLineStats = null;

	/**
	 * A negative line dumps every line from 0 up to mCurrentLine-1; otherwise only that one line.
	 * Each row holds the one-based line number, line duration, word count, block count, each
	 * block's offset from line start and then the blocked words. Line index 3, lasting 20 s with
	 * blocks at 5 s and 12 s, gives "4,0:20,<words>,2,0:05,0:12,<word>,<word>".
	 */
	public void dumpLine(Logger p, int line) throws IOException {
		int l0 = 0, l1 = 0;

		if (line < 0) {
			l0 = 0;
			l1 = mTextPane.mCurrentLine;
		} else {
			l0 = line;
			l1 = line + 1;
		}

		for (int i = l0; i < l1; i++) {
			TrackingLine l = (TrackingLine) mTextPane.mLines.get(i);

			// Offsets are measured from the end of the previous line, or from the session start
			// for the first line.
			Date start = getLineStart(i);

			// difSecs returns seconds and printTime takes minutes, hence the division by 60.
			String lout = (l.mLineNum + 1) + "," + printTime(difSecs(start, l.mTime) / 60F) + "," + l.mWords.length + ","
					+ l.mBlocks.size();
			for (int j = 0; j < l.mBlocks.size(); j++) {
				TrackingLine.Block b = (TrackingLine.Block) l.mBlocks.get(j);
				lout += "," + printTime(difSecs(start, b.when) / 60F);
			}
			;

			for (int j = 0; j < l.mBlocks.size(); j++) {
				TrackingLine.Block b = (TrackingLine.Block) l.mBlocks.get(j);
				lout += "," + b.getWordText();
			}
			p.println(lout);

			// The row just written is parsed back into per-line stats, so the log rows and the
			// running totals come from the same text.
			RecoverBlockedWordData.Stats st = new RecoverBlockedWordData.Stats(getNR(), i);
			st.processLine(lout);
			rbwLineStats.add(st);
			// Totals are kept in step with rbwLineStats so an undo can subtract exactly what was
			// added.
			rbwStats.blocks += st.blocks;
			rbwStats.bw += st.bw;
			rbwStats.words += st.words;
			rbwStats.dw += st.dw;
		}
		p.flush();
	}

	/**
	 * The session's first line starts at the session start time; any other line starts when the
	 * previous line was completed, so line must be above 0 unless it is mStartLine.
	 */
	private Date getLineStart(int line) {
		Date start;
		if (line == mTextPane.mStartLine) {
			start = mTextPane.getStartTime();
		} else {
			start = ((TrackingLine) mTextPane.mLines.get(line - 1)).mTime;
		}
		return start;
	}

	/**
	 * Starts a new session block in the log and resets both running-total structures. log calls it
	 * for a stage-1 event while no statistics are available, which is what creates them.
	 */
	private void dumpHeader(Logger p) throws IOException {
		rbwStats = new RecoverBlockedWordData.Stats(getNR(), -1);
		rbwLineStats = new Vector<RecoverBlockedWordData.Stats>();

		p.println();
		DateFormat df = new SimpleDateFormat("d MMM yyyy");
		p.println("Session Date: " + df.format(getStartTime()));
		p.println("Clinician: " + XLSLogger.replaceCommas(getClinician(), ';'));
		p.println("Name: " + XLSLogger.replaceCommas(getName(), ';'));
		p.println("Aid: " + XLSLogger.replaceCommas(getAid(), ';'));
		p.println("Presentation Mode: " + getPresentationMode());
		p.println("Story Text File: " + getTextFile());
		p.println("Number of Repetitions Allowed: " + getNR());
		p.println("Time Allowed: " + getT());
		p.println();
		p.println("Line,Time,Words,Blocks,BlockTimes...");
	}

	/**
	 * Returns 0 before statistics exist.
	 */
	float getPBW() {
		if (!mTextPane.isStatAvail())
			return 0;

		return (float) getBW() / (float) getWT();
	}

	protected boolean mBWError = false;

	/**
	 * Sums the per-word block counts from getBWlist. If that disagrees with rbwStats.blocks, the
	 * running total is returned, the mismatch is printed and mBWError is set.
	 */
	int getB() {
		if (!mTextPane.isStatAvail())
			return 0;

		Word[] bw = getBWlist();
		int b = 0;
		for (int i = 0; i < bw.length; i++)
			b += bw[i].blocks;

		// Same check-and-override pattern as getBW and getDW.
		if (b != rbwStats.blocks) {
			System.out.println("B ERROR: " + b + " vs " + rbwStats.blocks);
			b = rbwStats.blocks;
			mBWError = true;
		}

		return b;
	}

	/**
	 * Returns the absolute gap in seconds, so argument order does not matter: 90500 ms gives 90.5.
	 * The text pane's session time is used when the pane exists, otherwise plain wall-clock
	 * difference.
	 */
	float difSecs(Date d1, Date d2) {
		long ms = 0;
		if (mTextPane != null) {
			ms = mTextPane.getSessionTimeDif(d1, d2);
		} else {
			ms = d1.getTime() - d2.getTime();
		}
		float r = (float) ms / (float) 1000;

		// The sign is dropped so callers can pass (end, start) or (start, end).
		if (r < 0)
			return -r;
		else
			return r; //$NON-NLS-1$
	}

	/**
	 * Counts the Word entries from getBWlist, one per run of blocks on the same word, and falls
	 * back to rbwStats.bw on mismatch.
	 */
	int getBW() {
		if (!mTextPane.isStatAvail())
			return 0;

		int bw = getBWlist().length;
		if (bw != rbwStats.bw) {
			System.out.println("BW ERROR: " + bw + " vs " + rbwStats.bw);
			bw = rbwStats.bw;
			mBWError = true;
		}
		return bw;
	}

	/**
	 * Rebuilds the blocked words of transmitted lines from the pane's block iterator. Consecutive
	 * blocks on the same word join one Word; each block's duration runs to the next block when it
	 * is on the same line, otherwise to that line's completion time. Blocks on "cat" at 5 s and 12
	 * s in a line ending at 20 s give one Word with durations 7 and 8.
	 */
	@SuppressWarnings("unchecked")
	Word[] getBWlist() {
		if (!mTextPane.isStatAvail())
			return null;

		TreeSet words = new TreeSet();
		Iterator iter = mTextPane.getBlockIterator();
		TrackingLine.Block lastb = null;
		Word w = null;

		while (iter.hasNext()) {
			TrackingLine.Block b = (TrackingLine.Block) iter.next();
			// Stops at the first block on a line not yet transmitted, so blocks after that point
			// are not read.
			if (b.lin.mLineNum >= mTextPane.mCurrentLine)
				break;

			Date end;

			// The previous block's duration is closed here and credited to the current Word,
			// before w may be replaced by a new word below.
			if (lastb != null) {
				if (b.isSameLine(lastb))
					end = b.when;
				else
					end = lastb.lin.mTime;
				w.addBlock(difSecs(lastb.when, end));
			}

			// A new Word starts only when the word changes; blocks is zeroed so addBlock does all
			// the counting.
			if (lastb == null || !b.isSameWord(lastb)) {
				w = new Word(b.getCleanWordText());
				w.line = b.lin.mLineNum;
				w.word = b.word;
				w.blocks = 0;
				w.when = b.when;

				words.add(w);
			}

			lastb = b;
		}
		// The last block has no successor, so its duration ends at its line's completion time.
		if (lastb != null) {
			w.addBlock(difSecs(lastb.when, lastb.lin.mTime));
		}

		// Copies the set out in first-block-time order.
		Word[] r = new Word[words.size()];
		iter = words.iterator();
		int i = 0;
		while (iter.hasNext()) {
			r[i] = (Word) iter.next();
			i++;
		}

		return r;
	}

	/**
	 * Counts words whose block count exceeds NR. Because addBlock caps the count at NR+1, these
	 * are exactly the words that reached NR+1; falls back to rbwStats.dw on mismatch.
	 */
	int getDW() {
		if (!mTextPane.isStatAvail())
			return 0;

		Word[] w = getBWlist();
		int dw = 0;
		// With NR=2, a word blocked three or more times is counted.
		for (int i = 0; i < w.length; i++)
			if (w[i].blocks > getNR())
				dw++;

		if (dw != rbwStats.dw) {
			System.out.println("DW ERROR: " + dw + " vs " + rbwStats.dw);
			dw = rbwStats.dw;
			mBWError = true;
		}
		return dw;
	}

	/**
	 * Sums word counts over lines mStartLine to mCurrentLine-1, the lines fully transmitted this
	 * session.
	 */
	int getWT() {
		if (!mTextPane.isStatAvail())
			return 0;

		int wt = 0;
		for (int i = mTextPane.mStartLine; i < mTextPane.mCurrentLine; i++)
			wt += ((TrackingLine) mTextPane.mLines.get(i)).mWords.length;

		return wt;
	}

	int getNR() {
		return mNR;
	}

	/**
	 * Also pushes the count to the client field; the text pane only receives it in createPanes.
	 */
	void setNR(int nr) {
		mNR = nr;

		if (mCheatField != null)
			mCheatField.mNumRepeats = mNR;
	}

	int getT() {
		return mT;
	}

	/**
	 * Also pushes the duration to the text pane if it exists.
	 */
	void setT(int minutes) {
		mT = minutes;
		if (mTextPane != null)
			mTextPane.mTestDuration = minutes;
	}

	/**
	 * Minutes from session start to the completion of the last transmitted line; it needs
	 * mCurrentLine of at least 1 once statistics exist.
	 */
	float getSD() {
		// SD Session Duration (total time of session, which should be less than or equal to the time allocated for the test)

		if (!mTextPane.isStatAvail())
			return 0;

		// The last transmitted line is the one just before mCurrentLine.
		Date end = ((TrackingLine) mTextPane.mLines.get(mTextPane.mCurrentLine - 1)).mTime;
		return difSecs(end, mTextPane.getStartTime()) / 60F;
	}

	static String printElapsed(long msecs) {
		return printElapsed(msecs, false);
	}

	static String printElapsed(float mins, boolean printms) {
		return printElapsed((long) (mins * 60F * 1000F), printms);
	}

	static String printElapsed(float mins) {
		return printElapsed(mins, false);
	}

	/**
	 * Formats as m:ss, with tenths when printms is set. 83456 ms gives ds 83.456, dm about 1.391,
	 * m 1, s floor(0.391*60)=23, tenths 4, so "1:23.4".
	 */
	static String printElapsed(long msecs, boolean printms) {
		double dms = msecs;
		double ds = dms / 1000;
		double dm = ds / 60;
		// Tenths are truncated, not rounded.
		int ms = (int) Math.floor((ds - Math.floor(ds)) * 10);
		int s = (int) Math.floor((dm - Math.floor(dm)) * 60);
		int m = (int) Math.floor(dm);

		String o = new String();
		if (m > 0)
			o += m + ":";
		else
			o += "0:";

		if (s < 10)
			o += "0";
		o += String.valueOf(s); //$NON-NLS-1$

		if (printms) {
			o = o + "."; //$NON-NLS-1$
			o = o + String.valueOf(ms); //$NON-NLS-1$
		}
		return o;
	}

	/**
	 * Formats minutes as m:ss with seconds rounded: 1.5 gives "1:30" and 0.05 gives "0:03".
	 */
	static String printTime(float mins) {
		int mm = (int) Math.floor(mins);
		float secs = (mins - mm) * 60F;
		int ss = Math.round(secs);
		// Rounding up to 60 seconds carries into the minutes, so 1.999 gives "2:00", not "1:60".
		if (ss == 60) {
			mm++;
			ss = 0;
		}

		String r = mm + ":";
		if (ss < 10)
			return r + "0" + ss; //$NON-NLS-1$
		else
			return r + ss; //$NON-NLS-1$
	}

	/**
	 * Number of lines transmitted this session.
	 */
	int getLT() {
		return mTextPane.mCurrentLine - mTextPane.mStartLine;
	}

	/**
	 * A frame set here stops getMainWindow from building its own, so no menus or buttons are
	 * created for it.
	 */
	public void setMainWindow(JFrame f) {
		jMainWindow = f;
	}

	/**
	 * Panes come first because the main window embeds the text pane and right pane, and the client
	 * window uses the client field.
	 */
	public void createWindows() throws IOException {
		if (mTextPane == null)
			createPanes();
		getMainWindow();
		getCheatWindow();
	}

	/* ************************************************************************
	 * getCheatWindow
	 * 
	 * This returns the cheating window which displays numbers of blocked words
	 * 
	 ************************************************************************* */
	public JFrame getCheatWindow() {
		// Built once. The main window's listener disposes it when the main window closes, hides it
		// when the main window is iconified, and brings it back on restore only if it is meant to
		// be shown.
		if (jCheatWindow == null) {
			final JFrame w = new JFrame();
			w.setIconImage(getDefaultIconImage());
			w.setContentPane(mCheatField);
			w.setTitle("Tracking - Client Window"); //$NON-NLS-1$

			// This may build the main window as a side effect.
			getMainWindow().addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					w.dispose();
				}

				// Checked at event time, so toggling the menu item later still applies.
				public void windowIconified(WindowEvent evt) {
					if (mShowCheatWindow)
						w.hide();
				}

				public void windowDeiconified(WindowEvent evt) {
					if (mShowCheatWindow) {
						w.setVisible(true);
						w.setState(Frame.NORMAL);
					}
				}
			});

			// Saved bounds win; otherwise the window is placed relative to the main window.
			if (mCheatBounds != null)
				w.setBounds(mCheatBounds);
			else if (getMainWindow() != null)
				w.setLocationRelativeTo(getMainWindow());
			jCheatWindow = w;
		}

		return jCheatWindow;
	}

	/**
	 * Only the right button (BUTTON3) is forwarded to the text pane.
	 */
	public void doMouseClick(MouseEvent evt) {
		if (evt.getButton() == MouseEvent.BUTTON3)
			mTextPane.doWordClick(evt);
	}

	/**
	 * Returns null when icon.gif is missing from the program folder.
	 */
	private Image getDefaultIconImage() {
		File f = new File(getProgramDir(), "icon.gif"); //$NON-NLS-1$
		if (f.exists()) {
			Image image = Toolkit.getDefaultToolkit().getImage(f.getPath());
			return image;
		}

		return null;
	}

	// ===============================================================
	// doPlayBut
	// ===============================================================
	protected void doPlayBut() {
		// When stopped with text available, Play advances to the next line; when paused, it
		// resumes. Menus and buttons are refreshed either way.
		if (mTextPane != null) {
			if (!mTextPane.isRunning() && mTextPane.isTextAvailable())
				mTextPane.advance();
			else if (mTextPane.isPaused())
				mTextPane.stopPause();
			updateMenus();
		}
	}

	// ===============================================================
	// doPauseBut
	// ===============================================================
	protected void doPauseBut() {
		// Pauses only a running, unpaused test.
		if ((mTextPane != null) && (mTextPane.isRunning()) && (!mTextPane.isPaused())) {
			mTextPane.startPause();
			updateMenus();
		}
	}

	// ===============================================================
	// doStopBut
	// ===============================================================
	protected void doStopBut() {
		// Aborting with ABORT_USER ends the test; the status pane is refreshed and the buttons
		// updated.
		if ((mTextPane != null) && (mTextPane.isRunning())) {
			mTextPane.abort(TrackingTextPane.ABORT_USER);
			if (mStatusPane != null)
				mStatusPane.updateStatus();
			updateMenus();
		}
	}

	/**
	 * This method initializes jMainWindow
	 * 
	 * 
	 * @return javax.swing.JFrame
	 */
	public JFrame getMainWindow() {
		// Built once. North holds the buttons, centre the story, east the right pane and south the
		// working-folder label; the menu bar holds File, Test, Plot, View and Help.
		if (jMainWindow == null) {
			final JFrame w = new JFrame();
			w.setIconImage(getDefaultIconImage());
			String title = TITLE;
			if (getName() == null)
				w.setTitle(title + " <no client>"); //$NON-NLS-1$
			else
				w.setTitle(title + " <" + getName() + ">"); //$NON-NLS-1$ //$NON-NLS-1$ //$NON-NLS-1$

			Container contentPane = w.getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.setEnabled(true);
			// Clicks on the content pane and the blocked-word list both go through doMouseClick.
			contentPane.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					doMouseClick(evt);
				}
			});
			if (mListPane != null)
				mListPane.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent evt) {
						doMouseClick(evt);
					}
				});

			if (jWorkingDir != null) {
				jWorkingDir.setBorder(new EmptyBorder(0, 5, 0, 5));
				contentPane.add(jWorkingDir, BorderLayout.SOUTH);
			}

			JPanel centerPane = new JPanel();
			contentPane.add(centerPane, BorderLayout.CENTER);
			centerPane.setLayout(new BoxLayout(centerPane, BoxLayout.X_AXIS));
			centerPane.setBorder(new EmptyBorder(5, 5, 5, 5));

			if (mTextPane != null)
				centerPane.add(mTextPane);

			// jRightPane must already exist, which createPanes ensures through createRightPane.
			contentPane.add(jRightPane, BorderLayout.EAST); // created in createPanes()

			JPanel butPane = new JPanel();
			butPane.setLayout(new BoxLayout(butPane, BoxLayout.X_AXIS));
			jPlayBut = new JButton("Play"); //$NON-NLS-1$
			jPauseBut = new JButton("Pause"); //$NON-NLS-1$
			jStopBut = new JButton("Stop"); //$NON-NLS-1$
			jUndoBut = new JButton("Undo");

			// The buttons cannot take keyboard focus, so clicking them leaves focus where it was.
			jPlayBut.setFocusable(false);
			jPauseBut.setFocusable(false);
			jStopBut.setFocusable(false);
			jUndoBut.setFocusable(false);

			jPlayBut.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					doPlayBut();
				}
			});

			jPauseBut.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					doPauseBut();
				}
			});

			jStopBut.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					doStopBut();
				}
			});

			jUndoBut.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					if (mTextPane != null)
						mTextPane.unDo();
				}
			});

			butPane.add(jPlayBut);
			butPane.add(jPauseBut);
			butPane.add(jStopBut);

			butPane.add(Box.createHorizontalStrut(20));

			butPane.add(jUndoBut);

			butPane.add(Box.createHorizontalGlue());

			contentPane.add(butPane, BorderLayout.NORTH);

			JMenuBar m = new JMenuBar();
			w.setJMenuBar(m);

			// File Menu
			JMenu fm = new JMenu();
			fm.setName("File"); //$NON-NLS-1$
			fm.setText("File"); //$NON-NLS-1$
			fm.setMnemonic('F');
			m.add(fm);

			// Test Menu
			JMenu tm = new JMenu();
			tm.setName("Test"); //$NON-NLS-1$
			tm.setText("Test"); //$NON-NLS-1$
			tm.setMnemonic('T');
			m.add(tm);

			// Plot Menu
			JMenu pm = new JMenu();
			pm.setName("Plot"); //$NON-NLS-1$
			pm.setText("Plot"); //$NON-NLS-1$
			pm.setMnemonic('P');
			m.add(pm);

			// View Menu
			JMenu vm = new JMenu();
			vm.setText("View"); //$NON-NLS-1$
			vm.setName("View"); //$NON-NLS-1$
			vm.setMnemonic('V');
			m.add(vm);

			// Help Menu
			JMenu hm = new JMenu();
			hm.setText("Help"); //$NON-NLS-1$
			hm.setName("Help"); //$NON-NLS-1$
			hm.setMnemonic('H');
			m.add(hm);

			// New and Existing differ only in the isnew flag passed to showParamDialog.
			JMenu popm = new JMenu("New Test");
			popm.setMnemonic('N');
			JMenuItem ns = new JMenuItem();
			ns.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					showParamDialog(w, true);
				}
			});
			ns.setText("New Client..."); //$NON-NLS-1$
			ns.setMnemonic('N');
			popm.add(ns);

			ns = new JMenuItem();
			ns.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					showParamDialog(w, false);
				}
			});
			ns.setText("Existing Client..."); //$NON-NLS-1$
			popm.add(ns);
			ns.setMnemonic('E');
			// Kept so updateMenus can enable it only when client parameter files exist.
			jExistingClientMenuItem = ns;
			fm.add(popm);

			JMenuItem item3 = new JMenuItem();
			item3.setText("Undo");
			item3.setMnemonic('U');
			item3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if (mTextPane != null)
						mTextPane.unDo();
				}
			});
			tm.add(item3);

			item3 = new JMenuItem();
			item3.setText("Working Folder..."); //$NON-NLS-1$
			item3.setMnemonic('F');
			item3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					showWorkingFolderDialog(w);
				}
			});
			fm.add(item3);

			fm.add(new JSeparator());

			item3 = new JMenuItem();
			item3.setText("Open Log File"); //$NON-NLS-1$
			item3.setMnemonic('L');
			item3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Same path as log() writes to, using the current name and format.
					openExternalFile(new File(getWorkingDir(), getName() + "-log." // $NON-NLS-1$
							+ mLogFileType));
				}
			});
			fm.add(item3);

			item3 = new JMenuItem();
			item3.setText("Open Summary File"); //$NON-NLS-1$
			item3.setMnemonic('S');
			item3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					openExternalFile(getSumFile());
				}
			});
			fm.add(item3);

			item3 = new JMenuItem();
			item3.setText("Start New Log File"); //$NON-NLS-1$
			item3.setMnemonic('N');
			// Archiving needs an existing log and a confirmation; archiveLogFile then renames the
			// file so the next log() starts a new one.
			item3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					File logfile = new File(getWorkingDir(), getName() + "-log." // $NON-NLS-1$
							+ mLogFileType);
					if (!logfile.exists()) {
						JOptionPane.showMessageDialog(w, "No log data exists for the current client."); //$NON-NLS-1$
						return;
					}

					if (JOptionPane.showConfirmDialog(w, "Do you really want to archive the " //$NON-NLS-1$
							+ "current log file\nand start a new log file for this client?", //$NON-NLS-1$
							"Start New Log File?", JOptionPane.YES_NO_OPTION) //$NON-NLS-1$
							!= JOptionPane.YES_OPTION)
						return;

					File f = archiveLogFile();
					if (f != null)
						JOptionPane.showMessageDialog(w, "Current log file archived as\n" + "   " + f.getName());
					else
						JOptionPane.showMessageDialog(w, "Unable to create new log file"); //$NON-NLS-1$
				}
			});
			fm.add(item3);

			final JCheckBoxMenuItem cbitem = new JCheckBoxMenuItem();
			cbitem.setText("Use XLS File Format");
			cbitem.setMnemonic('X');
			if (mLogFileType.equals("xls"))
				cbitem.setSelected(true);
			else
				cbitem.setSelected(false);

			// Changing format first needs any running test aborted; the new type only affects file
			// names built afterwards.
			cbitem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if (!askAbortTest(w))
						return;

					if (cbitem.isSelected())
						mLogFileType = "xls";
					else
						mLogFileType = "csv";
				}
			});

			fm.add(new JSeparator());
			fm.add(cbitem);

			jShowCheatMenuItem = new JCheckBoxMenuItem();
			item3 = jShowCheatMenuItem;
			item3.setText("Client Window"); //$NON-NLS-1$
			item3.setMnemonic('C');
			// The flag is stored as well as applied, so settings and the main window's iconify
			// handling follow it.
			item3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					JCheckBoxMenuItem src = (JCheckBoxMenuItem) evt.getSource();
					mShowCheatWindow = src.isSelected();
					showCheatWindow(mShowCheatWindow);
				}
			});
			if (mShowCheatWindow)
				item3.setSelected(true);
			vm.add(item3);

			item3 = new JMenuItem();
			item3.setText("History"); //$NON-NLS-1$
			item3.setMnemonic('h');
			item3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					viewStats();
				}
			});
			vm.add(item3);

			item3 = new JMenuItem();
			item3.setText("Arrange Windows"); //$NON-NLS-1$
			item3.setMnemonic('a');
			item3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					arrangeWindows();
				}
			});
			vm.add(item3);

			item3 = new JMenuItem();
			item3.setText("Set Client Window Font...");
			item3.setMnemonic('F');
			item3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					showCheatFontDialog(jMainWindow);
				}
			});
			vm.add(item3);

			item3 = new JMenuItem();
			item3.setText("Set Story Font...");
			item3.setMnemonic('N');
			item3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					showStoryFontDialog(jMainWindow);
				}
			});
			vm.add(item3);

			fm.add(new JSeparator());

			item3 = new JMenuItem();
			item3.setText("Save settings"); //$NON-NLS-1$
			item3.setMnemonic('v');
			item3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					if (saveSettings())
						JOptionPane.showMessageDialog(w, "Your settings have been saved"); //$NON-NLS-1$
					else
						JOptionPane.showMessageDialog(w, "Could not save settings");
				}
			});
			fm.add(item3);

			item3 = new JMenuItem();
			item3.setText("Restore Default Settings");
			item3.setMnemonic('v');
			item3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					// YES_OPTION and OK_OPTION are the same value in JOptionPane, so Yes confirms.
					if (JOptionPane.showConfirmDialog(w, "Are you sure you want to revert to default settings?",
							"Confirm restore defautls", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION)
						restoreDefaults(w);
				}
			});
			fm.add(item3);

			fm.add(new JSeparator());

			item3 = new JMenuItem();
			item3.setText("Exit"); //$NON-NLS-1$
			item3.setMnemonic('X');
			// Settings are saved after the windows are disposed; getBounds still works on a
			// disposed frame.
			item3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					getMainWindow().dispose();
					getCheatWindow().dispose();
					saveSettings();
				}
			});
			fm.add(item3);

			item3 = new JMenuItem();
			item3.setText("Tracking Rate"); //$NON-NLS-1$
			item3.setMnemonic('T');
			item3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					// The stat name must match a column understood by
					// TrackingData.getPerformanceRecord; "TR" and "PBW" are also the names
					// doPlotStat switches on.
					doPlotStat("TR");
				}
			});
			pm.add(item3);

			item3 = new JMenuItem();
			item3.setText("Proportion of Blocked Words"); //$NON-NLS-1$
			item3.setMnemonic('P');
			item3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					doPlotStat("PBW");
				}
			});
			pm.add(item3);

			item3 = new JMenuItem();
			item3.setText("About Tracking Test..."); //$NON-NLS-1$
			item3.setMnemonic('A');
			item3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					final JDialog d = new JDialog(w);
					d.setTitle("About Tracking Test");
					d.setModal(true);
					d.setResizable(false);
					JPanel p = new JPanel();
					p.setLayout(new BorderLayout());
					p.add(getAboutBox(), BorderLayout.CENTER); //$NON-NLS-1$

					final JButton b = new JButton("OK");
					b.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent evt) {
							d.dispose();
						}
					});
					d.getRootPane().setDefaultButton(b);
					JPanel bp = new JPanel();
					bp.add(b);

					p.add(bp, BorderLayout.SOUTH);
					d.setContentPane(p);
					d.setLocationRelativeTo(w);
					d.pack();
					d.show();
				}
			});
			hm.add(item3);

			item3 = new JMenuItem();
			item3.setText("Help...");
			item3.setMnemonic('H');
			item3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					showHelp(false);
				}
			});
			hm.add(item3);

			// The check is case-insensitive here, unlike the one in dumpStats.
			if (CODEVERSION.toLowerCase().endsWith("r")) {
				item3 = new JMenuItem();
				item3.setText("Reporting Errors...");
				item3.setMnemonic('r');
				item3.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						showHelp(true);
					}
				});
				hm.add(new JSeparator());
				hm.add(item3);
			}

			// Run once the menu item and buttons exist, so their states match the pane.
			updateMenus();

			// Closing saves settings; doMain adds a separate listener that exits the program.
			w.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					saveSettings();
				}
			});

			// Saved bounds are reapplied and laid out before the frame is returned.
			if (mMainBounds != null) {
				w.setBounds(mMainBounds);
				w.doLayout();
			}
			jMainWindow = w;
		}

		return jMainWindow;
	}

	/**
	 * Checks the log file first and then the summary file; either failing gives false.
	 */
	public boolean testLogFile(Component comp) {
		if (testFile(comp, true))
			return testFile(comp, false);
		else
			return false;
	}

	public boolean testFile(Component comp, boolean isLog) {
		return testFile(comp, isLog, 0);
	}

	/**
	 * Breaks text at the last space within chars, or hard-cuts a word with no space, and indents
	 * continuation lines by three spaces. "aaaa bbbb cccc" at 9 gives "aaaa", then "bbbb cccc" is
	 * short enough, so the result is "aaaa\n   bbbb cccc".
	 */
	public String wrapString(String in, int chars) {
		Vector v = new Vector();
		in = in.trim();
		// Each pass trims, so the spaces at a break are not carried into the next line.
		while (in.length() > chars) {
			int brk = in.lastIndexOf(" ", chars);
			if (brk < 0) {
				// no white space found in string, cut at length
				v.add(in.substring(0, chars));
				in = in.substring(chars);
			} else {
				// white space exists, break line there
				v.add(in.substring(0, brk));
				in = in.substring(brk);
			}
			in = in.trim();
		}

		String out = "";
		for (int i = 0; i < v.size(); i++)
			out += ((String) v.get(i)) + "\n   ";
		out += in;

		return out;
	}

	/**
	 * Opens the client's log or summary file for writing to prove it is accessible, and deletes it
	 * again if it did not exist. On failure: pass 0 retries silently, passes 1 to 3 ask the user
	 * to close the files and retry on OK, and pass 4 reports the error. That is up to five
	 * attempts and three prompts.
	 */
	public boolean testFile(Component comp, boolean isLog, int pass) {
		String whichStr = isLog ? "log" : "sum";
		if (getName() != null)
			try {
				File file = new File(getWorkingDir(), getName() + "-" //$NON-NLS-1$
						+ whichStr + "." + mLogFileType);
				boolean exists = file.exists();

				// Opening CSV in append mode leaves existing content intact.
				if (mLogFileType.equals("csv")) {
					PrintWriter w = new PrintWriter(new FileWriter(file, true));
					w.close();
				} else {
					// An existing workbook is read and written back unchanged, so the check needs
					// write access without altering the data.
					HSSFWorkbook book = null;
					if (exists) {
						FileInputStream s = new FileInputStream(file);
						try {
							book = new HSSFWorkbook(s);
						} finally {
							s.close();
						}
					} else
						book = new HSSFWorkbook();

					FileOutputStream s = new FileOutputStream(file);
					try {
						book.write(s);
					} finally {
						s.close();
					}
				}

				// A file created only by this check is removed again.
				if (!exists)
					file.delete();

			} catch (IOException e) {
				e.printStackTrace();
				// The first failure triggers finalization and garbage collection and a 500 ms
				// wait, then a retry without asking the user.
				if (pass == 0) {
					// try garbage collection
					System.runFinalization();
					System.gc();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
					}
					return testFile(comp, isLog, pass + 1);
				} else if (pass < 4) {
					if (JOptionPane.showConfirmDialog(comp, "Could not write to " + whichStr + " file\n" //$NON-NLS-1$
							+ "   Please close all log and summary files and click OK to continue\n", "File Error",
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION)
						return testFile(comp, isLog, pass + 1);
					else
						return false;
				} else {
					// The final message is wrapped to 100 characters per line.
					JOptionPane.showMessageDialog(comp, "File Error:\n   " + wrapString(e.getMessage(), 100) + "\n\n" //$NON-NLS-1$ //$NON-NLS-1$
							+ "The " + whichStr + " file is not accessible.", "File Error", JOptionPane.ERROR_MESSAGE);
					logException("log file", e);
					return false;
				}
			}

		// With no client name there is nothing to check, so the result is true.
		return true;
	}

	/*****************************************************************************************************************************************************************************************************************
	 * createPanes
	 **************************************************************************************************************************************************************************************************************** */
	public void createPanes() throws IOException {
		// Create Text Pane
		mTextPane = new TrackingTextPane(getTextFile());
		// The pane takes the current font, duration and repetition count before the listeners are
		// attached.
		mTextPane.setFontSize(mStoryFont);
		mTextPane.setHalflineMode(false);
		mTextPane.mTestDuration = getT();
		mTextPane.setNumRepeats(getNR());
		/* remove this method to disable log */addLoggingListener();

		// status pane
		mStatusPane = new TrackingStatusPane(this);

		// Create Cheat Pane
		mListPane = new TrackingBlockListPane(mTextPane);

		// Create Cheat Field
		mCheatField = new TrackingCheatField();
		// The client field learns of blocks through its own listener on the text pane.
		mTextPane.addTestListener(mCheatField.getBlockListener());
		mCheatField.setFontSize(mCheatFont);
		mCheatField.mNumRepeats = getNR();

		// Runs last because the right pane wraps the list and status panes created above.
		createRightPane();
	}

	/**
	 * Stacks a "Blocked Words" label over the scrolled list and then the status pane centred
	 * between glue; each part is added only if it exists.
	 */
	protected void createRightPane() {
		JPanel rightPane = new JPanel();
		jRightPane = rightPane;
		rightPane.setLayout(new BoxLayout(rightPane, BoxLayout.Y_AXIS));
		rightPane.setBorder(new LineBorder(Color.black));
		if (mListPane != null) {
			rightPane.add(new JLabel(" Blocked Words:"));

			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			p.add(Box.createHorizontalGlue());
			p.setBorder(new EmptyBorder(5, 5, 5, 5));
			mListPane.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
			p.add(new JScrollPane(mListPane));
			p.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			rightPane.add(p);
		}
		if (mStatusPane != null) {
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			p.add(Box.createHorizontalGlue());
			p.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			p.add(mStatusPane);
			p.add(Box.createHorizontalGlue());
			rightPane.add(p);
		}
	}

	/**
	 * Turns pane events into log stages: a cleared block becomes 1, the end of the test 2, and an
	 * undo 0. Write errors are shown in a dialog and traced rather than thrown.
	 */
	protected void addLoggingListener() {
		mTextPane.addTestListener(new TestAdapter() {
			public void blockOccurred(TrackingTextPane.TestEvent e) {
				logException("Block Occurred, StatAvail=" + mTextPane.isStatAvail() + ", Blocks=" + getBW(), null);
			}

			public void undo(TrackingTextPane.TestEvent e) {
				logException("Undo, StatAvail=" + mTextPane.isStatAvail() + ", Blocks=" + getBW(), null);

				TrackingTextPane ttp = (TrackingTextPane) e.getSource();
				// An undo is logged only when the pane's last action is ADVANCE; other undos
				// change nothing already written.
				if (ttp.getLastAction() == TrackingTextPane.ADVANCE)
					try {
						log(0);
					} catch (Exception e1) {
						JOptionPane.showMessageDialog(mTextPane, "Error writing to log file\n" + e1.toString(),
								"Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
						e1.printStackTrace();
						logException("logfile", e1);
					}
			}

			public void blockCleared(TrackingTextPane.TestEvent e) {
				logException("Block Cleared, StatAvail=" + mTextPane.isStatAvail() + ", Blocks=" + getBW(), null);
				try {
					log(1); // "block cleared"
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(mTextPane, "Error writing to log file\n" + e1.toString(), "Error",
							JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
					e1.printStackTrace();
					logException("logfile", e1);
				}

			}

			/* ************************************************************************
			 * testEnded
			 * 
			 ************************************************************************* */
			public void testEnded(TrackingTextPane.TestEvent e) {
				logException("Test Ended, StatAvail=" + mTextPane.isStatAvail() + ", Blocks=" + getBW(), null);
				try {
					log(2); // "test ended"
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(mTextPane, "Error writing to log file\n" + e1.toString(), "Error",
							JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
					e1.printStackTrace();
					logException("logfile", e1);
				}

				// Refreshes an open history window so it shows the new summary row.
				updateStatsWindow();
			}
		});
	}

	/*****************************************************************************************************************************************************************************************************************
	 * STATISTICS
	 **************************************************************************************************************************************************************************************************************** */
	float getTR() {
		// WT= Number of words transcribed in allocated time
		// TR= Tracking Rate (WT/SD)

		if (!mTextPane.isStatAvail())
			return 0;

		// Words per minute over the session: 120 words in 4 minutes gives 30.
		return getWT() / getSD();
	}

	float getCR() {
		// CR = CRW / CRD
		// CRW = words in unblocked lines (clean words)
		// CRD = duration of unblocked lines (clean time)

		if (!mTextPane.isStatAvail())
			return 0;

		// -1 signals that no clean-line time exists; callers print [NA]. Otherwise, 90 clean-line
		// words over 2.5 minutes gives 36.
		if (getCRD() == 0)
			return -1;

		return getCRW() / getCRD();
	}

	/**
	 * Counts transmitted lines with no blocks, treating a null block list as empty.
	 */
	int getCRL() {
		// CRL - number of clean lines

		if (!mTextPane.isStatAvail())
			return 0;

		int l = 0;
		for (int i = mTextPane.mStartLine; i < mTextPane.mCurrentLine; i++) {
			TrackingLine lin = (TrackingLine) mTextPane.mLines.get(i);
			if ((lin.mBlocks == null) || (lin.mBlocks.size() == 0))
				l++;
		}
		return l;
	}

	/**
	 * Sums the durations of lines without blocks, in minutes, leaving out paused time as SD does.
	 * For example, clean lines of 30 s and 45 s give 1.25.
	 */
	float getCRD() {
		if (!mTextPane.isStatAvail())
			return 0;

		float secs = 0;
		for (int i = mTextPane.mStartLine; i < mTextPane.mCurrentLine; i++) {
			TrackingLine lin = (TrackingLine) mTextPane.mLines.get(i);
			if ((lin.mBlocks == null) || (lin.mBlocks.size() == 0))
				secs += difSecs(lin.mTime, getLineStart(i));
		}
		return secs / 60F;
	}

	/**
	 * Words in transmitted lines with no blocks, the numerator of CR.
	 */
	int getCRW() {
		// CRW - number of words in clean lines

		if (!mTextPane.isStatAvail())
			return 0;

		int nw = 0;
		for (int i = mTextPane.mStartLine; i < mTextPane.mCurrentLine; i++) {
			TrackingLine lin = (TrackingLine) mTextPane.mLines.get(i);
			if ((lin.mBlocks == null) || (lin.mBlocks.size() == 0))
				nw += lin.mWords.length;
		}
		return nw;

	}

	/*************************************************************************************************************************************************************************************************************
	 * ACCESSORS *************************************************************************************************************************************************************************************************************
	 */
	public File getTextFile() {
		return mTextFile;
	}

	/**
	 * A loaded pane gets the new story at once; a read failure is only logged.
	 */
	public void setTextFile(File file) {
		mTextFile = file;
		if (mTextPane != null) {
			try {
				mTextPane.setStory(file);
				if (jMainWindow != null)
					jMainWindow.doLayout();
			} catch (IOException e) {
				logException("Set story", e);
				e.printStackTrace();
			}
		}
	}

	public String getName() {
		return mName;
	}

	/**
	 * The window title follows the name.
	 */
	public void setName(String name) {
		mName = name;
		if (jMainWindow != null) {
			jMainWindow.setTitle(TITLE + " <" + getName() + ">");
			jMainWindow.repaint();
		}
	}

	public File getWorkingDir() {
		return mWorkingDir;
	}

	/**
	 * Clears the client first, so any folder change drops the loaded client and resets the pane.
	 */
	public void setWorkingDir(File f) {
		clearClient();

		mWorkingDir = f;
		if (f == null)
			jWorkingDir.setText("Working Folder: <not specified>"); //$NON-NLS-1$
		else
			jWorkingDir.setText("Working Folder: " + f.getPath()); //$NON-NLS-1$
		updateMenus();
	}

	/**
	 * Parameter files live in SessionParameters under the working folder, and the default story
	 * comes from the program folder. log() passes a null parent, so load failures then produce no
	 * dialog.
	 */
	public KTHParamPane getParamPane(Window parent, boolean isnew) {
		KTHParamPane pp = new KTHParamPane(parent, new File(getWorkingDir(), "SessionParameters"), new File(
				getProgramDir(), "TestMaterials/" + DEFAULT_STORY), isnew);

		// A new client, or no current name, starts from blank values.
		if (getName() != null && !isnew) {
			try {
				pp.loadValues(getName());
			} catch (Exception e) {
				if (parent != null)
					JOptionPane.showMessageDialog(parent, "Could not read definition file for client " + getName()
							+ "\n" + e.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
				e.printStackTrace();
				logException("def file", e);
			}
		}
		return pp;
	}

	/**
	 * Resets every client field to the same defaults the fields start with; setTextFile and
	 * setFirstLine also reset the text pane.
	 */
	public void clearClient() {
		setName(null);
		setAid(null);
		setClinician(null);
		setT(5);
		setNR(2);
		setTextFile(null);
		setFirstLine(0);
		setPresentationMode("unknown");
	}

	/**
	 * Modal parameter dialog. OK requires a name, and for a new client a name not already used;
	 * Cancel and the close box disable OK. After the modal call returns, an enabled OK means the
	 * values were accepted.
	 */
	public void showParamDialog(Frame parent, final boolean isnew) {
		final JDialog dlg = new JDialog(parent, true);
		// A refused abort returns before the dialog is shown.
		if (!askAbortTest(parent))
			return;

		dlg.setTitle("Session Parameters");
		final KTHParamPane pp = getParamPane(dlg, isnew);

		dlg.getContentPane().setLayout(new java.awt.BorderLayout());
		dlg.getContentPane().add(pp, java.awt.BorderLayout.CENTER);

		final JButton ok = new JButton();

		ok.setText("OK");

		ok.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// An invalid entry keeps the dialog open and puts focus back on the name.
				if (pp.getNameString() == null) {
					JOptionPane.showMessageDialog(dlg, "You must specify a client name", "Attention",
							JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
					pp.setFocusToName();
					pp.repaint();
				} else if (isnew && pp.nameExists()) {
					JOptionPane.showMessageDialog(pp, "Name already in use", "Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
					pp.setFocusToName();
					pp.repaint();
				} else {
					try {
						pp.saveValues();
						dlg.dispose();
					} catch (Exception e) {
						e.printStackTrace();
						logException("Save client settings", e);
						int answer = JOptionPane.showConfirmDialog(dlg, "Error saving client settings for '"
								+ pp.getNameString() + "'\n" + e.toString() + "\n\nContinue?", "Warning",
								JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
						if (answer == JOptionPane.YES_OPTION)
							dlg.dispose();
					}
				}
			}
		});

		final JButton can = new JButton();

		can.setText("Cancel");

		can.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// OK is disabled before disposing so the code after setVisible sees a cancel.
				ok.setEnabled(false);
				dlg.dispose();
			}
		});

		javax.swing.JPanel p = new javax.swing.JPanel();

		p.setLayout(new javax.swing.BoxLayout(p, javax.swing.BoxLayout.X_AXIS));

		p.add(Box.createHorizontalGlue());

		p.add(ok);

		p.add(Box.createHorizontalGlue());

		p.add(can);

		p.add(Box.createHorizontalGlue());

		dlg.getContentPane().add(p, java.awt.BorderLayout.SOUTH);

		if (parent != null) {
			dlg.setLocation(parent.getLocation().x + 50, parent.getLocation().y + 50);
		}

		// Closing the window is a Cancel too.
		dlg.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				ok.setEnabled(false);
			}
		});

		dlg.getRootPane().setDefaultButton(ok);
		ok.requestFocus();

		dlg.pack();

		dlg.setVisible(true);

		// Cancel and the window's close box disable ok, so an enabled ok here means the dialog was
		// accepted.
		if (ok.isEnabled()) {
			// The new name is set first so testLogFile checks this client's files; it is put back
			// to oldName if they are not writable.
			String oldName = getName();
			setName(new String(pp.getNameString()));

			// With no text pane yet, the values are applied even if the file check failed.
			if (testLogFile(parent) || mTextPane == null) {
				setAid(new String(pp.getAidString()));
				setClinician(new String(pp.getJClinician().getText()));
				setT(Integer.valueOf(pp.getJDuration().getText()).intValue());
				setNR(Integer.valueOf(pp.getJRepetitions().getText()).intValue());
				setTextFile(pp.getTextFile());

				// The one-based field becomes an index clamped to the story: "1" gives 0, and
				// "500" in a 120-line story gives 119.
				int firstline = Integer.parseInt(pp.getJFirstLine().getText()) - 1;
				if (firstline < 0)
					firstline = 0;
				if (firstline >= mTextPane.getStoryLength())
					firstline = mTextPane.getStoryLength() - 1;
				setFirstLine(firstline);

				// restore the client window's visibility
				showCheatWindow(mShowCheatWindow);
				setPresentationMode((String) pp.getJPres().getSelectedItem());
			} else
				setName(oldName);

			updateMenus();
		}
	}

	/**
	 * Serializes settings to tracking.def in the program folder; any exception gives false.
	 */
	private boolean saveSettings() {
		File sf = new File(getProgramDir(), "tracking.def");

		try {
			ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(sf));
			writeSettings(o);
			o.close();
		} catch (Exception e) {
			logException("SaveSettings", e);
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * The write order must match readSettings exactly: main bounds, client bounds, name, working
	 * folder, client-window flag, client font, story font, log type.
	 */
	protected void writeSettings(ObjectOutputStream o) throws java.io.IOException {
		o.writeObject(getMainWindow().getBounds());
		o.writeObject(getCheatWindow().getBounds());
		o.writeObject(getName());
		o.writeObject(getWorkingDir());
		o.writeBoolean(mShowCheatWindow);
		o.writeInt(mCheatFont);
		o.writeInt(mStoryFont);
		o.writeObject(mLogFileType);
	}

	/**
	 * False when the file is missing or unreadable; doMain treats that as a first run.
	 */
	protected boolean loadSettings() {
		File sf = new File(getProgramDir(), "tracking.def");

		try {
			FileInputStream in = new FileInputStream(sf);
			try {
				readSettings(new ObjectInputStream(in));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logException("loadsettings", e);
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Resets both fonts, points the working folder at the data folder's WorkingFolder and
	 * rearranges the windows; errors are shown rather than thrown.
	 */
	protected void restoreDefaults(JFrame w) {
		try {
			mCheatFont = 70;
			mStoryFont = 5;

			if (mCheatField != null)
				mCheatField.setFontSize(mCheatFont);

			if (mTextPane != null) {
				mTextPane.setFontSize(mStoryFont);
				if (mListPane != null) {
					mListPane.resetFont();
					mListPane.fillPane();
					updateMenus();
				}
			}

			// This changes the working folder, which also clears the current client.
			initializeWorkingFolder(w);

			arrangeWindows();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(w, "Could not restore defaults\n" + e);
			logException("restore defautls", e);
		}
	}

	/**
	 * The working folder is set before the name because setWorkingDir clears the client, which
	 * would wipe a name set earlier.
	 */
	protected void readSettings(ObjectInputStream o) throws java.io.IOException, ClassNotFoundException {
		mMainBounds = (Rectangle) o.readObject();
		mCheatBounds = (Rectangle) o.readObject();
		String n = (String) o.readObject();
		// Equivalent to a change of folder, so the text pane is reset to defaults as well.
		setWorkingDir((File) o.readObject());
		setName(n);
		mShowCheatWindow = o.readBoolean();
		mCheatFont = o.readInt();
		mStoryFont = o.readInt();
		mLogFileType = (String) o.readObject();
	}

	/**
	 * Splits the screen: the main window takes the top two thirds, and the client window the rest,
	 * forced visible.
	 */
	public void arrangeWindows() {
		// arrange windows for defaults
		Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
		// On a 1920x1080 screen the main window is 1920x720 and the client window starts at y=721
		// with height 359.
		Rectangle mainb = new Rectangle(0, 0, ss.width, 2 * ss.height / 3);
		Rectangle cheatb = new Rectangle(0, mainb.height + 1, ss.width, ss.height - (mainb.height + 1));

		mMainBounds = mainb;
		getMainWindow().setBounds(mainb);

		mCheatBounds = cheatb;
		mShowCheatWindow = true;
		if (jShowCheatMenuItem != null)
			jShowCheatMenuItem.setSelected(true);
		getCheatWindow().setBounds(cheatb);
		showCheatWindow(mShowCheatWindow);

		// Disposing and re-showing the main window puts it back on screen with the new bounds.
		getMainWindow().dispose();
		getMainWindow().setVisible(true);
	}

	/*****************************************************************************************************************************************************************************************************************
	 * Plotting Functions *************************************************************************************************************************************************************************************************************
	 */
	@SuppressWarnings("deprecation")
	protected void doPlotStat(String stat) {
		// Loads the summary file, extracts this client's series for the statistic, scales PBW to
		// percent, writes it into a plot template and opens the result. A missing summary file is
		// only traced here; the load then fails into the error dialog.
		try {
			File sf = getSumFile();
			logException("Trying to plot from " + sf.getAbsolutePath(), null);
			if (!sf.exists()) {
				logException("Working Folder =" + getWorkingDir(), null);
				logException("source file does not exist", null);
			}

			TrackingData td = new TrackingData();
			td.load(getSumFile());
			logException("TrackingData load successful", null);

			double[] vals = td.getPerformanceRecord(getName(), stat);
			String title = null, label = null;
			boolean isBar = false;

			if (stat.equalsIgnoreCase("TR")) {
				title = "Tracking Performance Over Time for " + getName();
				label = "Mean Tracking Rate";
				isBar = false;
			} else if (stat.equalsIgnoreCase("PBW")) {
				title = "Proportion of Blocked Words during Speech Tracking over Time for " + getName();
				label = "Mean Proportion of Blocked Words (%)";
				// PBW is stored as a fraction, so 0.05 becomes 5.
				for (int i = 0; i < vals.length; i++)
					vals[i] = vals[i] * 100;

				isBar = true;
			}
			xlsPlot(title, label, vals, isBar);

			openExternalFile(getPlotFile());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mTextPane, "Could not generate plot\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			e.printStackTrace();
			logException("Trying to plot " + stat, e); //$NON-NLS-1$
		}
	}

	/**
	 * Copies the bar or line template from the program folder, fills its second sheet and saves it
	 * as "Tracking Plot.xls" in the working folder, replacing any earlier plot.
	 */
	protected void xlsPlot(String title, String label, double[] values, boolean isBar) throws IOException {
		File sf = null;
		if (isBar)
			sf = new File(getProgramDir(), "Tracking Bar Plotter.xls");
		else
			sf = new File(getProgramDir(), "Tracking Line Plotter.xls");
		File of = getPlotFile();

		FileInputStream s = new FileInputStream(sf);
		HSSFWorkbook book = null;
		try {
			book = new HSSFWorkbook(s);
		} finally {
			s.close();
		}

		// Rows 0 to 2 of sheet index 1 must already exist in the template; only the cells are
		// created when missing.
		HSSFSheet sheet = book.getSheetAt(1);
		HSSFRow row = sheet.getRow(0);
		HSSFCell cell = row.getCell((short) 0);
		if (cell == null)
			cell = row.createCell((short) 0);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(title);

		row = sheet.getRow(1);
		cell = row.getCell((short) 0);
		if (cell == null)
			cell = row.createCell((short) 0);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(label);

		// Values go left to right from column 0 of row 2, one per cell.
		row = sheet.getRow(2);
		for (short i = 0; i < values.length; i++) {
			cell = row.createCell(i);
			cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
			cell.setCellValue(values[i]);
		}

		// The template itself is never written to.
		FileOutputStream os = new FileOutputStream(of);
		try {
			book.write(os);
		} finally {
			os.close();
		}
	}

	private File getPlotFile() {
		return new File(getWorkingDir(), "Tracking Plot.xls");
	}

	/**
	 * Any running test must be aborted before an external program opens the file.
	 */
	protected void openExternalFile(File torun) {
		if (!askAbortTest(jMainWindow))
			return;

		try {
			String OS = System.getProperty("os.name").toLowerCase();

			String[] cmd = new String[3];

			// The command is filled in only for Windows names; on other systems the first element
			// stays null and exec fails into the error dialog.
			if (OS.indexOf("windows 9") > -1) //$NON-NLS-1$
				cmd[0] = "command.com"; //$NON-NLS-1$
			else if ((OS.indexOf("nt") > -1) || (OS.indexOf("windows") > -1)) { //$NON-NLS-1$ //$NON-NLS-1$
				cmd[0] = "cmd.exe"; //$NON-NLS-1$
			}
			cmd[1] = "/C"; //$NON-NLS-1$
			cmd[2] = "\"" + torun.getAbsolutePath() + "\"";

			// Existence Test
			FileReader r = new FileReader(torun);
			r.close();

			// The shell opens the quoted path with whatever program is associated with it.
			Runtime.getRuntime().exec(cmd);

		} catch (Exception e) {
			JOptionPane.showMessageDialog(jMainWindow, "Could not open log or summary file\n" + e.getMessage());
			e.printStackTrace();
			logException("open external file", e);
		}
	}

	/**
	 * True when no test is running or the user agrees to abort it; false when the user declines.
	 */
	protected boolean askAbortTest(Frame parent) {
		if ((mTextPane != null) && mTextPane.isRunning())
			if (JOptionPane.showConfirmDialog(parent, "Abort current test?", "Confirm Action",
					JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
				mTextPane.abort(TrackingTextPane.ABORT_USER);
				return true;
			} else
				return false;
		else
			return true;
	}

	public String getAid() {
		return mAid;
	}

	public void setAid(String aid) {
		mAid = aid;
	}

	/**
	 * Shows the window in normal state when it is hidden, or disposes it when shown; the frame
	 * object stays in use and can be shown again.
	 */
	public void showCheatWindow(boolean show) {
		if (show) {
			if (!getCheatWindow().isShowing()) {
				getCheatWindow().show();
				getCheatWindow().setState(Frame.NORMAL);
			}
		} else {
			// Does nothing if the window is already hidden.
			if (getCheatWindow().isShowing())
				getCheatWindow().dispose();
		}
	}

	public int getFirstLine() {
		return mFirstLine;
	}

	/**
	 * The text pane is reset to start at this line.
	 */
	public void setFirstLine(int firstLine) {
		mFirstLine = firstLine;
		if (mTextPane != null) {
			mTextPane.reset(mFirstLine);
		}
	}

	protected JPanel getAboutBox() {
		return getAboutBox(CODEVERSION);
	}

	/**
	 * Builds the panel shared by the About dialog and the splash screen; the date shown is the
	 * last-modified time of the file FileUtils resolves for this object.
	 */
	protected JPanel getAboutBox(String ver) {
		JPanel box = new JPanel();
		box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
		box.setBorder(new EmptyBorder(20, 20, 20, 20));

		JLabel t = new JLabel();
		t.setFont(t.getFont().deriveFont(20F));
		t.setText("Speech Tracking Test Program"); //$NON-NLS-1$
		t.setIcon(new ImageIcon(getDefaultIconImage()));
		box.add(t);

		box.add(Box.createVerticalStrut(10));

		t = new JLabel();
		t.setFont(t.getFont().deriveFont(16F));
		t.setText("Version: " + ver); //$NON-NLS-1$
		box.add(t);

		t = new JLabel();
		t.setFont(t.getFont().deriveFont(16F));
		// The date comes from the file system, not from a constant.
		Date date = new Date(new FileUtils(this).getFile().lastModified());
		t.setText("Date: " + date.toString()); //$NON-NLS-1$
		box.add(t);

		box.add(Box.createVerticalStrut(10));

		box.add(new JLabel("    Copyright (c) 2008 Example Audiology Ltd"));

		return box;
	}

	/**
	 * Prints a timestamped trace line, plus the stack trace if an exception is given; many callers
	 * pass null to use it as plain tracing.
	 */
	public void logException(String when, Exception e) {
		System.out.println(new Date() + ": " + when);
		if (e != null)
			e.printStackTrace();
	}

	/**
	 * Prints the environment variable and the program, data and working folders with existence
	 * checks; failures are printed and swallowed.
	 */
	public void testDirectoryStructure(String when, boolean append) {
		try {
			System.out.println("Test Directories " + when);

			// Same variable getDataDir uses to find the data folder.
			String s = FileUtils.getEnvVars().getProperty("trackingtest.data");
			System.out.println("Env Var: " + s);

			System.out.print("Program Dir: " + getProgramDir());
			if (getProgramDir().exists())
				System.out.print("...exists");
			if (getProgramDir().isDirectory())
				System.out.print("...is dir");
			System.out.println();

			System.out.print("Data Dir: " + getDataDir());
			if (getDataDir().exists())
				System.out.print("...exists");
			if (getDataDir().isDirectory())
				System.out.print("...is dir");
			System.out.println();

			System.out.print("Working Folder: " + getWorkingDir());
			if (getWorkingDir() != null) {
				if (getWorkingDir().exists())
					System.out.print("...exists");
				if (getWorkingDir().isDirectory())
					System.out.print("...is dir");
			}
			System.out.println();
		} catch (Exception e) {
			System.out.println("Error testing directory structure");
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception {
		// Sets the folder FileUtils uses by default, then runs the shared startup.
		FileUtils.setDefaultDir(new File("c:/Documents and Settings/jdoe/my documents/work/project/tracking/deploy"));
		doMain(TrackingTest.class);
	}

	@SuppressWarnings("deprecation")
	public static TrackingTest doMain(Class cls) throws Exception {
		// Outside development, console output goes to ttelog.txt in the program folder, and that
		// log is backed up once it is more than 20 days old.
		final FileUtils.Redirector rd;
		if (FileUtils.isDevel()) {
			rd = null;
		} else
			rd = FileUtils.redirect(new File(FileUtils.getProgramDir(), "ttelog.txt"), "Tracking Test");

		// Checked only when output was redirected.
		if (rd != null && rd.getDaysOld() > 20)
			rd.backup();

		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		// The class is passed in, so a subclass can reuse the same startup.
		final TrackingTest test = (TrackingTest) cls.newInstance();

		JWindow splash = test.showSplashScreen();

		// Settings must load before the windows are built so saved bounds, name and folder apply.
		boolean firstTime = !test.loadSettings();

		test.createWindows();
		final JFrame w = test.getMainWindow();
		if (test.getName() == null)
			w.setTitle(TITLE + " <No Client>"); //$NON-NLS-1$
		w.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				if (rd != null)
					rd.close();
				System.out.println("Window closing");
				System.exit(0);
			}
		});

		// minimum 2-second startup wait
		try {
			// Keeps the splash screen up for at least two seconds.
			Thread.sleep(2000);
		} catch (InterruptedException e2) {
		}

		// On a first run the defaults lay out and show the windows, then the user confirms or
		// replaces the default working folder.
		if (firstTime) {
			// restore defaults
			test.restoreDefaults(w);

			int op = JOptionPane.showConfirmDialog(null, "The default working folder is '"
					+ test.getWorkingDir().getAbsolutePath() + "'\n"
					+ "Do you want to use this working folder?\n"
					+ "   Click YES to keep the default working folder\n"
					+ "   Click NO to specify a new working folder", "Confirm Working folder", JOptionPane.YES_NO_OPTION);
			if (op == JOptionPane.NO_OPTION)
				test.showWorkingFolderDialog();
		} else {
			test.showCheatWindow(test.mShowCheatWindow);
			w.setVisible(true);
		}

		splash.dispose();

		// Modal start dialog offering New Client, Existing Client or Help; it blocks until closed.
		final JDialog d = new JDialog(w);
		d.setTitle("Tracking Test");
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(Box.createHorizontalGlue());
		JButton b = new JButton("New Client");
		b.setMnemonic('N');
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				test.showParamDialog(w, true);
				d.dispose();
			}
		});
		p.add(b);
		b = new JButton("Existing Client");
		b.setMnemonic('E');
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				test.showParamDialog(w, false);
				d.dispose();
			}
		});
		// Existing Client is disabled when no parameter files are found.
		if (!test.doClientsExist())
			b.setEnabled(false);
		
		p.add(b);

		b = new JButton("Help");
		b.setMnemonic('H');
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				d.dispose();
				test.showHelp(false);
			}
		});
		p.add(Box.createHorizontalStrut(20));
		p.add(b);

		p.add(Box.createHorizontalGlue());
		d.setContentPane(p);
		d.pack();
		d.setLocationRelativeTo(w);
		d.setModal(true);
		d.setVisible(true);

		// Menus are refreshed after the start dialog because a client may now exist.
		test.updateMenus();

		test.testDirectoryStructure("After init", true);

		return test;
	}

	/**
	 * Looks for files ending in KTHParamPane.EXT (case-insensitive) in SessionParameters;
	 * listFiles returns null for a missing folder, which counts as no clients.
	 */
	protected boolean doClientsExist() {
		File spfolder = new File(getWorkingDir(), "SessionParameters");
		File[] files = spfolder.listFiles(new FileFilter() {
			public boolean accept(File file) {
				if (file.getName().toLowerCase().endsWith(KTHParamPane.EXT))
					return true;
				else
					return false;
			}
		});

		// Both null and an empty list give false.
		if (files != null && files.length > 0)
			return true;
		else
			return false;
	}

	/**
	 * Button states: paused enables only Play; running enables Pause, Stop and Undo; stopped with
	 * text enables only Play; no text disables all four.
	 */
	protected void updateMenus() {
		if (jExistingClientMenuItem == null)
			return;

		if (doClientsExist())
			jExistingClientMenuItem.setEnabled(true);
		else
			jExistingClientMenuItem.setEnabled(false);

		// Nothing runs without story text, so every control is off in that case.
		if (mTextPane != null && mTextPane.isTextAvailable())
			if (mTextPane.isRunning())
				if (mTextPane.isPaused()) {
					jPlayBut.setEnabled(true);
					jStopBut.setEnabled(false);
					jPauseBut.setEnabled(false);
					jUndoBut.setEnabled(false);
				} else {
					jPlayBut.setEnabled(false);
					jPauseBut.setEnabled(true);
					jStopBut.setEnabled(true);
					jUndoBut.setEnabled(true);
				}
			else {
				jPlayBut.setEnabled(true);
				jPauseBut.setEnabled(false);
				jStopBut.setEnabled(false);
				jUndoBut.setEnabled(false);
			}
		else {
			jPlayBut.setEnabled(false);
			jUndoBut.setEnabled(false);
			jPauseBut.setEnabled(false);
			jStopBut.setEnabled(false);
		}
	}

	/**
	 * Shows the splash screen and returns it for further manipulation like removal.
	 * 
	 * @return the splash screen.
	 */
	public JWindow showSplashScreen() {
		// Uses the About panel with a frame border, centred on screen.
		final JWindow splash = new JWindow();

		JPanel p = getAboutBox();

		final JPanel p1 = new JPanel();
		p1.setLayout(new BorderLayout());
		p1.setBorder(BasicBorders.getInternalFrameBorder());
		p1.add(p, BorderLayout.CENTER);
		splash.setContentPane(p1);

		splash.pack();
		Dimension ssiz = splash.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centring uses the packed size, so pack must come first.
		splash.setLocation((screenSize.width / 2) - (ssiz.width / 2), (screenSize.height / 2) - (ssiz.height / 2));

		splash.setVisible(true);

		return splash;
	}

	/**
	 * Uses the trackingtest.data environment variable when it names an existing folder; otherwise,
	 * or on an error reading the environment, falls back to the program folder.
	 */
	private File getDataDir() {
		try {
			String s = FileUtils.getEnvVars().getProperty("trackingtest.data");
			if (s == null)
				return getProgramDir();
			File f = new File(s);
			if (!f.exists() || !f.isDirectory())
				return getProgramDir();
			else
				return f;
		} catch (IOException e) {
			logException("", e);
			return getProgramDir();
		}
	}

	/**
	 * Uses WorkingFolder inside the data folder, creating it if needed. If a plain file has that
	 * name or creation fails, the program folder becomes the working folder.
	 */
	private void initializeWorkingFolder(JFrame w) throws IOException, HeadlessException {
		File f = new File(getDataDir(), "WorkingFolder");
		if (f.exists()) {
			if (f.isDirectory())
				setWorkingDir(f);
			else
				f = null;
		} else if (f.mkdir())
			setWorkingDir(f);
		else
			f = null;

		// f is null only when neither the existing folder nor a new one could be used.
		if (f == null)
			setWorkingDir(getProgramDir());
	}

	/**
	 * FileUtils resolves the folder from this object; plot templates, help, the icon and
	 * tracking.def are looked up there.
	 */
	public File getProgramDir() {
		File f = FileUtils.getProgramDir(this);
		return f;
	}

	public String getPresentationMode() {
		return mPresentationMode;
	}

	public void setPresentationMode(String presentationMode) {
		mPresentationMode = presentationMode;
	}

	public String getClinician() {
		return mClinician;
	}

	public void setClinician(String clinician) {
		mClinician = clinician;
	}

	/**
	 * Opens the help viewer on the program folder, or its helpre subfolder for the error-reporting
	 * help.
	 */
	protected void showHelp(boolean isRE) {
		try {
			String dir = getProgramDir().getAbsolutePath();
			// Error-reporting help lives in its own subfolder.
			if (isRE)
				dir = dir + "/helpre";
			MainFrame hf = new MainFrame(dir, "java");
			hf.setTitle("TrackingTest - Help");
			hf.setVisible(true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(jMainWindow, "Could not display help file\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			logException("help file", e);
		}
	}

}
