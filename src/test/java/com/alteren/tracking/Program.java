package com.alteren.tracking;

import com.alteren.Ui;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

/**
 * The tracking program with its folder pointed at a fresh copy of the shipped files, and the
 * clinician's clicks and dialogs as tests make them.
 */
public class Program extends TrackingTest {

	static File sDir = null;

	public File getProgramDir() {
		return sDir;
	}

	/** The program's windows created, the main window shown and a working folder set. */
	static Program open() throws Exception {
		sDir = Ui.programDir();
		Program t = new Program();
		Ui.edt(() -> {
			try {
				t.createWindows();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			t.getMainWindow().setBounds(0, 0, 1000, 700);
			t.getMainWindow().setVisible(true);
			File wf = new File(sDir, "WorkingFolder");
			wf.mkdir();
			t.setWorkingDir(wf);
		});
		return t;
	}

	/** Starts the program as its main does, then gives the console back from ttelog.txt. */
	static TrackingTest start() throws Exception {
		java.io.PrintStream out = System.out, err = System.err;
		try {
			return TrackingTest.doMain(Program.class);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}

	File workFile(String name) {
		return new File(getWorkingDir(), name);
	}

	/** File > New Test > New Client... filled in and accepted. */
	void newClient(String first, String last, Consumer<KTHParamPane> more) throws Exception {
		Ui.Answer a = Ui.onDialog("Session Parameters", w -> {
			KTHParamPane pp = Ui.find(w, KTHParamPane.class);
			Ui.edt(() -> {
				((JTextField) pp.getJNamePanel().getComponent(0)).setText(first);
				((JTextField) pp.getJNamePanel().getComponent(1)).setText(last);
				pp.getJClinician().setText("Dr Who");
				if (more != null)
					more.accept(pp);
			});
			Ui.click(w, "OK");
		});
		menu("New Client...");
		a.await();
	}

	void newClient(String first, String last) throws Exception {
		newClient(first, last, null);
	}

	/** File > Working Folder... with the given folder chosen. */
	void workingFolder(File f) throws Exception {
		Ui.Answer a = Ui.onDialog("Select Working Folder", w -> {
			JFileChooser fc = Ui.find(w, JFileChooser.class);
			Ui.edt(() -> {
				fc.setSelectedFile(f);
				fc.approveSelection();
			});
		});
		menu("Working Folder...");
		a.await();
	}

	/** Chooses a menu item of the main window. */
	void menu(String text) {
		Ui.edt(() -> item(text).doClick());
	}

	JMenuItem item(String text) {
		for (int i = 0; i < getMainWindow().getJMenuBar().getMenuCount(); i++) {
			JMenuItem item = find(getMainWindow().getJMenuBar().getMenu(i), text);
			if (item != null)
				return item;
		}
		throw new AssertionError("no menu item " + text);
	}

	private JMenuItem find(JMenu m, String text) {
		for (int i = 0; i < m.getItemCount(); i++) {
			JMenuItem item = m.getItem(i);
			if (item instanceof JMenu && find((JMenu) item, text) != null)
				return find((JMenu) item, text);
			if (item != null && text.equals(item.getText()))
				return item;
		}
		return null;
	}

	/** A mouse click on the given word of the current line (word -1: the line's start). */
	void click(int button, int word) {
		Ui.sleep(20);
		Ui.edt(() -> {
			TrackingTextPane p = mTextPane;
			TrackingLine l = p.getCurrentLine();
			int pos = (word < 0 || l == null) ? 0 : l.wordStart(word);
			try {
				Rectangle r = p.mContentPane.modelToView(p.fromCPos(p.new CPos(p.mCurrentLine, pos)));
				p.doWordClick(new MouseEvent(p.mContentPane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
						r.x + 3, r.y + 2, 1, false, button));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Play, then for each line the left clicks on the listed words and a right click; Stop ends
	 * the test.
	 */
	void session(int[]... lines) {
		Ui.edt(() -> doPlayBut());
		for (int[] line : lines) {
			for (int w : line)
				click(MouseEvent.BUTTON1, w);
			click(MouseEvent.BUTTON3, -1);
		}
		Ui.edt(() -> doStopBut());
		awaitEnd();
	}

	/** Waits until the test timer has ended the test and its listeners have run. */
	void awaitEnd() {
		Ui.until("end of test", () -> mTextPane.isEnded());
		Ui.edt(() -> {
		});
	}
}
