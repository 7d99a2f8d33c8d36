/*
 * Reads a tracking-test session log, either an XLS sheet through XLSReader or a text file, and
 * writes one summary row per session to an output file. processAll repeatedly calls
 * processSession, which reads the header tags through getNextTag and then the data lines through
 * processLines. Each data line is tallied in its own Stats and merged into the session total. The
 * instance fields carry state across these calls: curLine counts lines read, mNReps is set by each
 * header and used for that session's lines, and mPushedBack hands the line that ended one session
 * to the next header search. showDialog is the interactive entry point that picks the files and
 * starts processAll.
 */
package com.alteren.tracking;

import com.alteren.guiutil.JInputPane;
import com.alteren.guiutil.JMainFrame;
import com.alteren.jxl.XLSReader;
import com.alteren.jxl.XLSWriter;
import com.alteren.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class RecoverBlockedWordData {

	/**
	 * Separates fields both when data lines are split and when output rows are built, so the
	 * output is comma-separated like the input.
	 */
	protected static String delim = ",";
	protected File logFile = null;
	protected BufferedReader reader = null;
	protected File outf = null;
	/**
	 * Starts at -1 so the first read makes it 0; processLines decrements it when it puts a line
	 * back, so the reread line is not counted twice.
	 */
	protected int curLine = -1;
	/**
	 * The repetition limit given to processLines; each session header replaces this default of 2.
	 */
	protected int mNReps = 2;
	/**
	 * Set only by processLines; getNextLine returns it before reading further from the reader.
	 */
	protected String mPushedBack = null;
	
	/**
	 * Callers open and close a writer for every row; for non-XLS files the stream is opened in
	 * append mode, so each row lands after the existing content.
	 */
	protected PrintWriter openWriter() throws Exception {
		if(FileUtils.getExtension(outf).equalsIgnoreCase("xls"))
			return new PrintWriter(new XLSWriter(outf));
		return new PrintWriter(new FileOutputStream(outf,true));
	}
	
	/**
	 * Uses the WorkingFolder subdirectory of the "trackingtest.data" environment setting when that
	 * directory exists, and otherwise the program directory, including when reading the
	 * environment fails.
	 */
	private static File getDataDir() {
		try {
			String s = FileUtils.getEnvVars().getProperty("trackingtest.data");
			if(s == null) return FileUtils.getProgramDir();
			File f = new File(s,"WorkingFolder");
			if(f.exists() && f.isDirectory()) return f;
			else return FileUtils.getProgramDir();
		} catch(IOException e) {
			return FileUtils.getProgramDir();
		}
	}
	
	/**
	 * Only the input is opened here; the output file is opened later by openWriter, once for each
	 * row.
	 */
	public RecoverBlockedWordData(File inf, File of) throws Exception {
		if(FileUtils.getExtension(inf).equalsIgnoreCase("xls"))
			reader = new BufferedReader(new XLSReader(inf));
		else
			reader = new BufferedReader(new FileReader(inf));
		outf = of;
	}
		
	/**
	 * curLine is 0 after the first read. End of input is raised as an IOException, and that is
	 * what stops the header and line loops. A line put back by processLines comes first.
	 */
	public String getNextLine() throws IOException {
		curLine++;
		String lin = mPushedBack != null ? mPushedBack : reader.readLine();
		mPushedBack = null;
		if(lin == null) throw new IOException("End of file");
		return lin;
	}
	
	/**
	 * Consumes one line whether or not it matches. Only the first comma field is kept, and it is
	 * split at colons: "Clinician: AB,," returns "AB". Only the text between the first and second
	 * colon is returned, so "Name: x:y" gives "x".
	 */
	public String getNextTag(String tag, boolean allowNull) throws IOException {
		String line = getNextLine();
		StringTokenizer t1 = new StringTokenizer(line,delim);
		if(t1.hasMoreTokens()) line = t1.nextToken();

		StringTokenizer toks = new StringTokenizer(line,":");
		if(toks.countTokens() >= 2) {
			if(toks.nextToken().equalsIgnoreCase(tag))
				return toks.nextToken().trim();
		}
		
		if(allowNull) return null;
		throw new IOException("Invalid Line ["+curLine+"] \""+line+"\"");
	}
	
	/**
	 * Discards lines until a Session Date tag appears. The next seven lines must carry the
	 * remaining tags in exactly this order, or an IOException reports the line. The returned
	 * prefix ends with a delimiter so processSession can append the counts.
	 */
	public String processSessionHeader() throws IOException{
		String date = getNextTag("Session Date",true);
		while(date == null) {
			date = getNextTag("Session Date",true);
		}
		System.out.println("Date = "+date);
		String clinician = getNextTag("Clinician",false);
		String name = getNextTag("Name",false);
		String aid = getNextTag("aid",false);
		String pmode = getNextTag("Presentation Mode",false);
		String stxt = getNextTag("Story Text File",false);
		String nrep = getNextTag("Number of Repetitions Allowed",false);
		// A non-integer value throws NumberFormatException, which processAll reports like any
		// other failure.
		mNReps = Integer.parseInt(nrep);
		String timeallowed = getNextTag("Time Allowed",false);

		String hdr = name+delim+date+delim+clinician+delim;
		return hdr;
	}
	
	/**
	 * Tallies for one data line or one session: words, blocks, bw (distinct blocked words), dw
	 * (words blocked more than nr times), and wordblks, which maps each lowercased word to its
	 * block times in insertion order.
	 */
	static class Stats {
		int nr = 2;  // number of repetitions allowed
		int line = 0;
		
		int words = 0;
		int blocks = 0;
		int bw = 0;
		int dw = 0;
		
		LinkedHashMap<String,Vector<String>> wordblks = new LinkedHashMap<String,Vector<String>>();

		public Stats(int nreps, int ln) {
			nr = nreps;
			line = ln;
		}
		
		public void add(Stats other) {
			words += other.words;
			blocks += other.blocks;
			bw += other.bw;
			dw += other.dw;
			Iterator<String> iter = other.wordblks.keySet().iterator();
			while(iter.hasNext()) {
				String s = iter.next();
				String k = s;
				// Renames a key that is already present instead of merging it: a second "the"
				// becomes "the.1" and a third becomes "the.2". Each line's word entries therefore
				// stay separate, and the same Vector objects are stored.
				int i = 1;
				while(wordblks.containsKey(k)) k = s+"."+(i++);
				wordblks.put(k, other.wordblks.get(s));
			}
		}
		
		// return true if  line recognized, false otherwise
		public boolean processLine(String line) {
			try {			
				// Expected fields: line number, one ignored field, word count, block count b, then
				// b times, then b words. Tracing "3,x,12,2,1.5,2.0,the,cat" gives words 12, blocks
				// 2, the→[1.5] and cat→[2.0]. A missing field throws and returns false, and
				// processLines then drops this Stats with its partial counts.
				StringTokenizer toks = new StringTokenizer(line,delim);
				if(toks.countTokens() < 4) return false;
				// Numbers are parsed as doubles and truncated, so spreadsheet values such as
				// "12.0" are accepted.
				int lnum = (int) Double.parseDouble(toks.nextToken());
				toks.nextToken();
				int w = (int) Double.parseDouble(toks.nextToken()); //words
				words += w;
				int b = (int) Double.parseDouble(toks.nextToken());  // blocks
				blocks += b;
				System.out.println("Line "+lnum+": "+w+"/"+b);
				Vector<String> times = new Vector<String>();
				for(int i=0;i<b;i++) 
					times.add(toks.nextToken());
				
				for(int i=0;i<b;i++) {
					String s1 = toks.nextToken().toLowerCase().trim();
					// A word that is only whitespace is skipped, and its block time is not
					// recorded.
					if(s1.length() < 1) continue;
					if(!wordblks.containsKey(s1)) {
						Vector<String> v = new Vector<String>();
						wordblks.put(s1, v);
					}
					wordblks.get(s1).add(times.get(i));
				}				
				// Adds the distinct words of this Stats' map, so each line needs a Stats of its own
				// (see processLines and TrackingTest.dumpLine) for BW to count a line's words once.
				bw += wordblks.keySet().size();
				System.out.println("   BW = "+wordblks.keySet().size());
								
				Iterator<String> iter = wordblks.keySet().iterator();
				while(iter.hasNext()) {
					String s1 = iter.next();
					System.out.println(s1+": "+wordblks.get(s1).size());
					// With nr 2, a word holding three block times adds one to dw; two times do
					// not.
					if(wordblks.get(s1).size() > nr) {
						dw++;
					}
				}
		
				return true;
			} catch(Exception e) {
				return false;
			}

		}
	}
	
	/**
	 * Skips to the first line starting with "Line", then reads data lines until one is not
	 * recognised or the input ends. That final line is put back, so the next header search sees
	 * it: it may be the next session's date.
	 */
	public Stats processLines(int nr) throws IOException {
		// The row starting with "Line" is the column heading and is not tallied. If the input ends
		// while searching for it, the IOException leaves the method and ends processAll.
		String line = getNextLine();
		while(!line.startsWith("Line")) {
			line = getNextLine();
		}
		
		// Each line gets its own Stats, as in TrackingTest.dumpLine, merged into the session's.
		Stats s = new Stats(nr,-1), ls = null;
		try {
			// A fresh Stats is created for every line; the loop stops at the first line that
			// processLine rejects.
			while( (ls = new Stats(nr,-1)).processLine(line = getNextLine()) ) {
				s.add(ls);
			}
		} catch(IOException eof) {
			// A log that ends on a data line, as when the program was closed during a test, still
			// gives its session.
			line = null;
		}
		mPushedBack = line;
		// The put-back line will be counted again by getNextLine when it is reread.
		curLine--;
		
		return s;
	}
	
	/**
	 * Row layout: name, date and clinician from the header, then WT, B, BW, PB and PBW, in the
	 * same order as writeHeader.
	 */
	public String processSession() throws IOException {
		String out = processSessionHeader();
		
		Stats stats = processLines(mNReps);
	
		// WT,B,BW,PB,PBW header
		float pbw = (float) stats.bw / stats.words; 
		float pb = (float) stats.blocks / stats.words;
		out += stats.words + delim;
		out += stats.blocks + delim;
		out += stats.bw + delim;
		out += pb+ delim;
		out += pbw;
		
		return out;
	}

	public void writeHeader() throws Exception {
		PrintWriter writer = openWriter();
		writer.println("Name"+delim+"Date"+delim+"Clinician"+delim+"WT"+delim+"B"+delim+"BW"+delim+"PB"+delim+"PBW");
		writer.close();
	}
	
	/**
	 * The loop only ends by an exception, so a normal run also ends by throwing: the end-of-input
	 * IOException comes back rewrapped with curLine and the exception's class name. The reader is
	 * closed either way.
	 */
	public void processAll() throws IOException {
		try {
			while(true) {
				String line = processSession();
				// The header is written only for a new file, so appending to an existing output
				// adds no second header line.
				if(!outf.exists()) writeHeader();
				PrintWriter writer = openWriter();
				writer.println(line);
				writer.close();
			}
		}
		catch(Exception e) {
			throw new IOException("At line "+curLine+": "+JMainFrame.getUnqualifiedClassName(e)+" ("+e.getMessage()+")");
		}
		finally {
			reader.close();
		}
	}
	
	/**
	 * Runs processAll on one fixed pair of input and output files.
	 */
	public static void test() throws Exception {
		File dir = new File("c:/documents and settings/user/my documents/work/project/tracking/new folder");
		File inf = new File(dir,"-(gu01)-log(1).xls");
		File outf = new File(dir,"out.txt");
		RecoverBlockedWordData ex = new RecoverBlockedWordData(inf, outf);
		ex.processAll();
	}
	
	/**
	 * Both file choosers share the extension filter and start in getDataDir. The Runnable passed
	 * to getDialog reads the chosen files and runs processAll, reporting any exception in a
	 * message box.
	 */
	public static void showDialog() {
		final FileFilter ff = new FileFilter() {
			@Override
			public String getDescription() {
				return "XLS, CSV and TXT files";
			}

			@Override
			public boolean accept(File f) {
				// Directories are accepted so the chooser can navigate into them.
				if(FileUtils.getExtension(f).equalsIgnoreCase("xls")) return true;
				if(FileUtils.getExtension(f).equalsIgnoreCase("csv")) return true;
				if(FileUtils.getExtension(f).equalsIgnoreCase("txt")) return true;
				if(f.isDirectory()) return true;
				return false;
			}
		};
		final String tagLogFile = "Log File";
		final String tagOutFile = "Output File";
		final JInputPane p = new JInputPane();

		JInputPane.FileItem item = new JInputPane.FileItem(tagLogFile, null, 70);
		item.getChooser().setFileFilter(ff);
		p.addItem(item);
		item.getChooser().setCurrentDirectory(getDataDir());
		
		item = new JInputPane.FileItem(tagOutFile, null, 70);
		item.getChooser().setFileFilter(ff);
		p.addItem(item);
		item.getChooser().setCurrentDirectory(getDataDir());

		p.addBoolean("Append to output file",true);
		
		p.setCancelButtonText("Quit");
		p.setOKButtonText("Process Log File");
		JDialog d = p.getDialog(null,"Recover TrackingTest Blocked Word Data", JInputPane.NoExitOnOK, new Runnable(){
			public void run() {
				try {
					File inf = p.fileValue(tagLogFile);
					File outf = p.fileValue(tagOutFile);
					
					// The same filter that drives the choosers checks the typed output name.
					if(!ff.accept(outf)) {
						JOptionPane.showMessageDialog(p,"Output File extension must be XLS, CSV or TXT","Invalid output file",JOptionPane.ERROR_MESSAGE);
						return;
					}

					// When appending is off, the old output is deleted so processAll starts a new
					// file that begins with a header.
					if(outf.exists() && (!p.booleanValue("Append to output file"))) 
						outf.delete();
					
					RecoverBlockedWordData ex = new RecoverBlockedWordData(inf, outf);
					ex.processAll();
				} catch(Exception e) {
					// The end-of-input message from processAll is shown here as well, after a
					// successful run.
					JOptionPane.showMessageDialog(p,"Processing Terminated\n"+e.getMessage(),"Attention",JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		d.setVisible(true);
	}

	/**
	 * Sets the default directory before the dialog is built, then opens it.
	 */
	public static void main(String[] args) throws Exception {
		FileUtils.setDefaultDir(new File("c:/Documents and Settings/user/my documents/work/project/tracking/new folder"));
		showDialog();
	}
}
