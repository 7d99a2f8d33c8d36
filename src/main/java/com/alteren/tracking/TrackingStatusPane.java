/*
 * Shows a status panel for a tracking test, with elapsed time, words sent, tracking rate and
 * current line, plus one button that starts, stops or resets the test. Every value is read from
 * the TrackingTest given at construction and its mTextPane; with no test or pane the panel shows
 * inactive values and disables the button. A listener on the text pane refreshes the panel after
 * block clears and undos, and starts or stops a one-second Swing timer when a test starts or ends,
 * so the elapsed time keeps ticking during a run.
 */
package com.alteren.tracking;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class TrackingStatusPane extends JPanel {

	private Timer mUpdateTimer = null;
	private TrackingTest mTest = null;
	private JLabel jElapsed = null;
	private JLabel jWordsSent = null;
	private JLabel jTrackingRate = null;
	private JLabel jCurLine = null;
	private JButton jStartBut = null;
		
	/**
	 * Opens the pane in a frame with no test attached, so only the inactive layout is shown.
	 */
	public static void main(String[] args) {
		JFrame w = new JFrame();
		w.setContentPane(new TrackingStatusPane());
		w.pack();
		w.show();
		
	}

	public TrackingStatusPane() {
		initialize();
	}

	public TrackingStatusPane(TrackingTest t) { 
		mTest = t;
		initialize();
		
	}
	
	/**
	 * When the pane is idle, the log file is checked first and the pane is reset only if
	 * testLogFile returns true; when running, the test is aborted with the user reason. In both
	 * cases the labels are refreshed at once.
	 */
	public void doStartButton() {
		if (mTest == null || mTest.mTextPane == null) {
			return;
		}
		
	if (!mTest.mTextPane.isRunning()) {
		if (mTest.testLogFile(mTest.mTextPane)) {
			mTest.mTextPane.reset();
		}
	}
	else
	{
		mTest.mTextPane.abort(TrackingTextPane.ABORT_USER);
	}
	updateStatus();
	}

	/**
	 * Builds the labels, the button and the listeners of this pane.
	 */
	private void initialize() {
		
		this.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		JLabel label = new JLabel();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		this.setLayout(new GridBagLayout());
		
		//  first column
				label = new JLabel();
				label.setText("Current Line: ");
				gbc.gridx = 1;
				gbc.gridy = 1;
				this.add(label, gbc);
				
				
				label = new JLabel();
				label.setText("Elapsed Time: ");
				label.setHorizontalAlignment(SwingConstants.LEFT);
				gbc.gridx = 1;
				gbc.gridy = 0;
				this.add(label, gbc);
				
				label = new JLabel();
				label.setText("Words Sent: ");
				label.setHorizontalAlignment(SwingConstants.LEFT);
				gbc.gridx = 1;
				gbc.gridy = 2;
				this.add(label, gbc);
				
				label = new JLabel();
				label.setText("Tracking Rate: ");
				label.setHorizontalAlignment(SwingConstants.LEFT);
				gbc.gridx = 1;
				gbc.gridy = 3;
				this.add(label, gbc);
				
		// second column
				jCurLine = new JLabel();
				jCurLine.setText("[N/A]");
				jCurLine.setHorizontalAlignment(SwingConstants.LEFT);
				gbc.gridx = 2;
				gbc.gridy = 1;
				this.add(jCurLine, gbc);
				
				
				jElapsed = new JLabel();
				jElapsed.setText("[not in progress]");
				jElapsed.setHorizontalAlignment(SwingConstants.LEFT);
				gbc.gridx = 2;
				gbc.gridy = 0;
				this.add(jElapsed, gbc);
				
				jWordsSent = new JLabel();
				jWordsSent.setText("0");
				jWordsSent.setHorizontalAlignment(SwingConstants.LEFT);
				gbc.gridx = 2;
				gbc.gridy = 2;
				this.add(jWordsSent, gbc);
				
				jTrackingRate = new JLabel();
				jTrackingRate.setText("N/A");
				jTrackingRate.setHorizontalAlignment(SwingConstants.LEFT);
				gbc.gridx = 2;
				gbc.gridy = 3;
				this.add(jTrackingRate, gbc);
				
				
		// and at the bottom...
				
				jStartBut = new JButton();
				jStartBut.setText("Start");
				gbc.gridx = 1;
				gbc.gridy = 4;
				gbc.gridwidth = 2;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				jStartBut.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) { 
						doStartButton();
					}
				});
				this.add(jStartBut, gbc);
				
				// The listener is added only when a test and pane exist at construction, so the
				// no-argument constructor never gets live updates.
				if (mTest != null &&mTest.mTextPane != null) {
					mTest.mTextPane.addTestListener(new TestAdapter() {
						@Override
						public void blockOccurred(TrackingTextPane.TestEvent e)
						{
						}
						@Override
						public void blockCleared(TrackingTextPane.TestEvent e)
						{
							updateStatus();
						}
						@Override
						public void undo(TrackingTextPane.TestEvent e)
						{
							updateStatus();
						}
						
						@Override
						public void testEnded(TrackingTextPane.TestEvent e) {
							mUpdateTimer.stop();
							updateStatusSafely();
						}
						@Override
						public void testStarted(TrackingTextPane.TestEvent e) {
							mUpdateTimer.start();
							updateStatusSafely();
						}
						
					});
				}

				
				ActionListener al = new ActionListener(){
					public void actionPerformed(ActionEvent evt)
					{
						updateStatusSafely();
					}
				};
				// Fires every 1000 ms between testStarted and testEnded, refreshing the elapsed
				// time.
				mUpdateTimer = new Timer(1000, al);

				// Pins the maximum size to the preferred size computed from the initial label
				// texts, so an enclosing layout does not stretch the pane.
				this.setMaximumSize(this.getPreferredSize());
				this.setPreferredSize(this.getPreferredSize());
		updateStatusSafely();
	}
	   
	/**
	 * Queues updateStatus with invokeLater instead of calling it directly, so the labels change on
	 * the Swing event thread.
	 */
	public void updateStatusSafely() {
		   Runnable r = new Runnable() {
			   public void run() {
				   updateStatus();
			   }
		   };
		   SwingUtilities.invokeLater(r);
	}
	   
	
	
	public void updateStatus() {
		
		if (mTest == null || mTest.mTextPane == null) {
			// In the inactive case the button reads Stop but is disabled, and the tracking rate
			// label keeps whatever text it had.
			jElapsed.setText("[inactive]");
			jCurLine.setText("[N/A]");
			jWordsSent.setText("0");
			jStartBut.setText("Stop");
			jStartBut.setEnabled(false);
		} else {
		// update both words and tracking rate
		
		int ws = mTest.getWT();
		jWordsSent.setText(String.valueOf(ws));

		// update current line
		jCurLine.setText(String.valueOf(mTest.mTextPane.mCurrentLine+1));
		
		// update trackrate only if we have something meaningful to report
		if (mTest.mTextPane.isStatAvail())
		{
			// Floor of tr times 100, divided by 100, truncates rather than rounds: 3.4567 becomes
			// 345.67, floors to 345, and shows as 3.45.
			float tr = mTest.getTR();
			// truncate to 2 decimal places
			tr = (float)(Math.floor(tr*100)/100.);
			jTrackingRate.setText(String.valueOf(tr));
		}
		else
		{
			jTrackingRate.setText("N/A");
		}
		
		// time or stop message
		if (mTest.mTextPane.isRunning())
		{
			// The pane's elapsed time is scaled by 1000 and rounded to a long before formatting,
			// e.g. 2.5 becomes 2500.
			long elap = Math.round(mTest.mTextPane.getElapsedTime()*1000);
			jElapsed.setText(TrackingTest.printElapsed(elap, false));
			jStartBut.setText("Stop");
			jStartBut.setEnabled(true);
			
		}
		else
		{
			// Once stopped, the label shows the value from getSD, and the button offers Reset,
			// which doStartButton handles by resetting the pane.
			jElapsed.setText(TrackingTest.printElapsed(mTest.getSD(), false));
			jStartBut.setText("Reset");
			jStartBut.setEnabled(true);
		}
		
		// Menus are updated on every refresh, so their state follows the same events as the
		// labels.
		mTest.updateMenus();
		}
		repaint();
	}

	

}
