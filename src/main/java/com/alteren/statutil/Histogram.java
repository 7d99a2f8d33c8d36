package com.alteren.statutil;

import java.util.Random;

/**
 * An integer based Histogram
 */
public class Histogram {

	/**
	 * Invariant: entries always equals the sum of mBins. Every mutator below updates both, which
	 * keeps hashCode consistent with equals.
	 */
	private int entries = 0;

	/**
	 * Upper bounds of every bin but the last, so there is one fewer boundary than bins. They are
	 * expected in ascending order because add(double) takes the first bound the value falls under.
	 */
	private double[] mBoundaries = null;

	private int[] mBins = null;

	private int[] mBinValues = null;

	/**
	 * Constructs a two-bin histogram
	 */
	public Histogram() {
		this(2);
	}

	/**
	 * Constructs a histogram with the same parameters as the provided histogram
	 * @param other
	 */
	public Histogram(Histogram other) {
		this.entries = other.entries;

		mBoundaries = new double[other.mBoundaries.length];
		// Deep copies, so later changes to either histogram never reach the other. Bin values are
		// not carried over, so getBinValue on the copy returns bin indices.
		System.arraycopy(other.mBoundaries, 0, mBoundaries, 0, mBoundaries.length);

		mBins = new int[other.mBins.length];
		System.arraycopy(other.mBins, 0, mBins, 0, mBins.length);
	}

	/**
	 * Constructs a Histogram with the specific boundaries
	 * @param boundaries
	 */
	public Histogram(double[] boundaries) {
		// n boundaries give n+1 bins, so at least one boundary is needed to pass the two-bin
		// check.
		initialize(boundaries.length + 1);

		System.arraycopy(boundaries, 0, mBoundaries, 0, boundaries.length);
	}

	/**
	 * Constructs a Histogram with the specified number of bins
	 * with values separated by 1
	 * @param nbins
	 */
	public Histogram(int nbins) {
		initialize(nbins);
	}

	/**
	 * Initializes the histogram with the specified number of bins
	 * and sets boundaries separated by one
	 * @param nbins
	 */
	protected void initialize(int nbins) {
		if (nbins < 2) {
			throw new IllegalArgumentException("Attempt to create a histogram with fewer than two bins");
		}

		mBins = new int[nbins];
		// Resets entries; the freshly allocated array is already zero.
		clear();

		mBoundaries = new double[nbins-1];
		for (int i=0; i<mBoundaries.length; i++) {
			// Default bounds for 4 bins are 1, 2, 3: values below 1 land in bin 0, values of 3 and
			// above in bin 3.
			mBoundaries[i] = i+1;
		}
	}

	/**
	 * Constructs a histogram with the specific initial values
	 * @param data
	 */
	public Histogram(int[] data) {
		initialize(data.length);

		System.arraycopy(data, 0, mBins, 0, data.length);

		for (int i=0; i<data.length; i++) {
			entries += data[i];
		}
	}

	/**
	 * Adds a series of datapoints to the histogram
	 * @param values
	 */
	public void add(double[] values) {
		for (int i=0; i<values.length; i++) {
			add(values[i]);
		}
	}

	/**
	 * Adds a specific datapoint
	 * @param val
	 */
	public void add(double val) {
		for (int j=0; j<mBins.length; j++) {
			// A value equal to a bound goes to the next bin up. Anything not below the last bound
			// lands in the last bin, including NaN, which compares false with every bound.
			if (j >= mBoundaries.length || val < mBoundaries[j]) {
				//bin j
				add(j);
				break;
			}
		}
	}

	/**
	 * Adds a value to a bin
	 * @param data
	 */
	public void add(int data) {
		// data is a bin index, not a value; outside 0..getBins()-1 the array access throws.
		mBins[data]++;
		entries++;
	}

	/**
	 * Adds the contents of a Histogram to
	 * this one. The number of bins must be
	 * equal.
	 */
	public void add(Histogram other) {
		// Only the bin counts must match; boundaries are not compared.
		if (other.mBins.length != mBins.length) {
			throw new IllegalArgumentException("Number of bins do not match");
		}

		for (int i=0; i<mBins.length; i++) {
			mBins[i] += other.mBins[i];
		}

		entries += other.entries;
	}

	/**
	 * Clears all the bin contents
	 */
	public void clear() {
		if (mBins != null) {
			for (int i=0; i<mBins.length; i++) {
				mBins[i] = 0;
			}
		}

		entries = 0;
	}

	/**
	 * Determines if a histogram is a permutation of
	 * the same object as another histogram based
	 * on the number of elements in each bin, presuming
	 * the same number of total elements
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Histogram)) {
			return false;
		}

		Histogram other = (Histogram)obj;

		if (mBins.length != other.mBins.length) {
			return false;
		}

		for (int i=0; i<mBins.length; i++) {
			if (mBins[i] != other.mBins[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Generates a random binvalue based on percentage weightings
	 * with the specified random number generator
	 * @param r
	 * @return
	 */
	public int genRandom(Random r) {
		double rn = r.nextDouble();
		double pct = 0;
		int i = 0;
		double uniformpercent = 1.0 / mBins.length;

		for (i=0; i<mBins.length-1; i++) {
			// An empty histogram draws uniformly. The last bin is never tested, so it takes all
			// remaining probability, including any left over by rounding. With counts {1,3}, rn
			// below 0.25 gives 0, otherwise 1.
			pct += (entries > 0)? getPercent(i) : uniformpercent;
			if (rn < pct) {
				break;
			}
		}

		return i;
	}

	/**
	 * Returns the number of bins in this histogram
	 * @return 
	 */
	public int getBins() {
		return mBins.length;
	}

	/**
	 * Returns the total number of observations in this histogram
	 * @return
	 */
	public int getN() {
		return entries;
	}

	/**
	 * Returns the number of observations in the specific bin
	 * @param bin
	 * @return
	 */
	public int getN(int bin) {
		return mBins[bin];
	}

	/**
	 * Calculates the mean of all bins: each bin value weighted by its count
	 * @return
	 */
	public double getMean() {
		double rval = 0;

		if (entries == 0) {
			throw new ArithmeticException("Divide by Zero in Histogram.getMean()");
		}

		for (int i=0; i < mBins.length; i++) {
			rval += (double) getBinValue(i) * mBins[i];
		}

		return (rval / entries);
	}

	/**
	 * Returns the relative percent of observations found in the specified bin
	 * @param bin
	 * @return
	 */
	public double getPercent(int bin) {

		if (entries == 0) {
			throw new ArithmeticException("Divide by Zero in Histogram.getPercent()");
		}

		return ((double)mBins[bin]) / entries;
	}

	/**
	 * Returns the upper bound for the specified bin
	 * @param i
	 * @return
	 */
	public double getBound(int i) {
		return mBoundaries[i];
	}

	/**
	 * Returns the numerical bin value used for output/input purposes
	 * for a given bin index
	 * @param i
	 * @return
	 */
	public int getBinValue(int i) {
		if (mBinValues == null) {
			return i;
		}

		return mBinValues[i];
	}

	/**
	 * Sets the bin values
	 * @param vals
	 */
	public void setBinValues(int[] vals) {
		if (vals.length != mBins.length) {
			throw new IllegalArgumentException("Invalid number of bins");
		}

		// Keeps the caller's array, so later changes to it show through here.
		mBinValues = vals;
	}

	/**
	 * Sets the bin values to sequential
	 * values that start from start and
	 * are incremented by step
	 * @param start
	 * @param step
	 */
	public void setBinValues(int start, int step) {
		mBinValues = new int[mBins.length];

		int val = start;

		for (int i=0; i<mBins.length; i++) {
			// Start 10 with step 5 over three bins gives 10, 15, 20.
			mBinValues[i] = val;

			val += step;
		}
	}

	/**
	 * Returns the total number of observations
	 * in this histogram
	 */
	public int hashCode() {
		return entries;
	}

	/**
	 * Clears all values in this histogram, and then
	 * sets the first bin to n with all the remaining
	 * bins set to zero
	 * @param n
	 */
	public void initPermutation(int n) {
		// Starting state for nextPermutation: all n observations in the first bin.
		clear();

		mBins[0] = n;
		entries = n;
	}

	/**
	 * Returns the hypothetical similarity coefficent (HSC) of
	 * two histograms.
	 * Each histogram must possess equals number of bins.
	 * The HSC is defined as:
	 * HSC = (1/N1N2) (R0/2+R1+...+R(n-1))
	 * where:
	 * N1 = total number of observations in histogram 1
	 * N2 = total number of observations in histogram 2
	 * Ri = sum(x(j-i) x'j, j=i..n-1)
	 * xi = the number of observations in the ith bin of the 1st histogram
	 * x'i = the number of observations in the ith bin of the 2nd histogram
	 * n = the number of bins
	 */
	public double hsc(Histogram other) {
		if (getBins() != other.getBins()) {
			throw new IllegalArgumentException("Number of bins must be equal");
		}

		int n = getBins();

		double sum;
		double j;

		double hsc = 0;

		for (int i=0; i<n; i++) {
			sum = 0;
			for (j=i; j<n; j++) {
				sum += (double) getN((int)(j-i)) * other.getN((int)j);
			}

			//special case: divide the zero-offset sum by two
			if (i == 0) {
				sum /= 2;
			}

			hsc += sum;
		}

		// On main's data: R0/2 = 4.5, R1 to R4 are 11, 12, 8 and 2, total 37.5, and 37.5 / (10 *
		// 5) = 0.75. If either histogram is empty, the double division gives NaN or infinity
		// rather than throwing.
		hsc /= ((double) getN() * other.getN());

		return hsc;
	}

	/**
	 * Returns the assymptotic variance of the hs coefficent:
	 * (m+n+1) / 12mn
	 */
	public double hscvar(Histogram other) {
		double m = getN();
		double n = other.getN();

		// With m = 10 and n = 5 this is 16 / 600, about 0.027; an empty histogram makes it
		// infinite or NaN.
		double var = (m+n+1)/(12*m*n);

		return var;
	}

	/**
	 * Tests the class
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		Histogram h1 = new Histogram(new int[] { 2, 4, 2, 1, 1});
		Histogram h2 = new Histogram(new int[] { 0, 1, 1, 2, 1});

		System.out.println(h1 + " " + h2);

		System.out.println(h1.hsc(h2));

	}

	/**
	 * Shifts the next permutation of numbers
	 * into the histogram - where the next
	 * permutation occurs when a single digit
	 * in one bin is increased by one and
	 * the digits in all remaining are decreased
	 * so that they sum to the total for all
	 * digits.
	 */
	public boolean nextPermutation() {
		// Steps through every way of spreading the fixed total over the bins, so entries never
		// changes. For 2 over 3 bins from initPermutation: 2.0.0, 1.1.0, 1.0.1, 0.2.0, 0.1.1,
		// 0.0.2, then false with the bins left as they are.
		int i;
		final int endi = mBins.length-1;

		//find last element that is not empty
		for (i = endi; i>=0; i--) {
			if (mBins[i] != 0) {
				break;
			}
		}

		//if all bins empty - done
		if (i < 0) {
			return false;
		}

		//if this is not the last bin
		//move one observation one bin to the right
		if (i < endi) {
			mBins[i]--;
			mBins[i+1]++;

			return true;
		}

		//else, find second to last element that is not empty
		for (i=endi-1; i>=0; i--) {
			if (mBins[i] != 0) {
				break;
			}
		}

		//if all bins empty - done
		if (i<0) {
			return false;
		}

		//increase i + 1
		mBins[i]--;
		mBins[i+1]++;

		//move the contents of the last bin to bin i+1
		if (i+1 != endi) {
			// Folds the last bin into bin i+1 so the walk restarts from there.
			mBins[i+1] += mBins[endi];
			mBins[endi] = 0;
		}

		return true;
	}

	/**
	 * Returns a period-delimited string
	 * of all observations in all bins
	 */
	public String toString() {
		String s = "" + mBins[0];

		for (int i=1; i<mBins.length; i++) {
			s += ".";
			s += mBins[i];
		}

		return s;
	}
}
