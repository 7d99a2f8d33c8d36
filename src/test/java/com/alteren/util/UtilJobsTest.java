/*
 * Exercises the file helpers and the data reader in one test against a fresh temporary folder.
 * FileUtils names, copies and archives a file, then redirects System.out to a log, backs it up and
 * closes it. DelimitedDataReader pulls numeric series from in-memory text with and without a
 * pattern.
 */
package com.alteren.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 20: file helpers and the delimited data reader.
 */
public class UtilJobsTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void job20FileUtilsAndDelimitedDataReader() throws Exception {
		// The program folder is expected to be the compiled package folder, so the test must run
		// from the project root.
		assertEquals(new File("target/classes/com/alteren/util").getAbsoluteFile(), FileUtils.getProgramDir());
		File f = mTmp.newFile("log.txt");
		assertEquals("txt", FileUtils.getExtension(f));
		assertEquals("log", FileUtils.stripExt(f));
		Files.writeString(f.toPath(), "data");
		// "new folder" does not exist yet, so copyFile is expected to create missing parent
		// folders.
		File copy = new File(mTmp.getRoot(), "new folder/copy.txt");
		FileUtils.copyFile(f, copy);
		assertEquals("data", Files.readString(copy.toPath()));
		FileUtils.archive(f);
		assertFalse(f.exists());
		assertEquals("data", Files.readString(new File(mTmp.getRoot(), "log Archive 1.txt").toPath()));

		File out = new File(mTmp.getRoot(), "out.txt");
		// Kept so the test can check that close puts the original stream back.
		PrintStream sysout = System.out;
		FileUtils.Redirector rd = FileUtils.redirect(out, "test");
		try {
			System.out.println("to the log");
			assertEquals(0, rd.getDaysOld());
			// Backup is expected to move the text logged so far to out-bak.txt and start a new log
			// that again begins with "Log started ".
			rd.backup();
			System.out.println("after backup");
		} finally {
			rd.close();
		}
		assertSame(sysout, System.out);
		assertTrue(Files.readString(new File(mTmp.getRoot(), "out-bak.txt").toPath()).contains("to the log"));
		String log = Files.readString(out.toPath());
		assertTrue(log.startsWith("Log started ") && log.contains("after backup") && !log.contains("to the log"));

		DelimitedDataReader r = new DelimitedDataReader(new StringReader("1, 2 x 3\n4\n5 6 7\n"));
		// With no pattern, the comma and the word "x" are skipped, so "1, 2 x 3" gives three
		// values.
		assertArrayEquals(new double[] { 1, 2, 3 }, r.getNextSeries(), 0);
		// With a count, the series continues over line ends: 4 comes from one line and 5 from the
		// next.
		assertArrayEquals(new double[] { 4, 5 }, r.getNextSeries(2), 0);
		r = new DelimitedDataReader(new StringReader("PATIENT DATA\neXit diVE\n60 61 62 63\n"));
		assertArrayEquals(new double[] { 60 }, r.getNextSeries("/ sds"), 0);
		r = new DelimitedDataReader(new StringReader("AB 1 2\n"));
		// In "ldd" the label "AB" is stored in currentLabel and the two numbers are returned.
		assertArrayEquals(new double[] { 1, 2 }, r.getNextSeries("ldd"), 0);
		assertEquals("AB", r.currentLabel);
	}
}
