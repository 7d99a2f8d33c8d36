package com.alteren.tracking;

import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class TrackingLine {
	
	//  Accented characters and their plain ASCII replacements,
	//  matched by position.
	private static final String PLAIN_ASCII = "AaEeIiOoUuAaEeIiOoUuYy"
		+"AaEeIiOoUuYyAaEeIiOoUuYy"
		+"AaEeIiOoUuYyAaCc";

	/**
	 * Each character here is replaced by the PLAIN_ASCII character at the same index, so both
	 * strings must keep the same length and order; add or remove entries in pairs.
	 */
	private static final String UNICODE = ""
		+"ÀàÈèÌìÒòÙù"
		+"ÁáÉéÍíÓóÚúÝý"
		+"ÂâÊêÎîÔôÛûŶŷ"
		+"ÂâÊêÎîÔôÛûŶŷ"
		+"ÄäËëÏïÖöÜüŸÿ"
		+"ÅåÇç";

	
	public static char convertNonAscii(char c)
	{
		// indexOf returns the first match, so a character listed twice always maps through its
		// first position.
		int pos = UNICODE.indexOf(c);
		if (pos > -1)
		{
			return PLAIN_ASCII.charAt(pos);
		}
		
		return c;
	}
	
	static final String SPLIT_MARKER = "/";
	// phrase marker; not kept in the word list
	
	public static String clean(String text)
	{
		// removes markup characters from the input leaving only word chars for matching
		String str = "";
		StringBuffer clean = new StringBuffer();
		for (int i=0; i<text.length(); i++)
		{
			char c = text.charAt(i);
			// Keeps straight and curly apostrophes and hyphens so contractions and hyphenated
			// words stay whole; all other punctuation and whitespace is dropped, and text with no
			// letters or digits gives an empty string.
			if (Character.isLetterOrDigit(c) || c=='\'' || c=='\u2019' || c=='-')
			{
				// The ASCII fold runs after the filter, so accented letters pass isLetterOrDigit
				// and are then reduced to plain letters.
				clean.append(convertNonAscii(c));
			}
		}
		str = clean.toString();
		return str;
	}
	
	public String getCleanWord(int w)
	{
		// same as getWord, except clean() applied
		return clean(getWord(w));
	}
	
	
	final static int BEGIN=0;
	final static int END=1;
	
	// -------------- sub-class Block -------------------
	class Block
	{
		TrackingLine lin = null;
		int word = -1;
		Date when = null;
		
		public Block(int w)
		{
			lin = TrackingLine.this;
			word = w;
			when = new Date();
		}
		
		public String getWordText()
		{
			return lin.getWord(word);
		}

		public String getCleanWordText()
		{
			return lin.getCleanWord(word);
		}
		
		public boolean isSameWord(Block other)
		{
			if ((other.lin==lin) && (other.word==word))
			{
				return true;
			}
			return false;
		}
		
		public boolean isSameLine(Block other)
		{
			if (other.lin==lin)
			{
				return true;
			}
			return false;
		}
	}
	
	// -------------- main class TrackingLine -------------------

	int[] mSplits = null;
		//  this array holds the word indices of phrase splits as read from
		//  lines bearing slash ("/") markers, or is null if no markers found in line.
		//  each split is the index of the first word of a phrase.
	int mNumRepeatVersions = 1;
		//  highest block number used in video suffixes
	protected String[] mWords = null;
		//  holds the words in the line, from which all reporting is generated
	Vector mBlocks = new Vector();
		//  holds the blocks entered for this line
	int mSplitIx = -1;
		//  the token index of the last split marker, or -1 if no split
	String mStoryName = null;
	int mLineNum = -1;
	Date mTime = null;

	public void removeLastBlock()
	{
		if ((mBlocks==null) || (mBlocks.size()<1))
		{
			return;
		}
		mBlocks.remove(mBlocks.size()-1);
	}

	public void addBlock(int word)
	{
		if (mBlocks==null) mBlocks = new Vector();
		mBlocks.add(new Block(word));
	}
	
	public int getBlockCount(int word)
	{
		if (mBlocks==null) return 0;
		int n=0;
		for (int i=0; i<mBlocks.size(); i++)
		{
			Block b = (Block)mBlocks.get(i);
			// A negative word index counts every block on the line.
			if ((b.word==word) || (word<0))
			{
				n++;
			}
		}
		return n;
	}
	
	// note: phrase numbers run from 0 to n-1, where n = number of splits+1
	// splits are always words > 0
	
	private int getFirstWordOfPhrase(int j)
	{
		if (mSplits==null) return 0;  //  no splits => only one phrase
		// get first word index in phrase, 0-based
		
		// j must be in range from 0 to n-1
		return (j==0) ? 0 : mSplits[j-1];
	}
	
	private int getLastWordOfPhrase(int j)
	{
		// mSplits[j] gives the first word index of phrase j+1
		if (mSplits==null) return mWords.length-1;   //  single phrase
		// The last phrase runs to the final word; any other phrase ends just before the next
		// split. For "a b / c d / e", mSplits = {2, 4}, so the phrases cover words 0-1, 2-3 and
		// 4-4.
		return (j>=mSplits.length) ? (mWords.length-1) : (mSplits[j]-1);
	}
	
	private int getPhraseFor(int word)
	{
		if (mSplits!=null)
		{
			// The bound is <= because n splits give n+1 phrases.
			for (int j=0; j<=mSplits.length; j++)  //  there are n+1 phrases, n splits
			{
				if ((word<=(getLastWordOfPhrase(j))) && (word >= (getFirstWordOfPhrase(j))))
				{
					return j;
				}
			}
			return 0;  //  should never get here
		}
		
		return 0;   // always first phrase no splits
	}
	
	public int getWordCount()
	{
		return mWords.length;
	}
	
	public int getPhraseBlockCount(int word)
	{
		// sum up all block counts for words of containing phrase
		int ct = 0;
		int j = getPhraseFor(word);
		for (int i=getFirstWordOfPhrase(j); i<=getLastWordOfPhrase(j); i++)
		{
			ct += getBlockCount(i);
		}
		return ct;
	}
	
	public int getHalflineBlockCount(int word)
	{
		// sum up all block counts for words of containing half-line
		int ct = 0;
		// With a single marker, mSplitIx equals the index of the first word after it; for "a b /
		// c" it is 2.
		if (word < mSplitIx)
		{
			for (int i=0; i<mSplitIx; i++)
			{
				ct += getBlockCount(i);
			}
			return ct;
		}
		else
		{
			for (int i=mSplitIx; i<mWords.length; i++)
			{
				// With no marker mSplitIx is -1, so the loop starts at -1; skipping that index
				// sums the whole line.
				if (i<0) continue;
				ct += getBlockCount(i);
			}
			return ct;
		}
	}
	
	public Block getLastBlock()
	{
		if ((mBlocks==null) || (mBlocks.size()<1)) return null;
		return (Block)mBlocks.get(mBlocks.size()-1);
	}
	
	public void reset()
	{
		mBlocks = new Vector();
		mTime = null;
	}
	
	/**
	 * Returns the suffix of the video file for a word.
	 * Suffixes are a letter (phrase) followed by an integer (block count,
	 * capped at mNumRepeatVersions), except that for phrases, the block
	 * count gives the total number of blocks for the entire phrase.
	 */
	
	public String getVideoSuffix(int word) {
		return getVideoSuffix(word, false);
	}
	public String getVideoSuffix(int word, boolean isPhrase)
	{
		String suffix = "";
		int bc = 0;
		if (isPhrase) {
			bc = getPhraseBlockCount(word);		
		} else {
			bc = getBlockCount(word);
		}
		// The phrase index becomes a letter: phrase 0 is 'a', phrase 2 is 'c'.
		suffix = suffix + (char)('a'+getPhraseFor(word));		
		// The count is capped, so with mNumRepeatVersions = 1 a count of 5 gives "a1", while 0
		// blocks gives "a0".
		if (bc>mNumRepeatVersions)
		{
			suffix = suffix + mNumRepeatVersions;
		}
		else
		{
			suffix = suffix + bc;
		}
		return suffix;
	}

	/**
	 * Returns the name of the video associated with the line.  This does
	 * not include the video file path. Ex: "StoryName-LineNum"
	 */
	
	public String getVideoFileName()
	{
		return getVideoFileName(-1);
	}
	
	public String getVideoFileName(int word) {
		return getVideoFileName(word, false);
	}
	
	public String getVideoFileName(int word, boolean isHalfLine)
	{	
		if(word >= 0) {	
			// For example, story "untitled", line 0 and word 3 in the second phrase with one block
			// gives "untitled-0b1".
			return mStoryName + "-" + mLineNum + getVideoSuffix(word, isHalfLine);
		} else {
			return mStoryName + "-" + mLineNum;
		}
	}
	
	public void setStory(String sname, int lineno) {
		mStoryName = sname;
		mLineNum = lineno;
	}

	public void initialize(String line)
	{
		initialize("untitled", 0, line);
	}
	
	public void initialize(String story, int lnum, String line)
	{
		mStoryName = story;
		mLineNum = lnum;
		
		String line1 = "";
		for (int i=0; i<line.length(); i++)
		{
			// Spaces around each slash make the marker its own token, so "word/word" splits as
			// well as "word / word".
			if (line.charAt(i)==SPLIT_MARKER.charAt(0))
			{
				line1 = line1 + " / ";
			}
			else
			{
				line1 = line1 + line.charAt(i);
			}
		}
		line = line1;
		
		StringTokenizer toks = new StringTokenizer(line);
		Vector temp = new Vector();
		Vector tempSpl = new Vector();
		mSplitIx = -1;
		for(int i=0; toks.hasMoreTokens(); i++)
		{
			String ttok = toks.nextToken();
			if (ttok.equals(SPLIT_MARKER))
			{
				mSplitIx = i;
				// The split stores the index of the next word; a marker before any word records
				// nothing.
				if (temp.size()>0) tempSpl.add(new Integer(temp.size()));
			}
			else
			{
				temp.add(ttok);
			}
		}
		mWords = new String[temp.size()];
		for (int i=0; i<temp.size(); i++)
		{
			mWords[i] = (String)temp.get(i);
		}
		if (tempSpl.size()>0)
		{
			mSplits = new int[tempSpl.size()];
			for (int i=0; i<tempSpl.size(); i++)
			{
				mSplits[i] = ((Integer)tempSpl.get(i)).intValue();
			}
		}
		else
		{
			mSplits = null;
		}
	}
	
	public String getLine()
	{
		// An empty line gives null, not an empty string.
		if ((mWords==null) || (mWords.length<1)) return null;
		String out = mWords[0];
		for (int i=1; i<mWords.length; i++)
		{
			out = out + " " + mWords[i];
		}
		return out;
	}
	
	public int charLength() {
		// This guard avoids calling length() on the null that getLine returns for an empty line.
		if (wordLength() == 0) return 0;
		return getLine().length();
	}
	
	
	public int wordLength() { return (mWords==null) ? 0 : mWords.length; }
	
	public String getWord(int i) { return mWords[i]; }
	
	/**
	 * Offsets assume the single-space join used by getLine: for "aaa bb c", word 2 starts at
	 * 3+1+2+1 = 7.
	 */
	public int wordStart(int i) {
		int pos = 0;
		for (int ii=0; ii<i; ii++) {
			pos += mWords[ii].length()+1;
		}
		return pos;
	}
	
	/** last char index, e.g., 
	 * line = aaa bb c
	 *        0123456789
	 * word 0: start = 0, stop = 2
	 * word 1: start = 4, stop = 5
	 * etc.
	 */
	public int wordStop(int i) { return wordStart(i) + mWords[i].length()-1; }
	
	public int wordAt(int pos) {
		for (int i=0; i<wordLength(); i++) {
				// The position just past a word (the space after it, or the end of the line) still
				// counts as that word.
				if ((pos>=wordStart(i)) && (pos<=(wordStop(i)+1)))
				{
					return i;
				}
		}
		return -1;
	}
	
	public int phraseStart(int word)
	{
		return wordStart(getFirstWordOfPhrase(getPhraseFor(word)));
	}
	
	public int phraseStop(int word)
	{
		return wordStop(getLastWordOfPhrase(getPhraseFor(word)));
	}

	public int halfStart(int word)
	{
		if (word<mSplitIx)
		{
			return 0;
		}
		else
		{
			if (mSplitIx<0) return 0;
			return wordStart(mSplitIx);
		}
	}
	
	public int halfStop(int word)
	{
		// With no marker mSplitIx is -1, so every word falls here and the whole line length is
		// returned, one past the last character, unlike wordStop.
		if (word>=mSplitIx)
		{
			return charLength();
		}
		else
		{
			return wordStop(mSplitIx-1);
		}
	}
	
	public String phrase(int word)
	{
		String out = "";
		int phr = getPhraseFor(word);
		for(int j=getFirstWordOfPhrase(phr); j<=getLastWordOfPhrase(phr); j++)
		{
			// Each word is followed by a space, including the last one.
			out = out + mWords[j] + " ";
		}
		return out;
	}

	public String halfLine(int word)
	{
		int start,stop;
		if (word>=mSplitIx)
		{
			// With no marker the half-line is the whole line.
			start = (mSplitIx<0) ? 0 : mSplitIx;
			stop = mWords.length;
		}
		else
		{
			start = 0;
			stop = mSplitIx;
		}
		String out = mWords[start];
		for(int i=start+1; i<stop; i++)
		{
			out = out + " " + mWords[i];
		}
		return out;
	}

	public TrackingLine() {}
	
	public TrackingLine(String lin)
	{
		initialize(lin);
	}
	
	public TrackingLine(String name, int lno, String line)
	{
		initialize(name, lno, line);
	}
	
	public static void main(String[] args) {

	}

	@Override
	public String toString() {
		return getLine();
	}
}
