package com.alteren.tracking;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * This is the primary class of the Tracking program.
 * A TrackingTextPane is a text pane which shows a few lines
 * in large font size and allows the user to block words
 * of the current line.
 * This class implements Swing methods to track mouse clicks.
 * A left click on a word of the current line adds a block;
 * other clicks advance to the next line or resume a pause.
 * <p>
 * This class also implements timing functions.  The user may
 * pause (represented by an entry in the internal timing Map)
 * and the time elapsed may be calculated.
 */
public class TrackingTextPane extends JPanel {

	protected int mNumRepeats = 2;
	/**
	 * Lock shared by the click handler and the test timer.
	 */
	private Object mProcessingClick = new Object();

	
	/**
	 * A representation of character position in the line[] array
	 *
	 */
	public class CPos {
		private int line;
		private int pos;
		public String toString() { return line + ":" + pos; }
		public CPos(int l, int p) { line = l; pos = p; }
		
		/**
		 * Gets the absolute, aka <i>relative to the TrackingTextPane</i> position of this CPos.
		 * @return
		 */
		public int getAbsolutePos() {
			return fromCPos(this);
		}
		
		/**
		 * Gets the index of the line denoted in this cursor position.  Counting
		 * begins at 0.
		 * @return
		 */
		public int getLine() { return line; }
		/**
		 * Returns the index of the character denoted by this CPos, counting
		 * from 0, with regard to mLines
		 * @return
		 */
		public int getPos() { return pos; }
		/**
		 * Returns true iff this position represents the same word as the other
		 * given CPos.  
		 * @param other
		 * @return False if other is null or if the two do not refer to the same word, 
		 * 		true otherwise
		 */
		public boolean sameWord(CPos other) {
			if(other==null)
				return false;
			// Positions with no word get -1, so two such positions on the same line count as the
			// same word.
			if(this.line == other.line && this.getWord() == other.getWord())
				return true;
			else
				return false;
		}
		/**
		 * Gets the TrackingLine for this CPos
		 * @return The appropriate TrackingLine for this cursor position, or null
		 * if it is out-of-bounds.
		 */
		public TrackingLine getTrackingLine() {
			if(line>=0 && line<mLines.size()) {
				return (TrackingLine) mLines.get(line);
			} else {
				return null;
			}							
		}
		/**
		 * Gets the index of the word corresponding to this cursor position.
		 * @return The word index or -1 if this cursor is out-of-bounds or if
		 * there is no word.
		 */
		public int getWord() {
			TrackingLine l = getTrackingLine();
			if(l!=null) {
				return l.wordAt(pos);
			} else {
				return -1;
			}							
		}
		/**
		 * Gets the cursor position of the start of the word represented by this CPos.
		 */
		public int getWordStart() {
			TrackingLine l = getTrackingLine();
			int word = getWord();
			if(l!=null) {
				return l.wordStart(word);
			} else {
				return -1;
			}			
		}
		/**
		 * Gets the cursor position of the end of the word represented by this CPos.
		 */
		public int getWordStop() {
			TrackingLine l = getTrackingLine();
			int word = getWord();
			if(l!=null) {
				return l.wordStop(word);
			} else {
				return -1;
			}
		}
		/**
		 * Gets the cursor position of the beginning of the phrase containing
		 * the word represented by this CPos.
		 * @return The position or -1 if the position was out of bounds
		 */
		public int getHalfStart() {
			TrackingLine l = getTrackingLine();
			int word = getWord();
			if(l!=null) {
				return l.phraseStart(word);
			} else {
				return -1;
			}			
		}
		/**
		 * Gets the cursor position of the end of the phrase containing
		 * the word represented by this CPos.
		 * @return The position or -1 if the position was out of bounds
		 */
		public int getHalfStop() {
			TrackingLine l = getTrackingLine();
			int word = getWord();
			if(l!=null) {
				return l.phraseStop(word);
			} else {
				return -1;
			}	
		}	
	}
		
	/**
	 * Tests whether a pause session is currently open.
	 * @return
	 */
	public boolean isPaused() {
		if(mPauses.size()<1)
			return false;
		// An open pause is the latest entry, with a null end date.
		Date start = mPauses.lastKey();
		if(mPauses.get(start)==null)
			return true;
		else
			return false;
	} /* isPaused */
	
	/**
	 * Starts a period of being paused.  If currently in a paused
	 * session, does nothing.
	 */
	public void startPause() {
		// At most one pause is open at a time, so the open one is always the last key.
		if(isPaused()) return;
		mPauses.put(new Date(),null);
		fillPane();		
	} /* startPause */
	
	/**
	 * Stops a period of being paused.  If currently in an
	 * unpaused session, does nothing.
	 */
	public void stopPause() {
		if(!isPaused()) return;
		Date start = mPauses.lastKey();
		// Closes the open pause by replacing its null end with now.
		mPauses.put(start,new Date());
		fillPane();		
	} /* stopPause */
	
	/**
	 * Calculates time elapsed between two dates, subject
	 * to pauses.  The dates may be given in either order.
	 * @param dstart The earlier date
	 * @param dstop The latter date
	 * @return The number of milliseconds elapsed during
	 * this time period.
	 */
	public long getSessionTimeDif(Date dstart, Date dstop) {
		// Pauses are visited in start-time order, so an open pause (null value) can only be the
		// last entry, since startPause adds one only when none is open.
		Iterator iter = mPauses.keySet().iterator();
		long totalPause = 0;
		long start = dstart.getTime();
		long stop = dstop.getTime();
		if(start>stop) { long temp = start; start = stop; stop = temp; }
		while(iter.hasNext()) {
			Date pdstart = (Date) iter.next();
			Date pdstop = mPauses.get(pdstart);
			if(pdstop==null) {
				stop = pdstart.getTime();
				// While paused the clock is frozen at the pause start. For example, with start 0
				// ms, a closed pause from 2000 to 5000 and an open pause from 8000, a query at
				// 12000 gives 8000 - 0 - 3000 = 5000 ms.
				break; // an open pause ends the measured span
			}
			long pstart = pdstart.getTime();
			long pstop = pdstop.getTime();
			// Only the overlap of each pause with [start, stop] counts. A pause from 8000 to 15000
			// measured against a stop of 10000 is clipped to 8000..10000 and subtracts 2000 ms.
			if(pstop>=start && pstart <= stop) {
				if(pstart<start) pstart = start;
				if(pstop>stop) pstop = stop;
				totalPause += pstop - pstart;
			}
		}
		return stop - start - totalPause;
	} /* getSessionTimeDif */
	
	/**
	 * Returns time elapsed between start of the test and NOW
	 * For a call with a parameter representing the actual time,  
	 * see {@link #getElapsedTime(Date)}
	 * @return The time elapsed in seconds
	 */
	public float getElapsedTime() {
		Date now = new Date();
		return getElapsedTime(now);
	} /* getElapsedTime */
	
	/**
	 * Gets the elapsed time (in seconds) between
	 * when the test began and the given Date.
	 * @param now The time to measure up to
	 * @return The time between when the test started
	 * and the given time.  Returns zero if
	 * the test has not yet started.
	 */
	public float getElapsedTime(Date now) {
		if(!isStarted()) return 0;
		long elap = getSessionTimeDif(mStartTime,now);
		return elap / 1000.0f;		
	}

	public Date getStartTime() {
		return mStartTime;
	}
	/**
	 * Text of the lines currently shown in mContentPane
	 */
	private Vector mScreenLines = null;
	
	/** The set of listeners */	
	private final Vector listenerList = new Vector();
	/**
	 * A single event object with flags 0 is shared by every notification and every listener.
	 */
	private final TestEvent mTestEvent = new TestEvent(this);
	
	/**
	 * An event passed to test listeners.
	 *
	 */
	public class TestEvent extends EventObject {
		public int flags = 0;
		
		public TestEvent(Object src) {
			super(src);
		}
		
		public TestEvent(Object src, int eventFlags) {
			this(src);
			this.flags = eventFlags;
		}		
	}
	/**
	 * The number of history lines to display before the hot point
	 */
	int mHistoryLines = 3;
		
	/**
	 * Number of lines displayed in the pane
	 */
	int mMaxLines = 10;	
	/**
	 * HTML font size of lines
	 */
	int mFontSize = 5;
	
	/**
	 * Whether highlights cover whole phrases instead of single words
	 */
	boolean mHalflineMode = false;
	
	/**
	 * The text area that shows the displayed lines
	 */
	JEditorPane mContentPane = null;
	
	/**
	 * The lines that this text field displays.
	 */
	Vector mLines = new Vector();
	
	/**
	 * The index of the line at which the test started
	 */
	public int mStartLine;
	/**
	 * The (zero-base) index into mLines of the current line
	 */
	int mCurrentLine = -1;

	/**
	 * After how long does this test time out automatically?
	 * Counted in minutes; zero gives a five-second test.
	 */
	public int mTestDuration;
	/**
	 * The story file
	 */
	File mStory = null;
	/**
	 * Un-extended filename of the story
	 */
	String mStoryName = null;
	/**
	 * Position of the most recent block
	 */
	private CPos mBlockPos = null;
	/**
	 * Position of the block added before mBlockPos
	 */
	private CPos mLastBlockPos = null;
	/**
	 * point above which the cursor currently resides
	 */
	private CPos mHotPos = null;
	/**
	 * Start date
	 */
	private Date mStartTime;
	/**
	 * Stores Pause information.
	 * The key is the date the session was paused,
	 * and the value is the date it was continued.
	 * A null value indicates a current pause session.
	 */
	public TreeMap<Date, Date> mPauses = new TreeMap<Date, Date>();
	/**
	 * Whether the test is running
	 */
	private boolean mRunning;
	/**
	 * Whether the test has been aborted.
	 */
	private boolean mAbortFlag = false;
	/**
	 * Timer that checks periodically whether the test has ended
	 */
	private Timer mTestTimer = null;
	private void setHighlights() {				
		Highlighter hl = mContentPane.getHighlighter();
		// All highlights are removed first so that stale block and hover marks disappear.
		hl.removeAllHighlights();
		// Don't highlight at all if the user hasn't pressed start
		if(isStarted() && !isEnded()) {
			if(mBlockPos!=null) {
				// special case for if the block occurs on the current word
				if(mBlockPos.sameWord(mHotPos)) {
					addHighlight(mBlockPos,Color.ORANGE);
				} else {
					addHighlight(mBlockPos,Color.RED);
				}
			}
			// now highlight the current word
			if( mHotPos!=null && !mHotPos.sameWord(mBlockPos) ) {
				addHighlight(mHotPos, Color.YELLOW);
			}
		} /* Highlighting user actions on the screen */
	} /* setHighlights */
	/**
	 * Highlights the word at cp, or the phrase containing it
	 * if on halflineMode.
	 * @param cp
	 * @param c
	 */
	private void addHighlight(CPos cp, Color c) {
		Highlighter hl = mContentPane.getHighlighter();
		int start,stop;
		if(isHalflineMode()) {
			start = cp.getHalfStart();
			stop = cp.getHalfStop();
		} else {
			start = cp.getWordStart();
			stop = cp.getWordStop();
		}
		start = fromCPos(new CPos(cp.line,start));
		// The highlighter's end offset is exclusive, so adding 1 makes the character at stop part
		// of the highlight.
		stop = fromCPos(new CPos(cp.line,stop)) + 1; // need to add plus 1 for some reason
		try {		
			hl.addHighlight(start, stop, new DefaultHighlighter.DefaultHighlightPainter(c));
		} catch (BadLocationException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Gets the TrackingLine that holds the current line.  Returns null
	 * if there is no current line (i.e. at the end of the story).
	 * @return
	 */
	public TrackingLine getCurrentLine() {
		// This is null before the first line (index -1) and after the last.
		if(mLines!=null && mCurrentLine < mLines.size() && mCurrentLine >= 0) {
			return (TrackingLine) mLines.get(mCurrentLine);
		} else { 
			return null;
		}
	} /* getCurrentLine */
	
	/**
	 * Adds a listener to test events
	 * @param l
	 */
	public final void addTestListener(TestListener l) {
		System.out.println("Adding listener: " + l.getClass().getName()); 
		// A listener already present (by equals) is not added again. Listeners are notified in the
		// order they were added.
		if(!listenerList.contains( l )) {
			listenerList.addElement( l );
		}
	} /* addTestListener */
	
	protected final void fireTestStarted() {
		System.out.println("Firing test started to " + listenerList.size() + " listeners");
		for( int i = 0; i < listenerList.size(); i++ )
			((TestListener) listenerList.elementAt( i )).testStarted( mTestEvent );				
	} /* fireTestStarted */
	
	protected final void fireBlockOccured() {
		for( int i = 0; i < listenerList.size(); i++ )
			((TestListener) listenerList.elementAt( i )).blockOccurred( mTestEvent );				
	} /* fireBlockOccured */
	
	protected final void fireTestEnded() {
		for( int i = 0; i < listenerList.size(); i++ )
			((TestListener) listenerList.elementAt( i )).testEnded( mTestEvent );				
	} /* fireTestEnded */
	

	protected final void fireTestReset() {
		for( int i = 0; i < listenerList.size(); i++ )
			((TestListener) listenerList.elementAt( i )).testReset( mTestEvent );				
	} /* fireTestReset */
	
	protected final void fireBlockCleared() {
		for( int i = 0; i < listenerList.size(); i++ )
			((TestListener) listenerList.elementAt( i )).blockCleared( mTestEvent );				
	} /* fireBlockCleared */
	
	protected final void fireUndo() {
		for( int i = 0; i < listenerList.size(); i++ )
			((TestListener) listenerList.elementAt( i )).undo( mTestEvent );				
	} /* fireUndo */
	
	/**
	 * Removes a listener from test events
	 * @param l
	 */
	public final void removeBlockListener(TestListener l) {
		listenerList.removeElement( l );
	} /* removeBlockListener */
	
	/**
	 * Creates a pane showing the given story file.
	 */
	public TrackingTextPane(File f) throws IOException {
		initialize(f);
	} /* constructor */
	
	/**
	 * Reads the data from the BufferedReader r,
	 * presumably from a text file, and stores each
	 * non-empty line in mLines.
	 * @param r
	 * @return The number of lines read
	 */
	public int loadText(BufferedReader r) throws IOException {
		String lin;
		mLines = new Vector();
		int i=0;
		while( (lin = r.readLine()) != null) {
			lin = lin.trim();
			if(lin.length() != 0) {
				// i counts every raw line, blank ones included, so each TrackingLine keeps its
				// position in the file. For example, "a", "", "b" gives two lines with indices 0
				// and 2.
				mLines.add(new TrackingLine(mStoryName, i, lin));
			}
			i++;
		}
		resetPreferredWidth();		
		return mLines.size();		
	} /* loadText */

	/**
	 * Determines how many lines should be displayed, based on the size of the pane.
	 * This will be the largest value that does not overflow the window.
	 */
	public int calculateMaxLines() {
		System.out.println("text pane resized");
		int s = getSize().height;
		JEditorPane tp = new JEditorPane();
		tp.setContentType("text/html");
		int lines = 50;
		String temp = "<font size=" + mFontSize + "><b>";
		for(int i=0;i<lines;i++) {
			if(i>0) {
				temp += "<br>";
			}
			temp += "hello";
		}
		temp += "</b></font>";
		tp.setText(temp);
		tp.validate();
		// Averages over 50 rendered lines so that rounding of a single line's height matters less.
		// For example, 1000 px over 50 lines gives 20 px, and a 430 px pane holds 21 lines.
		int lh = tp.getPreferredSize().height / lines;
		return s / lh;
	} /* calculateMaxLines */

	/**
	 * Resets the mContentPane so it can completely accommodate
	 * the longest line of mLines displaying one line
	 * plus a few spare pixels.
	 *
	 */
	public void resetPreferredWidth() {
		TrackingLine ltl = null;
		if(mLines != null)
			for(int i=0;i<mLines.size();i++) {
				TrackingLine tl = (TrackingLine) mLines.get(i);
				// The first of equally long lines wins. Only the widest line matters for the
				// width.
				if(ltl == null || tl.charLength() > ltl.charLength()) {
					ltl = tl;
				}
			}		
		// now can calculate max length		
		// one line should do if newlines behave
		String temp = "<font size=" + mFontSize + "><b>";
		for(int i=0;i<1;i++) {
			if(i>0) {
				temp += "<br>";
			} else {
				if(ltl==null) {
					temp += "[NO TEXT LOADED]&nbsp;&nbsp;&nbsp;&nbsp;";
				} else {
					temp += ltl.getLine();
				}
			}
		}
		temp += "</b></font>";
		JEditorPane tp = new JEditorPane();
		tp.setContentType("text/html");
		tp.setText(temp);
		tp.validate();
		// Adds a 20 pixel margin to the measured width.
		int wid = tp.getPreferredSize().width + 20; // the plus 20 is just a constant added to make sure
		Dimension siz = tp.getPreferredSize();
		siz.width = wid;
		mContentPane.setPreferredSize(siz);
	} /* resetPreferredWidth */
	
	/**
	 * Sets the font size of the field
	 * @param size
	 */
	public void setFontSize(int size) {
		mFontSize = size;
		resetPreferredWidth();
		// Order matters: fillPane uses both mMaxLines and the pane width.
		mMaxLines = calculateMaxLines();
		fillPane();		
	} /* setFontSize */
	
	/**
	 * Resets this block pane starting from the given line.
	 */
	public void reset(int firstline) {
		// mCurrentLine is decremented again by reset().
		mCurrentLine = firstline;
		reset();
	}
	/**
	 * Resets this block pane.  Clears all blocks, pauses and the
	 * start time, and steps back one line.
	 */
	public void reset() {
		// A running test's timer is stopped, so it fires no end for the test reset here.
		if(mTestTimer != null)
			mTestTimer.stop();
		mRunning = false;
		// Replaces the pause map, which also discards any open pause.
		mPauses = new TreeMap<Date, Date>();
		mAbortFlag = false;
		mAbortCode = 0;
		mStartTime = null;
		// Steps back one line because starting a test moves forward one. reset(k) therefore makes
		// the next test begin at line k. At -1 nothing is decremented, so the next test begins at
		// line 0.
		if(mCurrentLine >= 0)
			mCurrentLine--; // put back prev line
		mLastMouseEvent = null;
		mBlockPos = null;
		mLastBlockPos = null;
		mHotPos = null;
		if(mLines!=null) {
			for(int i=0;i<mLines.size();i++)
				((TrackingLine) mLines.get(i)).reset();
		}
		fillPane();
		fireTestReset();				
	} /* reset */
	
	public int getAbortCode() { return mAbortCode; }
	
	protected int mAbortCode = 0;

	public final static int ABORT_LOGERROR = -1;
	/**
	 * ABORT_NORMAL means the test ended normally due to time expiring,
	 */
	public final static int ABORT_NORMAL = 0;
	/**
	 * ABORT_USER means the user manually ended the test.
	 */
	public final static int ABORT_USER = 1;
	/**
	 * ABORT_TEXTEND means the test ended because there was
	 * no more text to display.
	 */
	public final static int ABORT_TEXTEND = 2;
	
	/**
	 * Only sets the flag. The running state and testEnded are handled by the timer.
	 */
	public synchronized void abort(int code) {
		mAbortFlag = true;
		mAbortCode = code;
	} /* abort */
	
	protected String formatLine(Object obj) {
		return formatLine(obj, "gray", false);
	}
	
	protected String formatLine(Object obj, String color, boolean isBold) {
		String text = obj.toString();
		String prefix = "<font color=\"" + color + "\" size=" + mFontSize + ">";
		String postfix = "</font>";
		if(isBold) {
			prefix += "<b>";
			postfix = "</b>" + postfix;
		}
		int wid = mContentPane.getSize().width;
		// now, measure this string's length
		JEditorPane tp = new JEditorPane();
		tp.setContentType("text/html");		
		tp.setText(prefix + text + postfix);
		tp.validate();
		int pos = text.length() - 1;
		// The text is shortened one character at a time until it fits the pane width less 20
		// pixels. Once four or fewer characters remain, only "..." is shown.
		while(tp.getPreferredSize().width > wid - 20) {
			if(pos <= 3) {
				text = "...";
				break;
			}
			text = text.substring(0,pos).trim() + "...";
			tp.setText(prefix + text + postfix);
			tp.validate();
			pos--;
		}
		// Records the displayed text in screen order. toCPos and fromCPos rely on this, so lines
		// must be formatted top to bottom and mScreenLines must be cleared first.
		mScreenLines.add(text);
		// Use HTML spaces so that runs of spaces are not collapsed
		text = text.replaceAll(" ", "&nbsp;");
		return prefix + text + postfix;
	} /* formatLine */
	
	public String getAbortString() {
		switch(getAbortCode()) {
		case ABORT_LOGERROR:
			return "[END OF SESSION - LOGFILE ERROR]";
		case ABORT_NORMAL:
			return "[END OF SESSION - TIME OVER]";
		case ABORT_USER:
			return "[END OF SESSION - STOPPED BY USER]";
		case ABORT_TEXTEND:
			return "[END OF SESSION - END OF TEXT]";
		// Unknown abort codes get a generic message.
		default:
			return "[END OF SESSION]";
		}
	} /* getAbortString */
	
	/**
	 * Gets the number of lines in the story.  If no story is loaded,
	 * returns zero.
	 * @return
	 */
	public int getStoryLength() {
		if(mLines == null) { return 0; }
		return mLines.size();
	} /* getStoryLength */
	
	/**
	 * Fills the content pane with mMaxLines lines, starting
	 * mHistoryLines before the current line.
	 * <p>
	 * Lines outside the text are shown blank, and the current line
	 * is replaced by a status message when the test is not running.
	 *
	 */
	protected void fillPane() {
		mScreenLines = new Vector(mMaxLines);
		// The first line can be negative near the start of the story. Such indices are shown
		// blank. For example, with current line 5, 3 history lines and 10 lines shown, lines 2 to
		// 11 are displayed.
		int firstline = mCurrentLine - mHistoryLines;
		String content = "";
		for(int i=firstline;i<firstline + mMaxLines;i++) {
			if(i>firstline) {
				content += "<br>";
			}
			if(mLines == null || mLines.size()==0 ) {
				if(i==mCurrentLine) {
					content += formatLine("[NO TEXT LOADED]", "red", true);
				} else {
					content += formatLine(" "); // make blank
				}
			} else {
				if(i == mCurrentLine) {
					if(isEnded()) {
						content += formatLine(getAbortString(), "red", true);
					} else if(!isStarted()) {
						// Since a test starts on the line after the current one, a current line at
						// or past the last line leaves nothing to test.
						if(i >= mLines.size()-1) { // means the story is over
							content += formatLine("[END OF TEXT]", "red", true);
						} else {
							content += formatLine("[RIGHT-CLICK OR CLICK PLAY TO BEGIN]", "red", true);
						}
					} else {
						if(isPaused()) {
							content += formatLine("[TEST PAUSED.  RIGHT-CLICK OR CLICK PLAY TO RESUME]", "red", true);
						} else {
							content += formatLine(mLines.get(i),"black",true);
						}
					}
				} else if(i<0 || i >= mLines.size()) {
					content += formatLine(" ");
				} else {
					// Before the start, lines above the current one are hidden. After the end,
					// lines below it are hidden.
					if(i<mCurrentLine) { 
						if(isStarted()) {
							content += formatLine(mLines.get(i),"gray",false);
						} else {
							content += formatLine(" ");
						}
					} else {
						if(!isEnded()) {
							content += formatLine(mLines.get(i),"gray",false);
						} else {
							content += formatLine(" ");
						}
					}
				}
			}
		}
		mContentPane.setText(content);
		repaint();
	} /* fillPane */

	/**
	 * Tests whether at least one line has been completed
	 * since the test started.
	 */
	public boolean isStatAvail() {
		// True once the current line has moved past the starting line, that is, after at least one
		// line has been completed.
		if(isStarted() && mCurrentLine - mStartLine > 0) {
			return true;
		} else { 
			return false;
		}
	} /* isStatAvail */
	
	public void advance() {
		System.out.println("advance");
		if(!isStarted()) {
			start();
		}				
		else if(mCurrentLine<mLines.size()) {
			TrackingLine lin = (TrackingLine) mLines.get(mCurrentLine);
			// Stamps the line being left with the moment it was completed, before moving on.
			lin.mTime = new Date();
		}
		mCurrentLine++;
		// Listeners hear of the cleared block before mBlockPos is reset.
		fireBlockCleared();
		mBlockPos = null;
		mHotPos = null;
		// Past the last line the test is aborted and the pane is not refilled here. The timer
		// refills it on its next tick.
		if(mCurrentLine >= mLines.size()) {
			abort(ABORT_TEXTEND);
		} else {
			fillPane();
		}
		
	} /* advance */
	
	/**
	 * Starts the test.  The timer runs until the test is aborted
	 * or until the elapsed time exceeds the test duration.
	 */
	private void start() {
		System.out.println("Start");
		mStartTime = new Date();
		// The delay is in seconds: a duration of 0 gives 5 s, and 3 gives 180 s. It is compared
		// against pause-adjusted elapsed time, so paused periods do not use up the test.
		final float delay = mTestDuration == 0 ? 5 : mTestDuration * 60;
        // Create timer
        mTestTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
            	// Holds the same lock as doWordClick, so the end-of-test check never interleaves
            	// with the handling of a click.
            	synchronized(mProcessingClick) {
                	if(isAborted() || getElapsedTime() >= delay) {
                		mTestTimer.stop();                		
                		mRunning = false;
                		if(isStarted()) {
                			fireTestEnded();
                		}
                		fillPane();
                	}
            	}
            }
        });		
		// advance() increments mCurrentLine right after start() returns, so the first tested line
		// is the one after the current line.
		mStartLine = mCurrentLine + 1;
		mRunning = true;
        mTestTimer.start();
		fireTestStarted();		
	} /* start */
		
	public boolean isStarted() {
		if(mStartTime!=null) {
			return true;
		} else { return false; }
	}
	public boolean isRunning() {
		return mRunning;
	}
	public boolean isEnded() {
		if(isStarted() && !isRunning()) {
			return true;
		} else {
			return false;
		}
	} /* isEnded */
	public boolean isAborted() {
		return mAbortFlag;
	}
	/**
	 * Sets the filename, loads the file.
	 * @param story
	 * @throws IOException
	 */
	public void setStory(File story) throws IOException {
		if(story != null) {
			StringTokenizer t1 = new StringTokenizer(story.getName(),".");
			// The story name is the file name up to the first dot: "yew.txt" gives "yew", and
			// "a.b.txt" gives "a".
			mStoryName = t1.nextToken();
			mStory = story;					
			BufferedReader r = new BufferedReader(new FileReader(story));
			try {
				loadText(r);
			} finally {
				r.close();
			}
		} else {
			mStory = null;
			mLines = new Vector();
		}
	} /* setStory */

	private void initialize(File story) throws IOException {
		mContentPane = new JEditorPane() {
			// Returning false keeps the pane at its preferred width instead of narrowing it to a
			// viewport, so lines do not wrap.
			public boolean getScrollableTracksViewportWidth() { return false; }
		};
		mContentPane.setDragEnabled(false);
		mContentPane.setContentType("text/html");		
		mContentPane.setEditable(false);	
		mContentPane.setMargin(new Insets(10,10,10,10));		
		
		// revalidate fill pane on drawable area change
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				mMaxLines = calculateMaxLines();
				fillPane();
			}
		});		
		// Text editing listeners
		mContentPane.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {					
				doWordClick(e);
			}
		});
		mContentPane.addMouseMotionListener(new MouseMotionAdapter() {
		    public void mouseMoved(MouseEvent e) {
		  	    // First, map cursor to current line
		  	    Point p = mapPointToCurrentLine(e.getPoint());		    	
				CPos cp = toCPos( mContentPane.viewToModel(p) );
				if(cp==null) return;
				// Only the current line gets a hover highlight.
				if(cp.line == mCurrentLine) {
					mHotPos = cp;
				} else {
					mHotPos = null;
				}
				setHighlights();
		    } // end mouseMoved
		});
		// Create the views
		removeAll();
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		add(mContentPane);			
		// Loaded last because loadText sizes mContentPane, which must already exist.
		setStory(story);
	} /* initialize */
	
	/**
	 * Converts a point in JEditorPane coords to the same point
	 * moved to the start of mCurrentLine
	 */
	
	protected Point mapPointToCurrentLine(Point p) {
		try {			
			Rectangle r = mContentPane.modelToView( 
				fromCPos(new CPos(mCurrentLine, 0))
				);
			Point result = new Point(p.x, r.y);
			return result;
		} catch (BadLocationException e) {
			e.printStackTrace();
			return null;
		}				
	} /* mapPointToCurrentLine */

	// Converts pos in JEditorPane coords to a CPos
	protected CPos toCPos(int pos) {
		int firstline = mCurrentLine - mHistoryLines;
		int lineStart = 0; // inclusive
		int lineEnd = 0; // exclusive
		for(int i=0;i<mScreenLines.size();i++) {
			// Lengths come from mScreenLines, which holds the text as shown (after truncation,
			// before the &nbsp; substitution), so they must match the last fillPane.
			lineEnd = lineStart + ((String) mScreenLines.get(i)).length() + 1; // add 1 for the lineending newline
			if(pos>=lineStart && pos < lineEnd) {
				return new CPos(i + firstline,pos-lineStart);
			} else {
				lineStart = lineEnd;
			}
		}		
		// The position lies past the last screen line.
		return null;
	} /* toCPos */
	
	// Converts CPos to pos in JEditorPane coords
	protected int fromCPos(CPos cp) {
		int firstline = mCurrentLine - mHistoryLines;
		int offset = 0;
		for(int i=firstline;i<cp.line;i++) {
			// Each screen line takes its text length plus one position for the line break. With
			// screen lines "ab" and "cde", CPos(firstline + 1, 2) gives 3 + 2 + 1 = 6.
			offset += ((String) mScreenLines.get(i-firstline)).length() + 1; // add 1 for the lineending newline
		}
		return offset + cp.pos + 1;
	}
	
	protected MouseEvent mLastMouseEvent = null;

	public static final int BLOCK = 1;
	public static final int ADVANCE = 2;
	
	/**
	 * Returns an integer indicating whether the last action was
	 * a block or an advance
	 * @return
	 * {@link #BLOCK}
	 * {@link #ADVANCE}
	 */
	public int getLastAction() {
		// Button 1 counts as a block and any other button as an advance. mLastMouseEvent must be
		// non-null; unDo checks this first.
		if(mLastMouseEvent.getButton() == MouseEvent.BUTTON1)
			return BLOCK;
		else
			return ADVANCE;
	} /* getLastAction */
	
	/**
	 * If the last addition event was a block, then removes
	 * that last block. If the last addition event was an
	 * advance, then goes to the previous line.
	 */
	protected void unDo() {
		// mLastMouseEvent is not cleared here, so a repeated unDo repeats the same kind of undo.
		if(mLastMouseEvent == null) return;
		if(!isStarted()) return;
		if(getLastAction()==BLOCK) {
			TrackingLine l = (TrackingLine)mLines.get(mCurrentLine);
			l.removeLastBlock();
			mBlockPos = mLastBlockPos;
			setHighlights();
			fireUndo();
		} else { /* last action was Advance */
			// An advance is undone only while the current line is past the starting line, so the
			// test never steps back before its first line.
			if(isStatAvail()) {
				mCurrentLine--;
				fillPane();
				mBlockPos = mLastBlockPos;
				fireUndo();
			}
		}
	} /* unDo */
	
	public void doWordClick(MouseEvent e) {
		System.out.println("before synchronized");
		synchronized(mProcessingClick) {
			System.out.println("in do word click");
			if(!isTextAvailable()) return;
			// The click is recorded only after the test has started, so the click that starts the
			// test cannot be undone.
			if(isStarted())
				mLastMouseEvent = e;
			
			// parse click position on the current line
			Point p = mapPointToCurrentLine(e.getPoint());		    	
			CPos cp = toCPos( mContentPane.viewToModel(p) );
									
			// A non-left click, or any click outside the shown lines, resumes an open pause, or
			// otherwise advances (which starts the test the first time).
			if(cp==null || e.getButton()!= MouseEvent.BUTTON1 ) {  // only the left button blocks
				if(isPaused()) {
					stopPause();
				} else {
					advance();
				}
			} else if(isRunning() && !isPaused() && cp.line == mCurrentLine){									
				TrackingLine l = (TrackingLine) mLines.get(cp.line);
				int word = l.wordAt(cp.pos);
				l.addBlock(word);
				fireBlockOccured();
				// Keeps the previous block so that one unDo can restore it.
				mLastBlockPos = mBlockPos;
				mBlockPos = cp;
				setHighlights();						
			} 
			e.consume();
		}
		
	} /* doWordClick */
	
	/**
	 * Tests whether there is any text available
	 * for testing.  There is text available if 
	 * the story has been loaded, the test has not ended,
	 * and either the test has started or there are
	 * additional lines to begin with.
	 */
	public boolean isTextAvailable() {
		// The ended check is included because the pane then shows only the end message. Before the
		// start, at least one line must follow the current one, matching "[END OF TEXT]" in
		// fillPane.
		if(mLines == null || mLines.size() == 0 || 
			!(isStarted() || mCurrentLine < mLines.size()-1) ||
			isEnded()
			) {
			return false;
		} else {
			return true;
		}		
	} /* isTextAvailable */
	/**
	 * Returns the number of blocks in all lines.
	 * @return The number of blocks.
	 */
	public int getBlockCount() {
		Iterator bi = getBlockIterator();
		int n = 0;
		// Walks every block of every line, so the cost grows with the total count.
		while(bi.hasNext()) { bi.next(); n++; }
		return n;
	}
	
	/**
	 * Returns an iterator through the blocks of 
	 * all lines.
	 * @return
	 */
	public Iterator getBlockIterator() {
		return new Iterator() {
			int lineix = 0; // index of line containing next block
			int blockix = 0; // index of next block
			
			public void remove() {
				throw new UnsupportedOperationException();
			}

			public boolean hasNext() {
				if(mLines == null) return false;
				if(lineix >= mLines.size() ) return false;
				TrackingLine tl = (TrackingLine) mLines.get(lineix);
				// Lines without blocks are skipped by recursing to the next line. Recursion depth
				// grows with each run of such lines.
				if(tl.mBlocks == null || blockix >= tl.mBlocks.size()) {
					blockix = 0;
					lineix++;
					return hasNext();
				}
				return true;
			}

			public Object next() {				
				// When the blocks are used up, next() returns null instead of throwing.
				if(hasNext()) {
					TrackingLine tl = (TrackingLine) mLines.get(lineix);
					TrackingLine.Block b = (TrackingLine.Block) tl.mBlocks.get(blockix);
					blockix++;
					if(blockix >= tl.mBlocks.size()) {
						lineix++;
						blockix = 0;
					}
					return b;
				} else {
					return null;
				}
			}			
		};		
	} /* getBlockIterator */

	/**
	 * Tests things out.  Parameters are not used.
	 */	
	public static void main(String[] args) throws Exception {
		vmain(args);
	}
	/**
	 * Start main for the non-video versions.
	 * @param args
	 * @throws Exception
	 */
	public static void smain(String[] args) throws Exception {
		File dir = new File("c://documents and settings/user1/my documents/work/project1/tracking/tracking_demo/australia" );
		File file = new File(dir,"alice.txt");
		
		JFrame vw = new JFrame();
		vw.setTitle("Tracking Test: Client Window");
		vw.getContentPane().setLayout(new BorderLayout());
		TrackingCheatField tcf = new TrackingCheatField();
		vw.getContentPane().add(tcf, BorderLayout.SOUTH);
		vw.setBounds(500,0,500,100);
		
		JFrame tw = new JFrame();
		tw.setTitle("Tracking Test: Tester Window");
		
		TrackingTextPane ttp = new TrackingTextPane(file);
		ttp.setHalflineMode(false);
		ttp.addTestListener(tcf.getBlockListener());
		tw.getContentPane().setLayout(new BorderLayout());		
		JPanel ipnl = new JPanel();
		ipnl.setLayout(new BoxLayout(ipnl, BoxLayout.Y_AXIS));
		ipnl.add(new JLabel("Left click on a missed word to repeat"));
		ipnl.add(new JLabel("Right click to advance to the next line"));
		JButton jRestart = new JButton("Restart");
		jRestart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ttp.reset();
			}
		});
		tw.getContentPane().add(ttp, BorderLayout.CENTER);
		tw.getContentPane().add(ipnl, BorderLayout.NORTH);
		tw.getContentPane().add(jRestart, BorderLayout.SOUTH);
		tw.getContentPane().add(new TrackingBlockListPane(ttp), BorderLayout.EAST);
		tw.setBounds(0,0,500,600);
		tw.show();
		vw.show();					
	}
	/**
	 * Video version of main.
	 * @param args
	 * @throws Exception
	 */
	public static void vmain(String[] args) throws Exception {
		File dir = new File("c:/documents and settings/user1/my documents/work/project1/tracking/story1");
		File file = new File(dir,"yew.txt");
		
		JFrame vw = new JFrame();
		vw.setTitle("Tracking Test: Client Window");
		TrackingVideoPane vp = new TrackingVideoPane();
		vp.setWorkingDir(dir);
		vw.getContentPane().setLayout(new BorderLayout());
		vw.getContentPane().add(vp, BorderLayout.CENTER);				
		TrackingCheatField tcf = new TrackingCheatField();
		vw.getContentPane().add(tcf, BorderLayout.SOUTH);
		vw.setBounds(500,0,500,600);
		
		JFrame tw = new JFrame();
		tw.setTitle("Tracking Test: Tester Window");
		
		final TrackingTextPane ttp = new TrackingTextPane(file);
		ttp.setHalflineMode(true);
		ttp.addTestListener(tcf.getBlockListener());
		ttp.addTestListener(vp.getTestListener());
		tw.getContentPane().setLayout(new BorderLayout());		
		JPanel ipnl = new JPanel();
		ipnl.setLayout(new BoxLayout(ipnl, BoxLayout.Y_AXIS));
		ipnl.add(new JLabel("Left click on a missed word to repeat"));
		ipnl.add(new JLabel("Right click to advance to the next line"));
		JButton jRestart = new JButton("Restart");
		jRestart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ttp.reset();
			}
		});
		tw.getContentPane().add(ttp, BorderLayout.CENTER);
		tw.getContentPane().add(ipnl, BorderLayout.NORTH);
		tw.getContentPane().add(jRestart, BorderLayout.SOUTH);
		tw.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the tester window also disposes the client window.
				vw.dispose();
			}
		});
		tw.setBounds(0,0,500,600);
		tw.show();
		vw.show();
	}

	public boolean isHalflineMode() {
		return mHalflineMode;
	}
	public void setHalflineMode(boolean b) {
		mHalflineMode = b;
	}
	/**
	 * @return Returns the mTestDuration.
	 */
	public int getTestDuration() {
		return mTestDuration;
	}
	/**
	 * @param testDuration The mTestDuration to set.
	 */
	public void setTestDuration(int testDuration) {
		this.mTestDuration = testDuration;
	}
	
	public int getNumRepeats() {
		return mNumRepeats;
	}
	
	public void setNumRepeats(int numRepeats) {
		this.mNumRepeats = numRepeats;
	}
}
