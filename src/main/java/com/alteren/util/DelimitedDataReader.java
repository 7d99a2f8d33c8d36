package com.alteren.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Vector;

public class DelimitedDataReader 
{
	private StreamTokenizer m_toks  = null;
	
	/** The most recent series. */
	public double [] currentSeries = null;
	/** The most recent label. */
	public String	 currentLabel  = null;
	
	public static final char DD_DATA    = 'D';
	public static final char DD_LABEL   = 'L';
	public static final char DD_SKIPEOL = '/';
	public static final char DD_SKIP    = 'S';
	
	/**
	 * Constructs a new DelimitedDataReader that will read data from
	 * the specified reader.
	 * 
	 * @param r The reader to use.
	 */
	public DelimitedDataReader (Reader r)
	{
		m_toks = new StreamTokenizer (r);
		// Syntax is rebuilt from scratch. Characters 33-255 form words, so numbers arrive as sval
		// and are parsed here rather than by the tokenizer. Control characters, space and comma
		// (44) separate tokens, and line ends are reported as TT_EOL tokens.
		m_toks.resetSyntax();
		m_toks.wordChars (33, 0xFF);
		m_toks.whitespaceChars (0, 32);
		m_toks.whitespaceChars (44, 44);
		m_toks.eolIsSignificant (true);
	}
	
	/**
	 * Reads the next number in the stream and returns it.
	 * End of line characters and non-numeric values are skipped.
	 * If there are no more numbers in the stream, then Double.NaN
	 * is returned.
	 * 
	 * @return A double containg the next number in the stream, or Double.NaN if the
	 * end of the stream was reached.
	 * 
	 * @throws IOException 
	 */
	public double getNextNumber()
		throws IOException
	{
		return getNextNumber (false);
	}
	
	/**
	 * Reads the next number in the stream and returns it.
	 * If an end of line character was encountered and isEOLSignificant
	 * is false, this method will ignore it and continue reading
	 * on subsequent lines. If isEOLSignificant is true, then Double.NaN
	 * will be returned if an end of line character was encountered.
	 * Non-numeric values are skipped. If the end of the stream is
	 * reached, then Double.NaN is returned. 	 
	 * 
	 * @return A double containg the next number in the stream.
	 * 
	 * @throws IOException 
	 */
	public double getNextNumber (boolean isEOLSignificant)
		throws IOException
	{
		double val       = Double.NaN;
		
		// Each call starts on a fresh token and consumes the number it returns. An EOL that ends
		// the search is consumed as well.
		m_toks.nextToken(); // Prime the tokenizer
		for (;;)
		{
			if (m_toks.ttype == StreamTokenizer.TT_EOL)
			{
				if (isEOLSignificant)
					return val;
			}
			else if (m_toks.ttype == StreamTokenizer.TT_EOF) 
				return val;
			else try
			{
				// A literal "NaN" token parses to NaN, so callers cannot tell it apart from end of
				// line or end of stream.
				val = Double.parseDouble (m_toks.sval);
				break;
			}
			catch (NumberFormatException nfe)
			{
				// Not a number; keep reading
			}				
			m_toks.nextToken();
		}
		
		return val;		
	}
	
	/** 
	 * Reads the next series of numbers in the stream. A series is 
	 * defined as the numbers prior to the end of line character. 
	 * 
 	 * @return An array of double containing the next series in the stream.
	 * 
	 * @throws IOException
	 */
	public double [] getNextSeries()
		throws IOException
	{
		nextSeries();
		return currentSeries;
	}
	
	/** 
	 * Reads the next series containing the numnber of numbers specified
	 * by n in the stream. If the end of line is encountered prior
	 * to n being items being read, the items that were already read
	 * will be returned.
	 * 
	 * @param n The number of numbers to read.
	 * @return An array of double containing the next series in the stream.
	 * 
	 * @throws IOException
	 */
	public double [] getNextSeries (int n)
		throws IOException
	{
		nextSeries (n);
		return currentSeries;
	}

	/** 
	 * Reads the next series in the stream beginning with the pattern specified.
	 * Valid patterns are:
	 * 	D - Data (a double)
	 *  L - Label
	 *  / - Skip the line
	 *  S - Skip a single value
	 * Because this method uses and instance of StreamTokenizer as its data reading
	 * source, lines containing non-numeric data that are not explictly skipped
	 * (such as within a data block using the / pattern specifier) may result in 
	 * data pollution or inconsistent parsing.  
	 * 
	 * Example 1:
	 *    Pattern: ddddsls
	 * 	  Source Data:       
	 *      1.0  2.1 3.2 0.7
	 *      4.0  5.0 6.0 0.9 
	 * 		1.2  2.1 3.2 0.088 
	 * 			SYNC 1
	 *      2.0  1.0 1.2 0.8
	 *      2.1  2.0 2.1 0.6
	 * 		2.2  3.2 4.1 0.1
	 * 			SYNC 2
   *      3.0  2.0 1.0 0.522 
	 * 		3.1  1.5 2.2 0.8 
	 * 		3.2  2.4 3.1 1.1 
	 * 	  Result: 
	 * 	    returns 1.0 2.1 3.2 0.7 as a series
	 * 
	 * Example 2:
	 * 	  Pattern: / sds
	 *    
	 * 	  Source Data:
	 *      PATIENT DATA
	 *      eXit diVE
	 *      60 61 62 63 64 65 66 67
	 *  Result:
	 *      returns 60 as a series
	 * 
	 * @param pattern A String containing the given delimiter pattern.
	 * @return An array of double containing the next series in the stream.
	 * 
	 * @throws IOException
	 */
	public double [] getNextSeries (String pattern)
		throws IOException
	{
		nextSeries (pattern);		
		return currentSeries;
	}
	
	/**
	 * This reflects only the last token read; it is not a lookahead.
	 */
	public boolean isEOF()
	{
		if (m_toks.ttype == StreamTokenizer.TT_EOF)
			return true;
		
		return false;
	}
	
	public static void main (String [] args)
		throws IOException
	{
		FileReader r = new FileReader ("\\junk1.txt");
		DelimitedDataReader dr = new DelimitedDataReader (r);
		
		for (;;)
		{
			double [] nums = dr.getNextSeries ("dds");
			
			if (nums == null)
			{
				System.out.println ("End of file");
				return;
			}
			
			for (int i = 0; i < nums.length; i++)
				System.out.print (nums [i] + " ");
			System.out.println (""); 
		}
	}
	
	/**
	 * @return The number of items read
	 * @throws IOException
	 */
	public int nextSeries ()
		throws IOException
	{
		// Fields are cleared first, so a read that finds nothing leaves null rather than the
		// previous series.
		currentSeries = null;
		currentLabel  = null;
		
		ArrayList ser = new ArrayList();
		// Reads to the next EOL or end of stream, skipping non-numeric tokens. A line with no
		// numbers returns 0.
		double    val = getNextNumber(true); 
		
		while (!Double.isNaN (val))
		{					
			ser.add (new Double (val));
			val = getNextNumber (true);
		}
		
		if (ser.size() < 1)
			return 0;
		
		currentSeries = new double [ser.size()];
		
		for (int i = 0; i < ser.size(); i++)
			currentSeries [i] = ((Double)ser.get (i)).doubleValue();
		
		return currentSeries.length;
	}
	
	/**
	 * @return The number of items read
	 * @throws IOException
	 */
	public int nextSeries (int n)
		throws IOException
	{
		currentSeries = null;
		currentLabel  = null;
		
		ArrayList ser = new ArrayList();
		
		// EOL is not significant here, so a series may continue across lines. It stops early only
		// at end of stream.
		for (int i = 0; i < n; i++)
		{
			double val = getNextNumber();
		
			if (Double.isNaN (val))
				break;
	
			ser.add (new Double (val));
		}
		
		if (ser.size() < 1)
			return 0;
		
		currentSeries = new double [ser.size()];
		
		for (int i = 0; i < ser.size(); i++)
			currentSeries [i] = ((Double)ser.get (i)).doubleValue();
		
		return currentSeries.length;
	}
	
	public int nextSeries (String pattern)
		throws IOException
	{
		currentSeries = null;
		currentLabel  = null;
		// Pattern letters are case-insensitive. Any letter other than D, L or / (including 'S' and
		// spaces) consumes one token and discards it.
		pattern 	  = pattern.toUpperCase();
		ArrayList ser  = new ArrayList();
		int         nRead = 0;
		String		label = "";				
		
		while (nRead < pattern.length())
		{
			if (pattern.charAt (nRead) == DD_SKIPEOL)
			{
				// This consumes tokens through the next EOL. Within a line that is the rest of
				// that line; at the start of the stream it is the whole first line.
				skipLine();
			}
			else
			{ 
				// Blank lines are skipped before each non-skip item, so one pattern may span
				// several lines.
				while (m_toks.nextToken() == StreamTokenizer.TT_EOL)
					;
				
				// End of stream stops the pattern early; any values already read are still
				// returned.
				if (m_toks.ttype == StreamTokenizer.TT_EOF)
					break;
				
				if (pattern.charAt (nRead) == DD_DATA)
				{
					try
					{
						ser.add (Double.valueOf (m_toks.sval));
					}
					catch (NumberFormatException nf)
					{
						// A D position holding non-numeric text aborts the whole read with
						// IOException.
						throw new IOException ("Invalid data format");
					}
				}
				else if (pattern.charAt (nRead) == DD_LABEL)
				{
					// Labels are joined without separators, so "L L" on "AB CD" gives "ABCD".
					label += m_toks.sval;
				}
			}
			nRead++;
		} 

		if (label.length() > 0)
			currentLabel = label;

		if (ser.size() < 1)
			return 0;
		
		currentSeries = new double [ser.size()];
		
		for (int i = 0; i < ser.size(); i++)
			currentSeries [i] = ((Double)ser.get (i)).doubleValue();
		
		return currentSeries.length;			
	}
	
	/**
	 * Reads through the rest of the current line.
	 * 
	 * @throws IOException
	 */
	public void skipLine()
		throws IOException
	{
		m_toks.nextToken();
		
		while (m_toks.ttype != StreamTokenizer.TT_EOF)
		{
			if (m_toks.ttype == StreamTokenizer.TT_EOL)
				return;
			
			m_toks.nextToken();
		}			
	}
	
	/**
	 * Assumes the currently tokenized line is a line containing
	 * titles and reads all strings until EOL. 
	 * 
	 */
	public String [] readTitles()
		throws IOException
	{
		Vector titles = new Vector();
		
		// This reads the tokens up to the next EOL. If the current line was partly read, it
		// returns that line's remaining tokens. Numeric tokens are returned as text.
		m_toks.nextToken();
		while (m_toks.ttype != StreamTokenizer.TT_EOF)
		{			
			if (m_toks.ttype == StreamTokenizer.TT_EOL)
				break;
			
			titles.add (m_toks.sval);
			m_toks.nextToken();
		}
		
		String [] out = new String [titles.size()];
		
		for (int i = 0; i < out.length; i++)
			out [i] = (String)titles.get (i);
		
		return out;
	}
}
