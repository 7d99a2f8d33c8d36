/*
 * Runs a Runnable on a separate low-priority thread while a modal dialog shows progress, and polls
 * that thread every 250 ms with a Swing Timer. A Worker subclass shares a percent value, a queue
 * of status lines and a cancel flag with the dialog, all guarded by the monitor of its message
 * list. Calling setVisible(true) or start() launches the thread and the timer. When the thread
 * ends, the timer hides the dialog, optionally shows the final message, and then notifies the
 * registered ActionListeners.
 */
package com.alteren.guiutil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

/**
 * JTask manages running a thread in the background, while
 * simultaneously displaying an indeterminite progress graphic.
 * Worker threads should use the Worker base class.
 */
public class JTask extends JDialog {    
	/**
	 * Worker threads used by JTask can extend Worker.
	 * Worker implements Runnable and has a few methods to pass messages
	 * back to the GUI thread without locking things up.
	 *
	 */
	public static abstract class Worker implements Runnable
	{
		/**
		 * Any negative value makes the timer show an indeterminate bar; zero or more sets a
		 * determinate value on the 0..100 bar.
		 */
		int mPercentComplete = -1;

		/**
		 * First-in, first-out queue of status lines; its monitor also guards mPercentComplete and
		 * mCancelFlag.
		 */
		LinkedList mMessages = new LinkedList();
		boolean mCancelFlag = false;

		/**
		 * Count of characters used only to fix the width of the status label when the dialog is
		 * built.
		 */
		int mMessageWidth = 50;

		boolean mCanCancel = false;

		public Worker(boolean canCancel) { mCanCancel = canCancel; }

		/**
		 * Each of secs*1000 steps sleeps 1 ms and checks for cancellation. For secs=2 at i=1000,
		 * the percent is 100*1000/2000 = 50.
		 */
		public static Runnable getDelayWorker(final int secs)
		{
			return new Worker(true) {
				public void run()
				{
					for (int i = 0; i < secs * 1000; i++) {
						if (isCancelled())
							return;
						setPercentComplete(100 * i / (secs * 1000));
						sleep(1);
					}
				}
			};
		}

		/**
		 * An interrupt ends the sleep early and yields false instead of throwing, so callers can
		 * test the result.
		 */
		public static boolean sleep(long msecs) 
		{
			try { Thread.sleep(msecs); }
			catch (InterruptedException x) { return false; }
			return true;
		}

		/**
		 * These private members stay reachable from JTask because Worker is nested inside it.
		 */
		private boolean isCancelAllowed() { return mCanCancel; }
		private void cancel() { synchronized(mMessages) { mCancelFlag = true; } }
		private int getPercentComplete()
		{
			synchronized(mMessages) { return mPercentComplete; }
		}

		/**
		 * Removes one line per call. The timer calls it once per tick, so at most four queued
		 * lines a second reach the label and a backlog can lag behind the worker.
		 */
		private String getMessage()
		{
			synchronized (mMessages) {
				if (mMessages == null || mMessages.isEmpty())
					return null;
				return (String)mMessages.removeFirst();
			}
		}

		protected void putMessage(String s)
		{
			synchronized(mMessages) { mMessages.addLast(s); }
		}

		protected void setPercentComplete(int percent)
		{
			synchronized(mMessages) { mPercentComplete = percent; }
		}

		protected boolean isCancelled()
		{
			synchronized(mMessages) { return mCancelFlag; }
		}

		public int getMessageWidth() { return mMessageWidth; }
		public void setMessageWidth(int messageWidth)
		{
			mMessageWidth = messageWidth;
		}
	}

	protected Runnable mRunnable = null;
	protected Frame mFrame = null;

	protected JLabel jTitle = new JLabel("Operation in Progress");
	protected JLabel jStatus = new JLabel("Working...");

	protected JProgressBar jProgress = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
	protected JButton jCancelButton = new JButton("Cancel");
	protected Thread mThread = null;
	protected Timer mUpdateTimer = null;

	protected String mFinalMessage = null;
	Vector<ActionListener> mActionListeners = null;

	public JTask(Frame parent, Runnable worker)
	{
		super(parent, true);
		mRunnable = worker;
		mFrame = parent;
		initialize();
	}

	/**
	 * The dialog title comes from the parent frame when there is one, and the name goes into the
	 * title label.
	 */
	public JTask(Frame parent, Runnable worker, String name)
	{
		super(parent, true);
		mFrame = parent;
		if (parent != null)
			setTitle(parent.getTitle());
		else
			setTitle("Executing Task");
		initialize(worker, name);
	}

	protected void initialize(Runnable worker, String name)
	{
		mRunnable = worker;
		jTitle.setText(name);
		initialize();
	}

	protected void initialize()
	{
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED),
				BorderFactory.createEmptyBorder(5,5,5,5)));
		p.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; 
		gbc.gridy = GridBagConstraints.RELATIVE;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3,3,3,3);
		p.add(jTitle, gbc);
		p.add(jProgress, gbc);
		// The status label and Cancel button appear only for Worker instances; a plain Runnable
		// gets just the title and the bar.
		if (mRunnable instanceof Worker) {
			System.out.println(((Worker)mRunnable).isCancelAllowed());
			// The label is filled with mMessageWidth X characters (50 gives 50 X's), its preferred
			// size is frozen, and then it is emptied. The width stays fixed as messages change.
			String xs = new String();
			for (int i = 0; i < ((Worker)mRunnable).getMessageWidth(); i++)
				xs += "X";
			jStatus.setText(xs);
			jStatus.setPreferredSize(jStatus.getPreferredSize());
			jStatus.setText("");
			p.add(jStatus, gbc);

			if (((Worker)mRunnable).isCancelAllowed())
				p.add(jCancelButton, gbc);
		}
		setContentPane(p);
		jProgress.setMinimumSize(new Dimension(120,20));
		jProgress.setIndeterminate(true);
		jTitle.setFont(jTitle.getFont().deriveFont(jTitle.getFont().getSize2D()+4));

		jCancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				if (mRunnable instanceof Worker) {
					((Worker)mRunnable).cancel();
				}
			}
		});

		mUpdateTimer = new Timer(250, new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				// Swing timers fire on the event thread, so this raises the event thread's
				// priority above the worker's minimum.
				Thread ct = Thread.currentThread();
				ct.setPriority(Thread.MAX_PRIORITY);
				// After the worker finishes, polling stops and the dialog is hidden, which
				// releases the modal setVisible(true) call. The rest of this tick still copies the
				// final progress and message.
				if (!mThread.isAlive()) {
					mUpdateTimer.stop();
					setVisible(false);

					if (mFinalMessage != null) {

						Runnable r = new Runnable() {
							public void run()
							{
								JOptionPane.showMessageDialog(mFrame, mFinalMessage, "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
								fireActionPerformed();
							}
						};
						// The message box is queued to run after this callback. Because it is
						// modal, the listeners are notified only after the user dismisses it.
						SwingUtilities.invokeLater(r);
					} else 
						fireActionPerformed();
				}

				if (mRunnable instanceof Worker) {
					Worker w = (Worker)mRunnable;
					int pc = w.getPercentComplete();
					if (pc < 0)
						jProgress.setIndeterminate(true);
					else {
						jProgress.setValue(w.getPercentComplete());
						jProgress.setIndeterminate(false);
					}

					String msg = w.getMessage();
					if (msg != null)
						jStatus.setText(msg);

					jTitle.setText(jTitle.getText());
				} else {
					jTitle.repaint();
					jProgress.repaint();
				}
			}
		});
		// The thread is created here but started only by start().
		mThread = new Thread(mRunnable);
		pack();
		setLocationRelativeTo(getOwner());
	}

	public static void errorMessage(Component parent, final String msg)
	{
		Runnable r = new Runnable() {
			public void run()
			{
				// The dialog has to be shown on the event thread: there it is shown directly,
				// elsewhere it is queued there and the caller waits for it.
				JOptionPane.showMessageDialog(parent, msg, "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		};
		// Failures from invokeAndWait, such as an interrupt while waiting, are printed and not
		// passed to the caller.
		try {

			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Work is started before the dialog is shown because showing this modal dialog blocks the
	 * caller until the timer hides it.
	 */
	public void setVisible(boolean v)
	{
		if (v) { 
			start(); 
			super.setVisible(true); 
		} 
		else super.setVisible(false); 
	}

	public void start()
	{
		System.out.println("Starting task");
		// Minimum priority keeps the event thread, and so the progress display, responsive while
		// the worker runs.
		mThread.setPriority(Thread.MIN_PRIORITY);
		if (!mThread.isAlive())
			mThread.start();
		if (!mUpdateTimer.isRunning())
			mUpdateTimer.start();
	}

	public String getFinalMessage()
	{
		return mFinalMessage;
	}

	/**
	 * Sets a message to appear on exit of task
	 * @param finalMessage
	 */
	public void setFinalMessage(String finalMessage)
	{
		mFinalMessage = finalMessage;
	}

	/**
	 * The listener list is created on the first registration.
	 */
	public void addActionListener(ActionListener a)
	{
		if (mActionListeners == null)
			mActionListeners = new Vector<ActionListener>();
		mActionListeners.add(a);
	}

	public void removeActionListener(ActionListener a)
	{
		mActionListeners.remove(a);
	}

	/**
	 * Runs on the event thread, from the timer or the queued message runnable. Each listener gets
	 * an event with this dialog as source, id 0 and a null command.
	 */
	protected void fireActionPerformed()
	{
		if (mActionListeners == null)
			return;

		Iterator<ActionListener> iter = mActionListeners.iterator();
		while (iter.hasNext()) {
			ActionListener a = iter.next();
			a.actionPerformed(new ActionEvent(this, 0, null));
		}

	}
}
