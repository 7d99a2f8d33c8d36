/*
 * Exercises the guiutil package in one test. An input pane is filled through its modal dialog and
 * its values are saved and reloaded. A main frame round-trips its component's settings and builds
 * its menus, an action set keeps a menu item and a button in step, and a task runs a worker behind
 * a progress dialog. Each modal dialog is answered from a Ui.Answer thread that waits for the
 * window by title, while the test thread blocks in setVisible.
 */
package com.alteren.guiutil;

import static org.junit.Assert.*;

import com.alteren.Ui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Job 21: the input dialog, the main frame with its settings and menus, action sets and tasks.
 */
public class GuiutilJobsTest {

	/**
	 * Bounds the whole test, so a dialog that nobody answers fails it instead of hanging the run.
	 */
	@Rule
	public Timeout mTimeout = Timeout.seconds(60);

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Disposes every window left open, so this test's dialogs cannot be found by title in a later
	 * test.
	 */
	@After
	public void close() {
		Ui.closeWindows();
	}

	/** A main component as a program using JMainFrame hands it in. */
	public static class Comp implements JMainFrame.MainComponent {
		/**
		 * This is what writeSettings saves and readSettings restores; the test changes it between
		 * save and load so that the value seen afterwards must come from the file.
		 */
		Integer mValue = 5;
		/**
		 * Holds the version string the frame hands to readSettings; it stays null until settings
		 * are read, and an unversioned settings file also leaves it null.
		 */
		String mReadVersion = null;

		public void readSettings(ObjectInputStream s, String jfmVersion) throws IOException, ClassNotFoundException {
			mReadVersion = jfmVersion;
			mValue = (Integer) s.readObject();
		}

		public void writeSettings(ObjectOutputStream s) throws IOException {
			s.writeObject(mValue);
		}

		public boolean terminate() {
			return true;
		}

		public String getVersion() {
			return "1.0";
		}

		public JMenuBar getMenus(JMenuBar mb) {
			mb.add(new JMenu("Tools"));
			return mb;
		}
	}

	@Test
	public void job21InputPaneMainFrameActionSetAndTask() throws Exception {
		JInputPane p = new JInputPane();
		p.addItem("Name", "x");
		p.addInt("Count", 3);
		p.addBoolean("Flag", false);
		boolean[] onOK = new boolean[1];
		// The last argument runs when the dialog closes with OK; the flag lets the test check that
		// it was called.
		JDialog d = p.getDialog(null, "Input", 0, () -> onOK[0] = true);
		Ui.Answer a = Ui.onDialog("Input", w -> {
			// The field edits run on the event thread because the dialog is live; Ui.click then
			// queues the OK press with invokeLater.
			Ui.edt(() -> {
				((JTextField) p.getItem("Name").getComponent()).setText("Ann");
				((JTextField) p.getItem("Count").getComponent()).setText("7");
				((JCheckBox) p.getItem("Flag").getComponent()).setSelected(true);
			});
			Ui.click(w, "OK");
		});
		// setVisible on a modal dialog blocks until it closes, so it runs through invokeAndWait
		// while the Answer thread fills in the fields and dismisses the dialog.
		Ui.edt(() -> d.setVisible(true));
		a.await();
		assertTrue(p.isOK() && onOK[0]);
		assertEquals("Ann", p.stringValue("Name"));
		assertEquals(7, p.intValue("Count"));
		assertTrue(p.booleanValue("Flag"));
		File data = mTmp.newFile("input.dat");
		p.writeData(data);
		// A second pane with the same item names but different defaults shows that readData
		// replaces the values by name.
		JInputPane q = new JInputPane();
		q.addItem("Name", "");
		q.addInt("Count", 0);
		q.addBoolean("Flag", false);
		q.readData(data);
		assertEquals(7, q.intValue("Count"));
		assertEquals("Ann", q.stringValue("Name"));

		JMainFrame f = new JMainFrame("Main");
		Comp c = new Comp();
		f.addMainComponent(c);
		// The frame takes its name from the component's unqualified class name, with the
		// nested-class dollar sign; the same name labels the About and Help items below.
		assertEquals("GuiutilJobsTest$Comp", f.getName());
		File settings = mTmp.newFile("main.def");
		c.mValue = 9;
		f.saveSettings(settings);
		// Zeroed after the save, so the 9 seen after loadSettings can only have come from the
		// file.
		c.mValue = 0;
		f.loadSettings(settings);
		assertEquals(Integer.valueOf(9), c.mValue);
		assertEquals("1.0", c.mReadVersion);
		f.createMenus();
		JMenuBar mb = f.getJMenuBar();
		// The component's own menus come first, then File with mnemonic F holding Exit, then the
		// menu holding About and Help.
		assertEquals("Tools", mb.getMenu(0).getText());
		assertEquals("File", mb.getMenu(1).getText());
		assertEquals('F', mb.getMenu(1).getMnemonic());
		assertEquals("Exit", mb.getMenu(1).getItem(0).getText());
		assertEquals("About GuiutilJobsTest$Comp", mb.getMenu(2).getItem(0).getText());
		assertEquals("GuiutilJobsTest$Comp Help...", mb.getMenu(2).getItem(1).getText());
		String[] about = new String[1];
		a = Ui.onDialog("About GuiutilJobsTest$Comp", w -> {
			about[0] = Ui.labels(w).toString();
			Ui.click(w, "OK");
		});
		Ui.edt(() -> mb.getMenu(2).getItem(0).doClick());
		a.await();
		// The About dialog lists the component's getVersion result among its labels.
		assertTrue(about[0], about[0].contains("Version: 1.0"));

		ActionSet as = new ActionSet();
		ActionSet.Action open = new ActionSet.Action("&Open") {
			public void actionPerformed(ActionEvent e) {
			}
		};
		// Registering the Edit context is what puts the action into the menu built for "&Edit".
		open.addContext("Edit");
		as.add(open);
		JMenuBar bar = as.buildMenuBar("&Edit");
		JButton b = as.createButton(open);
		as.setEnabled(open, false);
		// The ampersand in "&Open" is stripped from the text and marks O as the mnemonic.
		assertEquals("Open", bar.getMenu(0).getItem(0).getText());
		assertEquals('O', bar.getMenu(0).getItem(0).getMnemonic());
		// A single setEnabled call disables both the menu item and the button made from the same
		// action.
		assertFalse(bar.getMenu(0).getItem(0).isEnabled() || b.isEnabled());

		String[] messages = new String[1];
		boolean[] fired = new boolean[1];
		JTask task = new JTask(null, new JTask.Worker(false) {
			public void run() {
				putMessage("half way");
				setPercentComplete(50);
				sleep(600);
				messages[0] = "done";
			}
		}, "Working");
		task.addActionListener(e -> fired[0] = true);
		// setVisible returns only once the worker has finished, so messages[0] is already "done";
		// the action listener can fire later, hence the wait.
		task.setVisible(true);
		assertEquals("done", messages[0]);
		Ui.until("task listener", () -> fired[0]);
		// The status label keeps the last message the worker put, even after the worker ends.
		assertEquals("half way", task.jStatus.getText());
	}
}
