/*
 * Covers the edge cases of FileUtils and DelimitedDataReader. These include names without an
 * extension or with several dots, filename cleaning, archive numbering and its failure, and
 * searches through subfolders. FileUtils is also loaded from a folder with a non-ASCII name,
 * started as a log twice under a non-UTC zone, and run with Windows reported as the system. For
 * the reader, the tests cover blank lines, titles and format errors.
 */
package com.alteren.util;

import static org.junit.Assert.*;

import com.alteren.Ui;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File name rules, archive numbering, searches and the reader's patterns and errors.
 */
public class UtilRulesTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void namesArchivesAndSearches() throws Exception {
		assertEquals("", FileUtils.getExtension(new File("README")));
		assertEquals("README", FileUtils.stripExt(new File("README")));
		// stripExt cuts at the first dot, so "a.b.txt" gives "a".
		assertEquals("a", FileUtils.stripExt(new File("a.b.txt")));
		new FileUtils();
		// Slash, colon and question mark are dropped, while the space and the dot stay.
		assertEquals("ab c.txt", FileUtils.validateFilename("a/b: c?.txt"));

		File log = mTmp.newFile("log.txt");
		FileUtils.archive(log);
		assertTrue(log.createNewFile());
		// The first archive took "Archive 1", so the recreated log goes to "Archive 2".
		FileUtils.archive(log);
		assertTrue(new File(mTmp.getRoot(), "log Archive 2.txt").exists());
		// The log was not recreated after the second archive, so archiving it again must throw.
		try {
			FileUtils.archive(log);
			fail();
		} catch (IOException e) {
		}

		File deep = new File(mTmp.newFolder("a", "b"), "story.txt");
		assertTrue(deep.createNewFile());
		assertEquals(deep, FileUtils.lookForFile(new File(mTmp.getRoot(), "story.txt")));
		assertNull(FileUtils.lookForFile(new File(mTmp.getRoot(), "none.txt")));
		// Three files: the two archives and a/b/story.txt, with the folders a and b not counted.
		assertEquals(3, FileUtils.listFilesRecursively(mTmp.getRoot(), null).size());
	}

	@Test
	public void aFreshlyLoadedFileUtilsFiltersNamesAndDecodesANonAsciiProgramFolder() throws Exception {
		// The "ø" makes toASCIIString percent-encode the path, so getProgramDir must decode its
		// location to equal pkg.
		File dir = mTmp.newFolder("Pr\u00f8ve");
		File pkg = new File(dir, "com/alteren/util");
		assertTrue(pkg.mkdirs());
		for (File c : new File("target/classes/com/alteren/util").listFiles((d, n) -> n.startsWith("FileUtils")))
			Files.copy(c.toPath(), new File(pkg, c.getName()).toPath());
		URLClassLoader loader = new URLClassLoader(new URL[] { new URL(dir.toURI().toASCIIString()) },
				ClassLoader.getPlatformClassLoader());
		Class<?> fresh = loader.loadClass(FileUtils.class.getName());
		assertEquals("ab", fresh.getMethod("validateFilename", String.class).invoke(null, "a/b:"));
		assertEquals(pkg, fresh.getMethod("getProgramDir").invoke(null));
		loader.close();
	}

	@Test
	public void aLogStartedInAEuropeanTimeZoneKeepsItsDate() throws Exception {
		File out = new File(mTmp.getRoot(), "out.txt");
		// Restored with null in the finally block, which resets the default to the system zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
		try {
			FileUtils.redirect(out, "test").close();
			FileUtils.redirect(out, "test").close();
		} finally {
			TimeZone.setDefault(null);
		}
		// Both logs start on the same day, so the second start must not make a backup.
		assertFalse(new File(mTmp.getRoot(), "out-bak.txt").exists());
	}

	@Test
	public void currentWindowsVersionsUseTheWindowsShell() throws Exception {
		String os = Ui.osName("Windows 10");
		try {
			Ui.Answer a = Ui.answer("Error", "OK");
			FileUtils.openExternalFile(mTmp.newFile("a.txt"));
			// Opening a file is expected to fail into an Error dialog whose text names the quoted
			// "cmd.exe" command.
			assertTrue(a.await().contains("\"cmd.exe\""));
			try {
				FileUtils.getEnvVars();
				fail();
			} catch (IOException e) {
				assertTrue(e.getMessage().contains("\"cmd.exe\""));
			}
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	public void readerSeriesEndAtBlankLinesAndBadDataIsAnError() throws Exception {
		DelimitedDataReader r = new DelimitedDataReader(new StringReader("1 2\n\n3\n"));
		// The first series holds 2 values, and the blank line then ends the series, so the next
		// call returns null.
		assertEquals(2, r.nextSeries());
		assertNull(r.getNextSeries());
		assertArrayEquals(new double[] { 3 }, r.getNextSeries(), 0);
		assertNull(r.getNextSeries());
		assertTrue(r.isEOF());

		r = new DelimitedDataReader(new StringReader("Time Level\n1 x\n"));
		assertArrayEquals(new String[] { "Time", "Level" }, r.readTitles());
		try {
			// "dd" needs two numbers and "x" is not one, so unlike the pattern-free case this is
			// an error.
			r.getNextSeries("dd");
			fail();
		} catch (IOException e) {
			assertEquals("Invalid data format", e.getMessage());
		}
		r = new DelimitedDataReader(new StringReader("1\n\n2 3\n"));
		// Upper-case "DD" reads across the blank line, taking 1 and then 2 and leaving 3 for the
		// next call.
		assertArrayEquals(new double[] { 1, 2 }, r.getNextSeries("DD"), 0);
		assertArrayEquals(new double[] { 3 }, r.getNextSeries("DD"), 0);
	}
}
