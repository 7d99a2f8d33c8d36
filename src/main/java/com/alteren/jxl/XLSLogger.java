package com.alteren.jxl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Writes comma-separated lines into the first sheet of an in-memory XLS workbook; the file on disk
 * changes only on flush or close.
 */
public class XLSLogger
	implements Logger
{
	protected File mFile = null;
	protected HSSFWorkbook mBook = null;
	protected HSSFSheet mSheet = null;
	protected String mLine = null;
	protected HashMap<String, HSSFCellStyle> mDateFormatList = new HashMap<String, HSSFCellStyle>();
	protected HSSFCellStyle mRightAlignStyle = null;
	
	/**
	 * Returns a copy with every comma replaced, e.g. ("a,b", ';') gives "a;b".
	 */
	public static String replaceCommas (String in, char with)
	{
		String out = "";
		for (int i=0; i<in.length(); i++)
		{
			char c = in.charAt(i);
			out += c==',' ? with : c;
		}
		return out;
	}
	
	
	/**
	 * The Java date pattern is used unchanged as the workbook format string.
	 */
	protected String toXLSDataFormat (String javaDateFormat)
	{
		return new String (javaDateFormat);
	}
	
	
	/**
	 * Registers a SimpleDateFormat pattern; tokens that parse fully with it become date cells. A
	 * repeated pattern is ignored, and a cell style with the same data format is reused before a
	 * new one is made.
	 */
	public void addDateFormat (String df)
	{
		if (!mDateFormatList.containsKey (df))
		{
			HSSFDataFormat hdf = mBook.createDataFormat();
			short hdfi = hdf.getFormat (toXLSDataFormat (df));
			mDateFormatList.put (df, getFormatStyle (hdfi));
		}
	}
	
	/**
	 * Returns the first cell style of the workbook with this data format, or a new one.
	 */
	protected HSSFCellStyle getFormatStyle (short hdfi)
	{
		// try to find existing Cell Style.
		HSSFCellStyle style = null;
		for (short i=0; i<mBook.getNumCellStyles() && style==null; i++)
		{
			HSSFCellStyle s = mBook.getCellStyleAt (i);
			if (s.getDataFormat() == hdfi)
				style = s;
		}
		
		if (style == null)
		{
			style = mBook.createCellStyle();
			style.setDataFormat (hdfi);
		}
		return style;
	}
	
	public void removeDateFormat (String df)
	{
		mDateFormatList.remove (df);
	}
	
	/**
	 * Loads f if it exists and uses its first sheet, otherwise starts a workbook with one empty
	 * sheet. Either way a right-aligned general-format style is ensured for strings.
	 */
	public XLSLogger (File f)
		throws IOException
	{
		mFile = f;
		if (f.exists())
		{
			FileInputStream s = new FileInputStream (f);
			try
			{
				mBook = new HSSFWorkbook (s);
			}
			finally
			{
				s.close();
			}
			
			// should only be one sheet.
			mSheet = mBook.getSheetAt(0);
			
			// find the RightAlign Style for strings!
			for (short i=0; i<mBook.getNumCellStyles() && mRightAlignStyle==null; i++)
			{
				HSSFCellStyle sty = mBook.getCellStyleAt(i);
				// Format index 0 is General; reusing a matching style avoids adding a new one each
				// time the file is opened.
				if (sty.getDataFormat() == 0 && sty.getAlignment() == HSSFCellStyle.ALIGN_RIGHT)
					mRightAlignStyle = sty;
			}
			
		}
		else
		{
			mBook = new HSSFWorkbook();
			mSheet = mBook.createSheet();
		}
		
		// make sure we have a RightAlign Cell.  If not, make one.
		// just for Strings.
		if (mRightAlignStyle == null)
		{
			mRightAlignStyle = mBook.createCellStyle();
			mRightAlignStyle.setDataFormat ((short)0);
			mRightAlignStyle.setAlignment (HSSFCellStyle.ALIGN_RIGHT);
		}
	}
	
	public void flush ()
		throws IOException
	{
		// Pending printed text goes to the sheet first, so a print without println still reaches
		// the file.
		flushLine();
		// Rewrites the whole file from the in-memory workbook.
		FileOutputStream s = new FileOutputStream (mFile);
		try
		{
			mBook.write (s);
		}
		finally
		{
			s.close();
		}
	}
	
	public void close ()
		throws IOException
	{
		flush();
		// The workbook is dropped, so flush and close cannot be used again after this.
		mBook = null;
		System.runFinalization();
	}
	
	
	/**
	 * Only buffers text; nothing reaches the sheet until println or flush.
	 */
	public void print (String line)
	{
		if (mLine == null)
			mLine = new String();
		
		mLine += line;
	}
	
	
	/**
	 * Appends the buffered tokens after the last used cell of the sheet's last row, so several
	 * flushes before println extend the same row.
	 */
	protected void flushLine ()
	{
		System.out.println("flushing: " + mLine);
		if (mLine == null)
			return;
		
		// get the row.
		// if the sheet is empty, create a new one.  otherwise just
		// grab the last row.
		HSSFRow row = null;
		if (mSheet.getPhysicalNumberOfRows() == 0)
			row = mSheet.createRow(0);
		else
			row = mSheet.getRow (mSheet.getLastRowNum());
		
		
		// Start column is 0 for an empty row, else one past getLastCellNum().
		short c0 = (short) row.getPhysicalNumberOfCells();
		if (c0 > 0)
			c0 = (short)(row.getLastCellNum()+1);
		
		
		// break up line by commas.
		String[] toks = mLine.split (",");
		
		// split drops trailing empty tokens, so "a,b,," gives two cells; an empty token inside the
		// line becomes an empty string cell.
		for (short i=0; i<toks.length; i++)
		{
			// Try to interpret string as a number.
			// if it can't be interpreted as a number,
			// try to interpret string as a date.
			String tok = toks[i];
			Double val = null;
			String valfmt = null;
			
			
			try
			{
				// Double.valueOf accepts surrounding blanks, so " 2.50" is numeric; the trim below
				// only affects the decimal count.
				val = Double.valueOf (tok);
				
				// figure out where the . is based on the length of the string!
				tok = tok.trim();
				int loc = tok.indexOf(".");
				// Keeps the written decimals: "2.50" gives format "0.00", while "3." and "3" get
				// none.
				if (loc >= 0 && loc < tok.length() -1)
				{
					valfmt = "0.";
					while (loc++ < tok.length()-1)
						valfmt += "0";
				
					System.out.println ("Format for [" + tok + "] is " + valfmt);

				}			
			}
			catch (NumberFormatException e)
			{}
			
			// figure out if the token is a date
			Iterator<String> iter = mDateFormatList.keySet().iterator();
			Date d = null;
			String dfmt = null;
			// The first pattern that consumes the whole token wins; HashMap iteration order
			// decides which pattern is tried first.
			while (iter.hasNext() && d == null)
			{
				dfmt = iter.next();
				DateFormat df = new SimpleDateFormat (dfmt);
				ParsePosition pp = new ParsePosition (0);
				d = df.parse (tok, pp);
				
				// A partial parse is rejected, e.g. "3:04x" against "m:s".
				if (pp.getIndex() < tok.length())
					d = null;
			}
			
			
			// Make a cell.
			HSSFCell cell = row.createCell ((short)(i+c0));
			// A number takes priority over any date pattern that also matches.
			if (val != null)
			{
				cell.setCellType (HSSFCell.CELL_TYPE_NUMERIC);
				cell.setCellValue (val.doubleValue());
				
				// figure out format (if any)
				if (valfmt != null)
				{
					short findex = mBook.createDataFormat().getFormat (valfmt);
					System.out.println (valfmt + " format index is " + findex);
					// A style with this format is reused, so the workbook does not run out of
					// styles.
					cell.setCellStyle (getFormatStyle (findex));
				}
			}
			else if (d != null)
			{
				cell.setCellValue (d);
				cell.setCellStyle (mDateFormatList.get (dfmt));
			}
			else
			{
				// Assume string.
				System.out.println ("Writing token " + tok);
				
				cell.setCellType (HSSFCell.CELL_TYPE_STRING);
				cell.setCellValue (tok);
				
				// to make things look nice, line up the right
				// side of the string. But only if there more 
				// than one token in a row.
				if (toks.length > 1)
					cell.setCellStyle (mRightAlignStyle);
			}
			
		}
		
		// Clearing the buffer makes a second flushLine do nothing.
		mLine = null;
	}
	
	/**
	 * Ends the current row: writes buffered text, sizes columns, then opens an empty row so the
	 * next print starts a new line.
	 */
	public void println ()
	{
		flushLine();
		adjustColumnWidths();
		mSheet.createRow (mSheet.getLastRowNum()+1);
	}


	/**
	 * Sizes columns from the last row only. Columns after 0 are auto-sized; column 0 only grows,
	 * and only for string cells.
	 */
	protected void adjustColumnWidths ()
	{
		if (mSheet.getPhysicalNumberOfRows() > 0)
		{
			HSSFRow r = mSheet.getRow(mSheet.getLastRowNum());
			Iterator iter = r.cellIterator();
			
			while (iter.hasNext())
			{
				HSSFCell cell = (HSSFCell)iter.next();
				short col = cell.getCellNum();
				if (col < r.getLastCellNum())
				{
					if (col > 0)
						mSheet.autoSizeColumn (col);
					else
					{
						if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING)
						{
							// Width is in 1/256 of a character: "Total" gives (5+3)*256 = 2048.
							// Text of 125 or more characters gets the largest width a short holds.
							short wid = (short) Math.min ((cell.getRichStringCellValue().getString().length()+3)*256, Short.MAX_VALUE);
							
							System.out.println ("Row=" + mSheet.getLastRowNum() + 
									" col=" + col + " wid=" + wid + "/" + (wid/256) +
									" was:" + mSheet.getColumnWidth(col));
							
							if (wid > mSheet.getColumnWidth(col))
							{
								mSheet.setColumnWidth (col, wid);
							}
						}
					}
				}
			}
		}
	}

	
	
	protected void OLDadjustColumnWidths ()
	{
		if (mSheet.getPhysicalNumberOfRows() > 0)
		{
			HSSFRow r = mSheet.getRow(mSheet.getLastRowNum());
			Iterator iter = r.cellIterator();
			
			while (iter.hasNext())
			{
				HSSFCell cell = (HSSFCell)iter.next();
				short col = cell.getCellNum();
				if (col < r.getLastCellNum())
				{
					String dat = null;
					if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC)
						dat = String.valueOf (cell.getNumericCellValue());
					else
						dat = cell.getStringCellValue();
					
					short wid = (short) (dat.length() * 256);
					if (wid > mSheet.getColumnWidth(col))
					{
						mSheet.setColumnWidth (col, wid);
					}
				}
			}
		}
	}
	
	
	public void println (String line)
	{
		print (line);
		println();
	}
	
	
	
	/**
	 * Shows that pattern "m:s" consumes all of "3:04": the printed index equals the length.
	 */
	public static void main (String[] args)
		throws Exception
	{
		String tok = "3:04";
		DateFormat df = new SimpleDateFormat ("m:s");
		DateFormat df1 = new SimpleDateFormat ("m:s");
		System.out.println (df.toString() + " " + df1);
		System.out.println (df.equals(df1));
		ParsePosition pp = new ParsePosition (0);
		Date d = df1.parse (tok, pp);
		System.out.println (tok + "," + d + "," + tok.length() + "," + pp.getIndex() + "," + pp.getErrorIndex());
	}
	
}
