/*
 * Converts the first sheet of an .xls workbook into comma-separated text once, at construction,
 * with one newline-terminated line per row, and then serves that text as a character stream. The
 * overridden read, mark, reset, skip, ready and close methods pass through to an inner
 * StringReader holding that text, not to the empty string given to the superclass.
 */
package com.alteren.jxl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.CharBuffer;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/*
 * Bastard XLS Reader.  Makes a really crummy buffered
 * reader basically.
 * 
 * IMPLEMENT THE REST!
 */
public class XLSReader
	extends StringReader
{
	protected String mString = null;
	protected StringReader mReader = null;
	
	public void close()
	{
		mReader.close();
	}


	public void mark (int readAheadLimit)
		throws IOException
	{
		mReader.mark (readAheadLimit);
	}


	
	public int read ()
		throws IOException
	{
		return mReader.read();
	}


	public int read (char cbuf[], int off, int len)
		throws IOException
	{
		return mReader.read (cbuf, off, len);
	}


	
	public boolean ready ()
		throws IOException
	{
		return mReader.ready();
	}


	public void reset ()
		throws IOException
	{
		mReader.reset();
	}



	public long skip (long n)
		throws IOException
	{
		return mReader.skip (n);
	}


	
	public int read (char[] cbuf)
		throws IOException
	{
		return mReader.read (cbuf);
	}


	public int read (CharBuffer target)
		throws IOException
	{
		return mReader.read (target);
	}
	
	
	
	
	public XLSReader (File f)
		throws IOException, FileNotFoundException
	{
		// The superclass call must come before any other statement, so it gets an empty string;
		// the real text is only ready at the end of this constructor.
		super ("");
		FileInputStream s = new FileInputStream (f);
		HSSFWorkbook book = null;
		try
		{
			book = new HSSFWorkbook (s);
		}
		finally
		{
			s.close();
		}
		
		HSSFSheet sheet = book.getSheetAt(0);
		StringBuffer buf = new StringBuffer();
		
		// Row numbers start at zero and the bound is inclusive. An absent row still adds an empty
		// line, so line n of the text matches row n of the sheet.
		for (int i=0; i<=sheet.getLastRowNum(); i++)
		{
			HSSFRow row = sheet.getRow(i);
			if (row != null)
			{
				for (short j=0; j<=row.getLastCellNum(); j++)
				{
					HSSFCell cell = row.getCell (j);
					// A comma goes before every cell after the first, so a gap keeps its column: A
					// at 0 and C at 2, with nothing at 1, give A,,C.
					if (j>0)
						buf.append (",");
					if (cell != null)
					{
						switch (cell.getCellType())
						{
							case HSSFCell.CELL_TYPE_BLANK:
								buf.append (" "); break;
							case HSSFCell.CELL_TYPE_BOOLEAN:
								buf.append (cell.getBooleanCellValue() ? "True" : "False"); break;
							case HSSFCell.CELL_TYPE_FORMULA:
								buf.append (cell.getCellFormula()); break;
							case HSSFCell.CELL_TYPE_NUMERIC:
								// The value is appended as a double, so a cell holding 3 reads as
								// 3.0.
								buf.append (cell.getNumericCellValue()); break;
							case HSSFCell.CELL_TYPE_STRING:
								String str = cell.getStringCellValue();
								// Empty text prints as one space, like a blank cell. An absent
								// cell, by contrast, leaves nothing between its commas.
								if (str.length() == 0)
									str = " ";
								buf.append (str); 
								break;
							default:
								buf.append ("NA"); break;
						}
					}
				}
			}
			buf.append ("\n");
		}
		mReader = new StringReader (buf.toString());
		
	}
	
	
	
	
	/**
	 * Prints a fixed workbook one line at a time, since BufferedReader.readLine splits on the
	 * newline added after each row.
	 */
	public static void main (String[] args)	
		throws Exception
	{
		File f = new File ("c:/documents and settings/sample user/my documents/trackingtest/workingfolder/sample user (00000)-sum.xls");
		XLSReader r = new XLSReader (f);
		BufferedReader br = new BufferedReader (r);
		String s = br.readLine();
		while (s != null)
		{
			System.out.println (s);
			s = br.readLine();
		}
	}

}
