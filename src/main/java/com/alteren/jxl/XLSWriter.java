package com.alteren.jxl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * A Writer that keeps the text written and, on flush, turns each line into a new row of the first
 * sheet, split on commas. The buffer is cleared then, so each line is added once.
 */
public class XLSWriter
	extends StringWriter
{
	protected File mFile = null;
	protected HSSFWorkbook mBook = null;
	protected HSSFSheet mSheet = null;
	protected String mLine = null;
	protected IOException mException = null;
	protected short mNumberFormat = -1;
	protected HashMap<String, HSSFCellStyle> mDateFormatList = new HashMap<String, HSSFCellStyle>();
	protected HSSFCellStyle mRightAlignStyle = null;

	
	protected String toXLSDataFormat (String javaDateFormat)
	{
		return new String (javaDateFormat);
	}
	
	public void setNumberFormat (String format)
	{
		HSSFDataFormat hdf = mBook.createDataFormat();
		short nf = hdf.getFormat (format);
		
		// try to find existing Cell Style (or make one)
		HSSFCellStyle style = null;
		for (short i=0; i<mBook.getNumCellStyles() && style==null; i++)
		{
			HSSFCellStyle s = mBook.getCellStyleAt (i);
			if (s.getDataFormat() == nf)
				style = s;
		}
		
		if (style == null)
		{
			style = mBook.createCellStyle();
			style.setDataFormat (nf);
		}
	}
	
	/**
	 * Tokens that parse fully with a registered pattern become date cells; repeated patterns are
	 * ignored and a style with the same data format is reused.
	 */
	public void addDateFormat (String df)
	{
		if (!mDateFormatList.containsKey (df))
		{
			HSSFDataFormat hdf = mBook.createDataFormat();
			short hdfi = hdf.getFormat (toXLSDataFormat (df));
			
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
			mDateFormatList.put (df, style);
		}
	}
	
	public void removeDateFormat (String df)
	{
		mDateFormatList.remove (df);
	}
	
	/**
	 * Loads f if it exists and uses its first sheet, otherwise starts a workbook with one sheet; a
	 * right-aligned general-format string style is ensured.
	 */
	public XLSWriter (File f)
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
	

	/**
	 * StringTokenizer skips empty lines, so blank lines add no row. flush here declares no
	 * exception, so a write failure is kept for close to throw.
	 */
	public void flush ()
	{
		String text = toString();
		
		StringTokenizer lines = new StringTokenizer (text, "\r\n");
		while (lines.hasMoreTokens())
		{
			mLine = lines.nextToken();
			System.out.println (mLine);
			flushLine();
			adjustColumnWidths();
		}
		getBuffer().setLength (0);
		
		try
		{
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
		catch (IOException e)
		{
			e.printStackTrace();
			mException = e;
		}
	}
	
	public void close ()
		throws IOException
	{
		flush();
		// Throws the last write failure seen by any flush.
		if (mException != null)
			throw mException;
		mBook = null;
		System.runFinalization();
	}
	
	
	protected void flushLine ()
	{
		if (mLine == null)
			return;
		
		
		HSSFRow row = null;
		// An empty sheet starts at row 0; otherwise every line gets a fresh row below the last.
		if (mSheet.getPhysicalNumberOfRows() == 0)
			row = mSheet.createRow(0);
		else
			row = mSheet.createRow (mSheet.getLastRowNum()+1);
		
		// The row was just created, so c0 is always 0 here.
		short c0 = (short) row.getPhysicalNumberOfCells();
		if (c0 > 0)
			c0 = (short)(row.getLastCellNum()+1);
		
		
		// break up line by commas?
		String[] toks = mLine.split (",");
		
		// split drops trailing empty tokens but keeps inner ones: "8,9,,10" gives "8", "9", "" and
		// "10".
		for (short i=0; i<toks.length; i++)
		{
			// Try to interpret string as a number.
			// if it can't be interpreted as a number,
			// try to interpret string as a date.
			String tok = toks[i];
			Double val = null;
			try
			{
				// No decimal format is applied; numbers keep the default style.
				val = Double.valueOf (tok);
			}
			catch (NumberFormatException e)
			{}
			
			// figure out if the token is a date
			Iterator<String> iter = mDateFormatList.keySet().iterator();
			Date d = null;
			String dfmt = null;
			// The first pattern that consumes the whole token wins, in HashMap iteration order.
			while (iter.hasNext() && d == null)
			{
				dfmt = iter.next();
				DateFormat df = new SimpleDateFormat (dfmt);
				ParsePosition pp = new ParsePosition (0);
				d = df.parse (tok, pp);
				
				// A partial parse is rejected, so only whole-token dates count.
				if (pp.getIndex() < tok.length())
					d = null;
			}
			
			HSSFCell cell = row.createCell ((short)(i+c0));
			// A number takes priority over any date pattern that also matches.
			if (val != null)
			{
				cell.setCellType (HSSFCell.CELL_TYPE_NUMERIC);
				cell.setCellValue (val.doubleValue());

			}
			else if (d != null)
			{
				cell.setCellValue (d);
				cell.setCellStyle (mDateFormatList.get (dfmt));
			}
			else
			{
				// Assume string.
				cell.setCellType (HSSFCell.CELL_TYPE_STRING);
				cell.setCellValue (tok);
				
				// to make things look nice, line up the right
				// side of the string. But only if there more 
				// than one token in a row.
				if (toks.length > 1)
					cell.setCellStyle (mRightAlignStyle);
			}
			
			
		}
		adjustColumnWidths();
		mLine = null;
	}

	
	/**
	 * Grows widths to fit the last row's text at 256 units per character; widths never shrink.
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
					String dat = null;
					if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC)
						dat = String.valueOf (cell.getNumericCellValue());
					else
						dat = cell.getStringCellValue();
					
					// E.g. 2.5 becomes "2.5", 3 chars, width 768. Text of 128 or more characters
					// gets the largest width a short holds.
					short wid = (short) Math.min (dat.length() * 256, Short.MAX_VALUE);
					if (wid > mSheet.getColumnWidth(col))
					{
						System.out.println ("Setting width for col  " + col + " to " + wid + " [" + dat + "]");
						mSheet.setColumnWidth (col, wid);
					}
				}
			}
		}
	}	
	
	public static void main (String[] args)
		throws Exception
	{
		File dir = new File ("c:/Documents and Settings/sample user/my documents/work/sample/jxl");
		// Lines without newlines still become rows, since flush splits the whole buffer; here only
		// close triggers that flush.
		PrintWriter logger = new PrintWriter (new XLSWriter (new File (dir, "xlswriter.xls")));
		logger.println ("This is the first line all one cell but i want to make it much longer");
		logger.println ("This is the second line,it is in two cells");
		logger.println ("This,is,3,4,5,with some numbers");
		logger.print ("hello,there");
		logger.print (",now is the time,");
		logger.print ("8,9,,10");
		logger.println ("goodbye");
		logger.print (",,end of");
		logger.close();
		
	}
	
	
}
