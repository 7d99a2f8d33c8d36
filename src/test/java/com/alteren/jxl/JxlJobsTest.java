/*
 * Runs the jxl package's three writers against real files. XLSLogger turns each comma-separated
 * line into one spreadsheet row and appends when the file is reopened, XLSWriter does the same
 * through a PrintWriter, and PrintLogger appends plain text. Apache POI reads the workbook back to
 * check cell types and formats, and XLSReader turns the rows back into comma lines.
 */
package com.alteren.jxl;

import static org.junit.Assert.*;

import com.alteren.Ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 18: comma lines into XLS rows and back, and plain text logs.
 */
public class JxlJobsTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void job18LoggersTurnCommaLinesIntoCellsAndTheReaderGivesThemBack() throws Exception {
		File f = new File(mTmp.getRoot(), "log.xls");
		XLSLogger l = new XLSLogger(f);
		// Registers mm:ss so that a token such as 3:04 is stored as a time rather than as text.
		l.addDateFormat("mm:ss");
		l.println("Name,2.50,3:04,7");
		l.println("Total");
		l.close();
		// Reopening the same file adds rows instead of starting a new workbook, as the third line
		// read back shows.
		l = new XLSLogger(f);
		// print without a line end keeps the row open, so "more," and "1" become one row of two
		// cells.
		l.print("more,");
		l.println("1");
		l.close();

		HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(f));
		HSSFDataFormat formats = book.createDataFormat();
		HSSFRow row = book.getSheetAt(0).getRow(0);
		assertEquals(HSSFCell.CELL_TYPE_STRING, row.getCell((short) 0).getCellType());
		// Text in a row that also holds other cells is right-aligned.
		assertEquals(HSSFCellStyle.ALIGN_RIGHT, row.getCell((short) 0).getCellStyle().getAlignment());
		assertEquals(2.5, row.getCell((short) 1).getNumericCellValue(), 0);
		// The number format follows the digits as written, so 2.50 keeps two decimal places as
		// 0.00.
		assertEquals("0.00", formats.getFormat(row.getCell((short) 1).getCellStyle().getDataFormat()));
		assertTrue(HSSFDateUtil.isCellDateFormatted(row.getCell((short) 2)));
		assertEquals("mm:ss", formats.getFormat(row.getCell((short) 2).getCellStyle().getDataFormat()));
		// 3:04 read as mm:ss is 3 × 60 + 4 = 184 seconds, stored in the fractional part of the
		// cell value as 184 / 86400 of a day.
		assertEquals(184.0 / 86400, row.getCell((short) 2).getNumericCellValue() % 1, 1e-9);
		assertEquals("General", formats.getFormat(row.getCell((short) 3).getCellStyle().getDataFormat()));

		List<String> lines = Ui.lines(f);
		// The reader gives every number as a double, so 7 comes back as 7.0 and 2.50 as 2.5.
		assertTrue(lines.get(0).matches("Name,2\\.5,25569\\.0021[0-9]*,7\\.0"));
		assertEquals("Total", lines.get(1));
		assertEquals("more,1.0", lines.get(2));

		File w = new File(mTmp.getRoot(), "out.xls");
		PrintWriter pw = new PrintWriter(new XLSWriter(w));
		pw.println("a,1");
		pw.flush();
		// The empty middle token becomes an empty text cell, which reads back as a single space.
		pw.println("b,,2");
		pw.close();
		assertEquals(List.of("a,1.0", "b, ,2.0"), Ui.lines(w));

		File t = new File(mTmp.getRoot(), "log.csv");
		PrintLogger p = new PrintLogger(t);
		p.println("x,1");
		p.close();
		p = new PrintLogger(t);
		p.println("y,2");
		p.close();
		assertEquals(List.of("x,1", "y,2"), Files.readAllLines(t.toPath()));
	}
}
