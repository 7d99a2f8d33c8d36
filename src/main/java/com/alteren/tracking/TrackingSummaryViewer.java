/*
 * Reads a comma-delimited tracking summary, either from a text file or from an .xls file through
 * XLSReader, and shows five chosen columns in a scrolling grid of labels. loadData must run before
 * createPane. The first line with exactly twelve fields is taken as the header and sets which
 * column feeds each name in mHeaders. Each later twelve-field line is cut down to those five
 * values, with "N/A" for a name the header lacked. createPane then turns each kept value into a
 * right-aligned label through createEntry.
 */
package com.alteren.tracking;

import com.alteren.jxl.XLSReader;
import com.alteren.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 *  Builds a view for a tracking summary file.
 * 
 *  Header: Date, TR, CR, PBW, DW
 * 
 *  The order may change but only these five columns are used. 
 */
public class TrackingSummaryViewer extends JPanel
{
	protected static final String Delim = ",";
	/**
	 * Only lines that split into exactly this many comma-separated tokens are kept; all others are
	 * dropped by parseLine.
	 */
	protected static final int    NCols = 12;
	
	protected float 	 mFontSize = 12.0f;
	protected File		 mSumFile  = null;	
	protected Vector <String[]> mLines   = null;
	protected String[] mHeaders = { "Date", "TR",   "CR",   "PBW",  "DW" };
	/**
	 * For each entry of mHeaders, the index of its column in a row, or -1 if the header lacks it;
	 * null until a header line has been seen.
	 */
	protected int[]    mColsToUse = null;
	/**
	 * Set from the first field of the first data row after the header; later rows never change it.
	 */
	protected String   mClient	  = null;
	
	protected void processHeaderLine (String line)
	{
		StringTokenizer toks = new StringTokenizer (line, Delim);
		
		if (toks.countTokens() != NCols)
			return;
	}
	
	protected String[] parseLine (String line)
	{
		System.out.println (line);
		StringTokenizer toks = new StringTokenizer (line, Delim);		
		System.out.println (toks.countTokens());
		/* On the first pass through, figure out what headers are present. */
		
		if (toks.countTokens() != NCols)
			return null;
		
		// The first accepted line is the header. Its tokens are matched against mHeaders, and the
		// names array itself is returned as the header row, so createEntry later sees text equal
		// to its header and bolds it.
		if (mColsToUse == null)
		{
			mColsToUse = new int [mHeaders.length];
			Arrays.fill (mColsToUse, -1);
			
			int col = 0;
			
			while (toks.hasMoreTokens())
			{
				String t = toks.nextToken();
								
				for (int i = 0; i < mHeaders.length; i++)
					if (mHeaders [i].equals (t))
					{
						mColsToUse [i] = col;
						break;
					}
				
				col++;
			}
			
			System.out.print ("Using cols ");
			for (int c2u : mColsToUse)
				System.out.print (" " + c2u);
			System.out.println();
			return mHeaders;	
		}		
		
		String [] out = new String [toks.countTokens()];
		
		int i = 0;

		while (toks.hasMoreTokens())
		{
			String t = toks.nextToken();
			out[i] = t;
			i++;
		}
		
		System.out.print ("Out");
		for (String s : out)
			System.out.print (" " + s);
		System.out.println();
		
		// For example, if the header holds DW at column 7 and lacks PBW, mColsToUse is {…, -1, 7},
		// giving subset {…, "N/A", out[7]}.
		String [] subset = new String [mColsToUse.length];
		
		for (i = 0; i < subset.length; i++)
		{
			if (mColsToUse [i] >= 0)
				subset[i] = out[mColsToUse [i]];
			else
				subset [i] = "N/A";
		}
		
		System.out.print ("Subset");
		for (String s : subset)
			System.out.print (" " + s);
		System.out.println();
		
		if (mClient == null)
			mClient = out[0];
		
		return subset;
	}
	
	public void loadData()
		throws IOException
	{
		// Clearing the mapping makes a reload detect the header again rather than reuse the
		// previous file's columns.
		mColsToUse = null;
		mLines     = new Vector <String[]>();
		BufferedReader reader = null;
		
		if (FileUtils.getExtension (mSumFile).equalsIgnoreCase ("xls"))
		{
			reader = new BufferedReader (new XLSReader (mSumFile));
		}
		else
		{
			reader = new BufferedReader (new FileReader (mSumFile));
		}
		// Lines rejected by parseLine return null and are skipped. The reader is closed in every
		// case.
		try { for (String in = reader.readLine(); in != null; in = reader.readLine())
		{
			String [] line = parseLine (in);
			
			if (line != null)
				mLines.add (line);
		}} catch (EOFException eof) {/* Ignore, but close the connection below */}
		finally { reader.close(); }
	}
	
	public JComponent createEntry (String txt, String hdr)
	{
		// The value is a fraction of a day; whole days are dropped. For 0.01 days: 0.24 hours
		// gives no hour part, 14.4 minutes gives "14:", and 24 seconds gives "14:24". For 0.5 days
		// the result is "12:00:00".
		if (hdr.equals ("SD") && !txt.equals ("SD"))
		{
			/* Convert from days to hh:mm:ss... */
			String s   = "";
			double val = Double.parseDouble (txt);
			
			val -= Math.floor (val);
			val *= 24;
			
			if (val >= 1)
				s += ((int)val) + ":";
			
			val -= Math.floor (val);
			val *= 60;
			
			if (val < 10 && s.length() > 0)
				s += 0;
			
			s += ((int)val) + ":";
			val -= Math.floor (val);
			val *= 60;
			
			if (val < 10)
				s += "0";
			
			s += (int)val;
			txt = s;
		}
		else if (hdr.equals ("B") || hdr.equals ("DW"))
		{
			// Header cells and the N/A of a missing column are left as text. Values are truncated
			// toward zero, so "12.7" becomes "12".
			if (!txt.equals (hdr) && !txt.equals ("N/A"))
			{
				double val = Double.parseDouble (txt);
				int    v   = (int)val;
				txt = String.valueOf (v);
			}
		}
		
		JLabel l = new JLabel (txt);
		l.setFont 	  (l.getFont().deriveFont (mFontSize));
		
		// Only header cells match their header, so only they are bold.
		if (hdr.equals (txt))
			l.setFont (l.getFont().deriveFont (Font.BOLD));
		
		l.setHorizontalAlignment (SwingConstants.RIGHT);
		// At the default size of 12 this is a 15-pixel left gap.
		int gut = (int)(3 + mFontSize);
		l.setBorder (BorderFactory.createEmptyBorder (0, gut, 0, 0));
		return l;
	}
	
	public JPanel createPane()
	{
		JPanel p = new JPanel();
		p.setLayout (new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;		
		
		// The header row (0) stays on grid row 0, and data rows are placed in reverse order
		// beneath it. With four rows, row 3 lands on grid row 1, row 2 on 2 and row 1 on 3.
		for (int row = mLines.size() - 1; row >= 0; row--)
		{
			for (int col = 0; col < mHeaders.length; col++)
			{
				gbc.gridx = col;
				if (row == 0)
					gbc.gridy = 0;
				else
					gbc.gridy = mLines.size() - row;
			
				p.add (createEntry (mLines.get (row)[col], mHeaders [col]), gbc);
			}
		}
		
		JScrollPane sp = new JScrollPane (p);
		JPanel p1 = new JPanel();
		p1.setLayout (new BorderLayout());
		p1.add (sp, BorderLayout.CENTER);
		p.validate();
		Dimension d = p.getPreferredSize();
		System.out.println ("Dim " + d);
		// The extra width leaves room for the scroll bar. Height is capped at 400 so long files
		// scroll instead of growing the dialog.
		d.width += 75;
		
		if (d.height > 400)
			d.height = 400;
		
		p1.setPreferredSize (d);
		return p1;
	}
	
	public static void main (String [] args)
		throws Exception
	{
		File dir = new File ("c:/documents and settings/sample user/my documents/trackingtest/workingfolder");
		File file = new File (dir, "seven_minutes-[1]-sum.xls");
		TrackingSummaryViewer v = new TrackingSummaryViewer();
		v.mSumFile = file;
		v.loadData();
		JFrame f = null;
		JDialog d = new JDialog (f, "Tracking Summary Viewer");
		d.setContentPane (v.createPane());
		d.pack();
		d.setVisible (true);
	}

	public float getFontSize()
	{
		return mFontSize;
	}

	public void setFontSize(float fontSize)
	{
		// Only labels made by later createPane calls use the new size.
		mFontSize = fontSize;
	}

}
