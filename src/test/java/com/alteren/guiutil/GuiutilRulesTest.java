/*
 * Checks the guiutil rules that the job test leaves out. These cover how the input pane rejects
 * bad text and mismatched data files, how the main frame reads unversioned settings files and
 * reports errors, how an action set orders and updates its components, and how a task is
 * cancelled. The dialog cases answer from a Ui.Answer thread while the test thread blocks in
 * setVisible or in the call that opens the dialog.
 */
package com.alteren.guiutil;

import static org.junit.Assert.*;

import com.alteren.Ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Validation, data files, settings formats, menu building and task cancelling.
 */
public class GuiutilRulesTest {

	@Rule
	public Timeout mTimeout = Timeout.seconds(60);

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@After
	public void close() {
		Ui.closeWindows();
	}

	@Test
	public void invalidInputAsksAndCancelKeepsTheOldValue() throws Exception {
		JInputPane p = new JInputPane();
		p.addInt("Count", 3);
		JDialog d = p.getDialog(null, "Numbers");
		String[] asked = new String[1];
		Ui.Answer a = Ui.onDialog("Numbers", w -> {
			// "1.5" is not a whole number, so pressing OK must raise the Invalid Input dialog
			// instead of closing the pane.
			Ui.edt(() -> ((JTextField) p.getItem("Count").getComponent()).setText("1.5"));
			// Answering No leaves the input dialog open, which is why Cancel can still be clicked
			// on it afterwards.
			asked[0] = Ui.clickAnswered(w, "OK", "Invalid Input", "No");
			Ui.click(w, "Cancel");
		});
		Ui.edt(() -> d.setVisible(true));
		a.await();
		assertTrue(asked[0].startsWith("Invalid input for Count\nMust be a number"));
		assertFalse(p.isOK());
		// Cancel keeps the old 3 rather than the rejected text, and an item name the pane does not
		// have reads as 0.
		assertEquals(3, p.intValue("Count"));
		assertEquals(0, p.intValue("Missing"));
		try {
			// The Count item holds an Integer, so a Long is refused with a ClassCastException
			// rather than converted.
			p.setData("Count", Long.valueOf(4));
			fail();
		} catch (ClassCastException e) {
		}
	}

	@Test
	public void dataFilesMustMatchTheItemsAndHoldOnlyTheirValueTypes() throws Exception {
		JInputPane p = new JInputPane();
		p.addItem(new JInputPane.ColorItem("Colour", Color.RED, 5));
		File ok = mTmp.newFile("ok.dat");
		p.writeData(ok);
		p.readData(ok);
		assertEquals(Color.RED, p.objValue("Colour"));

		File odd = mTmp.newFile("odd.dat");
		// Hand-writes a file laid out the way the pane reads it back, an item name followed by its
		// value object, but with a list where the Colour value belongs.
		ObjectOutputStream s = new ObjectOutputStream(new FileOutputStream(odd));
		s.writeObject("Colour");
		s.writeObject(new java.util.ArrayList<String>());
		s.close();
		try {
			// readData refuses a value whose class does not match the item, with an
			// InvalidClassException.
			p.readData(odd);
			fail();
		} catch (InvalidClassException e) {
		}
		JInputPane q = new JInputPane();
		q.addItem("Other", "");
		try {
			// A file written for a pane with different items is rejected with the fixed message
			// checked below.
			q.readData(ok);
			fail();
		} catch (IOException e) {
			assertEquals("Invalid File Format (JInputPane)", e.getMessage());
		}
	}

	@Test
	public void aFileItemSetToNoFileGivesNoFileOnOK() throws Exception {
		JInputPane p = new JInputPane();
		p.addItem(new JInputPane.FileItem("File", mTmp.newFile("a.txt"), 10));
		// After setting the file item to null, updateItems must leave fileValue null rather than
		// the earlier a.txt.
		p.setData("File", null);
		p.updateItems();
		assertNull(p.fileValue("File"));
	}

	@Test
	public void currentWindowsVersionsHandFilesToTheWindowsShell() throws Exception {
		// os.name is a JVM-wide property, so the finally block puts the real value back for later
		// tests.
		String os = Ui.osName("Windows 10");
		try {
			Ui.Answer a = Ui.answer("Error", "OK");
			new JMainFrame("Main").openExternalFile(mTmp.newFile("a.txt"));
			// The file is handed to the shell through cmd.exe; where that program cannot run, the
			// Error dialog's message quotes its name.
			assertTrue(a.await().contains("\"cmd.exe\""));
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	public void unversionedSettingsFilesAreReadTheOlderWay() throws Exception {
		JMainFrame f = new JMainFrame("Main");
		GuiutilJobsTest.Comp c = new GuiutilJobsTest.Comp();
		f.addMainComponent(c);
		File old = mTmp.newFile("old.def");
		// Writes the older settings layout: the frame bounds and then the component's object, with
		// no version string between them.
		ObjectOutputStream s = new ObjectOutputStream(new FileOutputStream(old));
		s.writeObject(new java.awt.Rectangle(1, 2, 300, 200));
		s.writeObject(Integer.valueOf(42));
		s.close();
		f.loadSettings(old);
		assertEquals(Integer.valueOf(42), c.mValue);
		// With no version in the file, readSettings is handed null.
		assertNull(c.mReadVersion);
		// restore applies the bounds read from the file, Rectangle(1, 2, 300, 200).
		f.restore();
		assertEquals(new java.awt.Rectangle(1, 2, 300, 200), f.getBounds());
		assertEquals("GuiutilRulesTest", JMainFrame.getUnqualifiedClassName(this));
	}

	@Test
	public void anErrorReportedOnTheEventThreadShowsItsDialogAndOneFromAWorkerWaitsForIt() throws Exception {
		// A second frame keeps exit() from ending the JVM.
		new JMainFrame("Other");
		// The folder "missing" is never created, so saving settings there throws a
		// FileNotFoundException.
		File unwritable = new File(mTmp.getRoot(), "missing/Main.def");
		JMainFrame f = new JMainFrame("Main") {
			public File getSettingsFile() {
				return unwritable;
			}
		};
		f.addMainComponent(new GuiutilJobsTest.Comp());
		f.createMenus();
		Ui.edt(() -> f.setVisible(true));
		Ui.Answer a = Ui.answer("Error", "OK");
		// Menu 1, item 0 is File > Exit, which saves settings; the save error is shown in a dialog
		// and the frame is still disposed.
		Ui.edt(() -> f.getJMenuBar().getMenu(1).getItem(0).doClick());
		assertTrue(a.await().startsWith("Error saving settings\n\nFileNotFoundException"));
		assertFalse(f.isDisplayable());

		Ui.Answer b = Ui.answer("Error", "OK");
		// Called from the test thread, errorMessage returns only after its dialog is answered, so
		// mMessage is already set when it is checked before await.
		JTask.errorMessage(null, "from a worker");
		assertEquals("from a worker", b.mMessage);
		b.await();
	}

	/**
	 * Builds an action that does nothing, for checks that need only its name.
	 */
	static ActionSet.Action action(String name) {
		return new ActionSet.Action(name) {
			public void actionPerformed(ActionEvent e) {
			}
		};
	}

	@Test
	public void menusOrderGroupAndToggleActionsAndTextReachTheirComponents() {
		ActionSet as = new ActionSet();
		ActionSet.Action b = action("Beta");
		b.addContext("View");
		as.add(b);
		ActionSet.Action a = action("Alpha");
		// A menu context made with these flags turns Alpha into a check box item.
		as.add(a, as.createMenuContext("View", false, true));
		ActionSet.Action c = action("Gamma");
		// Passing true with the context puts a separator before Gamma.
		c.addContext("View", true);
		as.add(c);
		JMenu m = as.buildMenu("View");
		assertEquals("Beta", m.getItem(0).getText());
		// getMenuComponent is used here because JMenu.getItem returns null for a separator.
		assertTrue(m.getMenuComponent(1) instanceof JSeparator);
		assertEquals("Gamma", m.getItem(2).getText());
		assertTrue(m.getItem(3) instanceof JCheckBoxMenuItem);

		JButton but = as.createButton(b);
		as.setText(b, "Beta 2");
		assertEquals("Beta 2", but.getText());
		assertEquals("Beta 2", m.getItem(0).getText());
		as.setSelected(a, true);
		// setSelected on the action reaches the check box item built from it.
		assertTrue(((JCheckBoxMenuItem) m.getItem(3)).isSelected());
		as.setText(a, "Alpha 2");
		// setText on the toggle action leaves its check box item's text as it was.
		assertEquals("Alpha", m.getItem(3).getText());
		assertTrue(as.renameAction("Gamma", "Delta"));
		assertNotNull(as.getAction("Delta"));
		// An action never added to the set has no components, so its iterator is null.
		assertNull(as.getComponentIterator(action("None")));
		// With no argument, the bar gets a menu for each context in use, here only View.
		JMenuBar bar = as.buildMenuBar();
		assertEquals("View", bar.getMenu(0).getText());
	}

	@Test
	public void aCancelledTaskStopsItsWorker() throws Exception {
		boolean[] cancelled = new boolean[1];
		// Built with true, the task offers the Cancel button answered below; the worker polls
		// isCancelled every 10 ms and stops once Cancel sets it.
		JTask task = new JTask(null, new JTask.Worker(true) {
			public void run() {
				while (!isCancelled())
					sleep(10);
				cancelled[0] = true;
			}
		}, "Waiting");
		// Set up before setVisible, because setVisible blocks until the task ends.
		Ui.Answer a = Ui.answer("Executing Task", "Cancel");
		task.setVisible(true);
		a.await();
		assertTrue(cancelled[0]);
	}
}
