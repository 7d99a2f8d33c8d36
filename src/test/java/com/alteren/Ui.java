package com.alteren;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helpers: waiting for windows, answering modal dialogs from another thread, and a copy of
 * the files the program ships beside its jar.
 */
public final class Ui {

	/** A thread that waits for a dialog and handles it; await() fails if it never came. */
	public static class Answer extends Thread {
		final String mTitle;
		final Consumer<Window> mWhat;
		volatile boolean mDone = false;
		public volatile String mMessage = null;

		Answer(String title, Consumer<Window> what) {
			mTitle = title;
			mWhat = what;
			setDaemon(true);
			start();
		}

		public void run() {
			Window w = window(mTitle);
			if (w == null)
				return;
			JOptionPane op = find(w, JOptionPane.class);
			if (op != null)
				mMessage = String.valueOf(op.getMessage());
			mWhat.accept(w);
			mDone = true;
		}

		public String await() throws InterruptedException {
			join(20000);
			if (!mDone)
				fail("no dialog '" + mTitle + "'");
			return mMessage;
		}
	}

	public static void edt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to 15 s for a showing window whose title starts with title. */
	public static Window window(String title) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
				if (w.isShowing() && t != null && t.startsWith(title))
					return w;
			}
			sleep(50);
		}
		return null;
	}

	public static Answer onDialog(String title, Consumer<Window> what) {
		return new Answer(title, what);
	}

	/** Clicks the button labelled button in the dialog titled title, once it shows. */
	public static Answer answer(String title, String button) {
		return onDialog(title, w -> click(w, button));
	}

	/**
	 * From a dialog handler: clicks text in c, answers the dialog titled title that it opens with
	 * button, and gives that dialog's message.
	 */
	public static String clickAnswered(Container c, String text, String title, String button) {
		Answer a = answer(title, button);
		click(c, text);
		try {
			return a.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void click(Container c, String text) {
		AbstractButton b = button(c, text);
		if (b == null)
			throw new AssertionError("no button " + text);
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	public static AbstractButton button(Container c, String text) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))
				return (AbstractButton) comp;
			if (comp instanceof Container) {
				AbstractButton b = button((Container) comp, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	public static <T> T find(Container c, Class<T> type) {
		for (Component comp : c.getComponents()) {
			if (type.isInstance(comp))
				return type.cast(comp);
			if (comp instanceof Container) {
				T t = find((Container) comp, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** The texts of all labels in c. */
	public static java.util.List<String> labels(Container c) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (Component comp : c.getComponents()) {
			if (comp instanceof javax.swing.JLabel)
				out.add(((javax.swing.JLabel) comp).getText());
			if (comp instanceof Container)
				out.addAll(labels((Container) comp));
		}
		return out;
	}

	/** Waits up to 15 s for cond, read on the event thread as Swing state must be. */
	public static void until(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		boolean[] met = new boolean[1];
		while (true) {
			edt(() -> met[0] = cond.getAsBoolean());
			if (met[0])
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(50);
		}
	}

	/**
	 * Sets os.name and gives the old one back. The JDK's process support reads the name once, so
	 * it is set up with the real one first.
	 */
	public static String osName(String name) throws ClassNotFoundException {
		Class.forName("java.lang.ProcessImpl");
		String old = System.getProperty("os.name");
		System.setProperty("os.name", name);
		return old;
	}

	/** Whether this process holds f open (read from /proc/self/fd). */
	public static boolean isOpen(File f) throws IOException {
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(f.toPath().toAbsolutePath());
				} catch (IOException e) {
					return false;
				}
			});
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A new program folder holding a copy of the files shipped in src/main/dist. */
	public static File programDir() throws IOException {
		Path dir = Files.createTempDirectory("tracking");
		Path dist = Path.of("src/main/dist");
		try (Stream<Path> files = Files.walk(dist)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(dist))
					Files.copy(p, dir.resolve(dist.relativize(p).toString()));
		}
		return dir.toFile();
	}

	/** The lines of a log or summary: an xls file through the project's XLSReader. */
	public static java.util.List<String> lines(File f) throws IOException {
		java.io.BufferedReader r = new java.io.BufferedReader(f.getName().endsWith(".xls")
				? new com.alteren.jxl.XLSReader(f) : new java.io.FileReader(f));
		java.util.List<String> out = r.lines().collect(java.util.stream.Collectors.toList());
		r.close();
		return out;
	}

	/** The first of rows that starts with start. */
	public static String row(java.util.List<String> rows, String start) {
		for (String s : rows)
			if (s.startsWith(start))
				return s;
		fail("no row " + start + " in " + rows);
		return null;
	}

	public static void closeWindows() {
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}
}
