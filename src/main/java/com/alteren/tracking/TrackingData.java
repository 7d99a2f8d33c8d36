/*
 * Loads a results table, either an XLS sheet or comma-separated text, into Entry objects.
 * getPerformanceRecord then returns one client's daily means of a chosen statistic. load must run
 * first, because mEntries stays null until then. Each load replaces the earlier entries.
 */
package com.alteren.tracking;

import com.alteren.jxl.XLSReader;
import com.alteren.statutil.StatArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class TrackingData {
	
	/**
	 * Numeric fields start as NaN, so a value that is missing or unparsed stays distinguishable
	 * from zero.
	 */
	protected class Entry {
	
		String mClient = null;
		String mAid = null;
		String mPMode = null;
		Date mDate = null;
		String mClinician = null;
		double mTR = Double.NaN;
		double mCR = Double.NaN;
		double mPBW = Double.NaN;
		double mDW = Double.NaN;
		double mSD = Double.NaN;
		double mWT = Double.NaN;
		double mLT = Double.NaN;
		double mBW = Double.NaN;
		double mB = Double.NaN;

		/**
		 * Column map: 0 client, 1 aid, 2 presentation mode, 3 date, 4 clinician, 5 SD, 6 TR, 7 CR,
		 * 9 PBW, 10 DW, 11 B; column 8 is ignored. A row with fewer than twelve columns, or a date
		 * that does not parse, returns false and is skipped.
		 */
		protected boolean parseLine(String line) {
			try {
				// A limit of -1 keeps trailing empty fields, so the column positions stay fixed.
				String[] toks = line.split(",",-1);
				mClient = toks[0];
				mAid = toks[1];
				mPMode = toks[2];
				try {
					mDate = new Date(Date.parse(toks[3]));
				}
				catch(Exception e) {
					e.printStackTrace();
					return false;
				}
				mClinician = toks[4];
				// An empty or non-numeric cell leaves that statistic as NaN instead of rejecting
				// the row.
				try { mTR = Double.parseDouble(toks[6]); } catch(NumberFormatException e) { mTR = Double.NaN; }
				try { mCR = Double.parseDouble(toks[7]); } catch(NumberFormatException e) { mCR = Double.NaN; }
				try { mPBW = Double.parseDouble(toks[9]); } catch(NumberFormatException e) { mPBW = Double.NaN; }
				try { mSD = Double.parseDouble(toks[5]); } catch(NumberFormatException e) { mSD = Double.NaN; }
				try { mDW = Double.parseDouble(toks[10]); } catch(NumberFormatException e) { mDW = Double.NaN; }
				try { mB = Double.parseDouble(toks[11]); } catch(NumberFormatException e) { mB = Double.NaN; }
				return true;
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	protected Vector<Entry> mEntries = null;
	
	public void load(File f) throws IOException,FileNotFoundException {
		mEntries = new Vector<Entry>();
		Reader source = null;
		if(f.getName().toLowerCase().endsWith("xls"))
			source = new XLSReader(f);
		else
			source = new FileReader(f);
		
		BufferedReader r = new BufferedReader(source);
		try {
			String s = r.readLine();
			
			// If no row starts with "Client,Aid", reading runs to the end and no entries are
			// loaded.
			while((s != null) && !s.startsWith("Client,Aid")) {
				s = r.readLine();
			}
			
			// Skips the heading row itself.
			s = r.readLine();		
			while(s != null) {
				System.out.println(s);
				Entry e = new Entry();
				if(e.parseLine(s)) {
					mEntries.add(e);
					System.out.println(e.mDate);
					System.out.println(e.mTR);
				}
				
				s = r.readLine();
			}
		} finally {
			r.close();
		}
	}    
	
	// return an array of stats, one entry per calendar day for the subject 
	public double[] getPerformanceRecord(String sub, String stat) {
		TreeMap<Long,StatArray> map = new TreeMap<Long,StatArray>();
		Iterator<Entry> iter = mEntries.iterator();
		while(iter.hasNext()) {
			Entry e = iter.next();
			if(e.mClient.equalsIgnoreCase(sub)) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(e.mDate);
				// Key is year*1000 plus day of year; because a day of year never exceeds 366, the
				// TreeMap orders keys chronologically across years.
				Long key = new Long(cal.get(Calendar.YEAR)*1000L+cal.get(Calendar.DAY_OF_YEAR));
				
				double statistic = 0;
				// The statistic name is checked only for matching entries, so an unknown name with
				// no matching client returns an empty array instead of throwing.
				if(stat.equalsIgnoreCase("tr")) statistic = e.mTR;
				else if(stat.equalsIgnoreCase("pbw")) statistic = e.mPBW;
				else throw new IllegalArgumentException();
				
				if(map.containsKey(key)) {
					map.get(key).add(statistic);
				}
				else {
					StatArray sa = new StatArray(false);
					sa.add(statistic);
					map.put(key, sa);
				}
			}
		}
		
		// Array positions follow day order, and days without sessions are simply absent, so the
		// indices do not show the gaps between days.
		double rslt[] = new double[map.keySet().size()];
		Iterator<Long> iter1 = map.keySet().iterator();
		int i=0;
		while(iter1.hasNext()) {
			Long key = iter1.next();
			rslt[i] = map.get(key).getMean();
			System.out.println(key+": "+rslt[i]);
			i++;
		}
		
		return rslt;
	}
	
	public static void main(String[] args) throws Exception {
		
	}
}
