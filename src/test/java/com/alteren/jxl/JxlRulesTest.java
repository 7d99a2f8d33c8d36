/*
 * Pins down the rules XLSLogger uses to choose each cell's type, format and alignment, and how it
 * sizes columns and shares styles. It also checks how XLSReader renders missing rows, gaps,
 * booleans, formulas and empty text. Each check writes a workbook to a temporary file and reads it
 * back with Apache POI or with XLSReader.
 */
package com.alteren.jxl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How tokens become cells, and how cells read back as text.
 */
public class JxlRulesTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void numbersWinOverDatesPartialDatesStayTextAndLoneTextIsNotAligned() throws Exception {
		assertEquals("a;b;c", XLSLogger.replaceCommas("a,b,c", ';'));
		File f = new File(mTmp.getRoot(), "t.xls");
		XLSLogger l = new XLSLogger(f);
		// With mm registered, 12 could read as a date, but the assertions expect a plain number in
		// the General format.
		l.addDateFormat("mm");
		l.addDateFormat("mm:ss");
		// " 5 " with spaces around it still becomes the number 5, while 3:04x, which is only
		// partly a time, stays text.
		l.println("12,3:04x, 5 ");
		l.println("alone");
		l.println("Total,1");
		l.close();
		HSSFWorkbook b = new HSSFWorkbook(new FileInputStream(f));
		HSSFRow r = b.getSheetAt(0).getRow(0);
		assertEquals(HSSFCell.CELL_TYPE_NUMERIC, r.getCell((short) 0).getCellType());
		assertEquals("General", b.createDataFormat().getFormat(r.getCell((short) 0).getCellStyle().getDataFormat()));
		assertEquals("3:04x", r.getCell((short) 1).getStringCellValue());
		assertEquals(5, r.getCell((short) 2).getNumericCellValue(), 0);
		HSSFCell alone = b.getSheetAt(0).getRow(1).getCell((short) 0);
		// A row that is a single text cell is not right-aligned, unlike text that sits beside
		// other cells.
		assertNotEquals(HSSFCellStyle.ALIGN_RIGHT, alone.getCellStyle().getAlignment());
		// Widths are in POI units of 1/256 character: (5 + 3) × 256 = 2048, and five is the length
		// of both "alone" and "Total" in this column.
		assertEquals((5 + 3) * 256, b.getSheetAt(0).getColumnWidth((short) 0));
	}

	@Test
	public void decimalCellsShareOneStyleForEachFormat() throws Exception {
		File f = new File(mTmp.getRoot(), "d.xls");
		XLSLogger l = new XLSLogger(f);
		l.println("1.5,2.5");
		l.close();
		int styles = new HSSFWorkbook(new FileInputStream(f)).getNumCellStyles();
		// The second run reopens the file and adds to it, so its style count starts from the first
		// run's count.
		l = new XLSLogger(f);
		l.println("3.5,4.25");
		l.close();
		// 1.5, 2.5 and 3.5 share the one-decimal style, and only 4.25, with two places, needs a
		// new one, so the count grows by exactly one.
		assertEquals(styles + 1, new HSSFWorkbook(new FileInputStream(f)).getNumCellStyles());
	}

	@Test
	public void aRowContinuedAfterFlushHasNoGapColumn() throws Exception {
		File f = new File(mTmp.getRoot(), "c.xls");
		XLSLogger l = new XLSLogger(f);
		l.print("a,b");
		// A flush in mid-row must neither end the row nor leave an empty column before "c".
		l.flush();
		l.print("c");
		l.println();
		l.close();
		assertEquals("a,b,c", new java.io.BufferedReader(new XLSReader(f)).readLine());
	}

	@Test
	public void theReaderKeepsColumnPositionsAndGivesFormulasAndBooleansAsText() throws Exception {
		HSSFWorkbook b = new HSSFWorkbook();
		// Row 0 is left out and row 1 has no cell in column 1, so that both kinds of gap are
		// checked.
		HSSFRow r = b.createSheet().createRow(1);
		r.createCell((short) 0).setCellValue("a");
		r.createCell((short) 2).setCellValue(true);
		r.createCell((short) 3).setCellFormula("1+2");
		r.createCell((short) 4).setCellValue("");
		File f = new File(mTmp.getRoot(), "r.xls");
		FileOutputStream o = new FileOutputStream(f);
		b.write(o);
		o.close();
		java.io.BufferedReader in = new java.io.BufferedReader(new XLSReader(f));
		// A missing row reads as an empty line, and a missing cell as nothing between two commas,
		// so column positions hold.
		assertEquals("", in.readLine());
		// True comes from the boolean cell, 1+2 is the formula text rather than its result, and
		// the empty string cell reads as one space.
		assertEquals("a,,True,1+2, ", in.readLine());
		assertNull(in.readLine());
	}
}
