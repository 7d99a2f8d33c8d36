package com.alteren.statutil;

import com.alteren.util.DelimitedDataReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Sequential T Test
 *
 */
public class SequentialTTest {

	/**
	 * Selects a row of TEST_C by exact double equality, so any other level finds no row.
	 */
	public static final double C_LEVEL_95 = 0.95;

	/**
	 * Stores the original data
	 */
	private double[] m_Data = null;

	/**
	 * Stores the range mean data
	 */
	private double[] m_Means = null;

	/**
	 * Stores the sigma data
	 */
	private double[] m_Sigmas = null;

	/**
	 * Critical value information for
	 * the 0.95 value
	 */
	public static final double[][] TEST_C = {
		{ C_LEVEL_95, 6.31, 2.92, 2.35, 2.13, 2.02, 1.94, 1.9, 1.86, 1.83, 1.81, 1.8, 1.78, 1.77, 1.76, 1.753, 1.745, 1.74, 1.734, 1.729 }
	};

	/**
	 * Confidence level
	 */
	private double m_CLevel = C_LEVEL_95;

	/**
	 * Returned by the Test functions
	 * to indicate that an observation
	 * represented a rise in the mean
	 * of observations
	 */
	public static final int TT_RISE = 1;

	/**
	 * Returned by the test functions
	 * to indicate that an observation
	 * represented a drop in the mean
	 * of observations
	 */
	public static final int TT_FALL = -1;

	/**
	 * Returned by the test functions
	 * if a point is determined to be
	 * interesting but the direction
	 * is unknown
	 */
	public static final int TT_ANY = 0;

	/**
	 * Constructs a new Sequential T Test
	 */
	public SequentialTTest() {
		
	}

	/**
	 * Constructs a new Sequential T Test
	 * using the specified observations
	 * @param data
	 */
	public SequentialTTest(double[] data) {
		m_Data = new double[data.length];
		System.arraycopy(data, 0, m_Data, 0, data.length);
	}

	/**
	 * Calculates all values for the test
	 * if needed
	 */
	private void calc() {
		// A test built without data has nothing to compute.
		if (m_Data == null) {
			return;
		}

		m_Means = new double[m_Data.length];
		m_Sigmas = new double[m_Data.length];

		StatArray temp = new StatArray();

		double k;

		for (int i=0; i<m_Data.length; i++) {
			//add a value to the array
			temp.add(m_Data[i]);

			// Means are cumulative: m_Means[i] covers points 0..i.
			m_Means[i] = temp.getMean();
			
			// A single point has no spread, so m_Sigmas[0] stays 0.
			if (i>0) {
				// Scales the sample variance SSD/(n-1) by 1 + 1/n. With points 1 and 3: n = 2, SSD
				// = 2, k = 1.5, sigma = sqrt(3), about 1.73.
				k = (1 + 1/((double)temp.getN())) / (temp.getN()-1);

				m_Sigmas[i] = Math.sqrt(k * temp.getSSD());
			}
		}
	}

	/**
	 * Finds the first index which is
	 * significant under the standard
	 * T Test for any direction
	 * @return
	 */
	public int findDif() {
		return findDif(TT_ANY, 2);
	}

	/**
	 * Calls findDif(direction, 2)
	 * @param direction
	 * @return
	 */
	public int findDif(int direction) {
		return findDif(direction, 2);
	}

	/**
	 * Finds the first index which is
	 * significant under the standard
	 * T Test for the specified direction
	 * @param direction
	 * @return
	 */
	public int findDif(int direction, int start) {
		// test(i) uses points 0..i-1 as history and needs i-1 >= 1 for a non-zero sigma, so 2 is
		// the earliest index that can be tested.
		if (start < 2) {
			start = 2;
		}

		// getNC is the length of the level's row, 20 for 0.95, which keeps getC(i-1) in range. For
		// an unknown level it is 0, so the loop never runs.
		for (int i=start; i<getN() && i<getNC(); i++) {
			if (test(i, direction)) {
				if (getDelta(i) < 0) {
					// The sign carries the direction: negative for a fall, positive for a rise. A
					// result of 0 means nothing was found and cannot be an index, because the
					// search starts at 2.
					return -i;
				} else {
					return i;
				}
			}
		}

		return 0;
	}

	/**
	 * @param i
	 * @return
	 */
	public double getC(int i) {
		return getC(i, m_CLevel);
	}

	/**
	 * @param i
	 * @return
	 */
	public static double getC(int i, double level) {
		if (i<1) {
			throw new IllegalArgumentException();
		}

		int c = 0;

		// Each row starts with its confidence level; entry i >= 1 of that row is the critical
		// value returned for i.
		while (c < TEST_C.length && (TEST_C[c].length <= 0 || TEST_C[c][0] != level)) {
			c++;
		}

		if (c < TEST_C.length && i < TEST_C[c].length) {
			return TEST_C[c][i];
		} else {
			throw new IllegalArgumentException("C" + (i-1) + " for " + level + " significance level unknown");
		}
	}

	/**
	 * Returns the confidence level being used in this
	 * test
	 * @return
	 */
	public double getCLevel() {
		return m_CLevel;
	}

	/**
	 * @param val
	 * @param i
	 * @return
	 */
	public double getDelta(double val, int i) {
		if (i<1) {
			throw new IllegalArgumentException();
		}

		return (val - getMean(i));
	}

	/**
	 * Returns the difference between the mean
	 * of all observations up to i-1, and the value of observation i
	 * @param i
	 * @return
	 */
	public double getDelta(int i) {
		// Compares point i with the mean of points 0..i-1.
		return (getDelta(getY(i), i-1));
	}

	/**
	 *
	 * @param i
	 * @return
	 */
	public double getMean(int i) {
		if (m_Means == null) {
			calc();
		}

		return m_Means[i];
	}

	/**
	 * Returns the total number of observations
	 * @return
	 */
	public int getN() {
		if (m_Data == null) {
			return 0;
		}

		return m_Data.length;
	}

	/**
	 * Returns the Max Failed Critical Value Index
	 * @return
	 */
	public int getNC() {
		return getNC(m_CLevel);
	}

	/**
	 * Returns the Max Failed Critical Value Index
	 * for the specified significance level
	 * @return
	 */
	public static int getNC(double level) {
		int c = 0;

		while (c < TEST_C.length && (TEST_C[c].length <= 0 || TEST_C[c][0] != level)) {
			c++;
		}

		if (c >= TEST_C.length) {
			return 0;
		}

		return TEST_C[c].length;
	}

	/**
	 *
	 * @param i
	 * @return
	 */
	public double getSigma(int i) {
		if (m_Sigmas == null) {
			calc();
		}

		return m_Sigmas[i];
	}

	/**
	 * Returns the T score of val based on
	 * the values 0...i
	 * @param i
	 * @return
	 */
	public double getT(double val, int i) {
		if (i<1) {
			throw new IllegalArgumentException();
		}

		// Uses the spread of points 0..i; val itself is not included.
		return (getDelta(val, i) / getSigma(i));
	}

	/**
	 * Returns the T score for value indexed i based
	 * on all previous values 0...i-1
	 * @param i
	 * @return
	 */
	public double getT(int i) {
		return (getT(getY(i), i-1));
	}

	/**
	 * Returns the i'th data item
	 * @param i
	 * @return
	 */
	public double getY(int i) {
		return m_Data[i];
	}

	/**
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		BufferedReader sysin = new BufferedReader(new InputStreamReader(System.in));

		System.out.print("Input file: ");

		File f = new File(sysin.readLine());

		System.out.print("Output file: ");

		File of = new File(sysin.readLine());
		PrintStream ofw = new PrintStream(new FileOutputStream(of));
		BufferedReader in = null;

		try {
			in = new BufferedReader(new FileReader(f));
			DelimitedDataReader dr = new DelimitedDataReader(in);

			ofw.println("i\tM\tsigma\tY(i+1)\tDelta\tT\tC");

			double[] numbers;

			for (numbers = dr.getNextSeries(); numbers != null; numbers = dr.getNextSeries()) {
				SequentialTTest t = new SequentialTTest(numbers);

				// Prints rows from the second point up to the first significant one, or to the
				// end of the critical values as findDif does, then a blank line ends each series'
				// block.
				for (int i=1; i<numbers.length-1 && i<t.getNC(); i++) {
					ofw.println((i+1) + "\t" + t.getMean(i) + "\t" + t.getSigma(i) + "\t" + t.getY(i+1) + "\t" + t.getDelta(i+1) + "\t" + t.getT(i+1) + "\t" + t.getC(i));
					
					if (t.test(i+1)) {
						break;
					}
				}

				ofw.println("");

				System.out.println(t.findDif());
			}
		} finally {
			if (in != null)
				in.close();
			ofw.close();
		}
	}

	/**
	 * Modifies the confidence level used for the test
	 * @param newCLevel
	 */
	public void setCLevel(double newCLevel) {
		m_CLevel = newCLevel;
	}

	/**
	 * Tests whether or not the specified (new) value
	 * is significantly different from the current sequence
	 * of data points
	 * @param val
	 * @return
	 */
	public boolean test(double val) {
		return test(val, TT_ANY);
	}

	/**
	 * Tests whether or not the specified (new) value
	 * is significantly different from the current sequence
	 * of data points - in the direction specified:
	 * TT_RISE
	 * TT_FALL
	 * TT_ANY
	 * @param val
	 * @return
	 */
	public boolean test(double val, int dir) {
		//find last dif location
		int i = findDif(dir);

		// The dir argument only steers the search; the direction actually tested is the one found.
		// With a change at i, val is tested against points 0..i. With none, the whole series is
		// the history, and fewer than two points makes i below 1, which throws.
		if (i<0) {
			i = -i;
			dir = TT_FALL;
		} else if (i==0) {
			i = getN()-1;
			dir = TT_ANY;
		} else {
			dir = TT_RISE;
		}

		return test(val, i, dir);
	}

	/**
	 * Tests whether or not the specified (new) value
	 * are significantly different from the currently
	 * specified sequence of values. A dir of TT_RISE
	 * indicates that the value suggests data is above
	 * the sequence, TT_FALL indicates it is below, and
	 * TT_ANY indicates it differing significantly in any
	 * direction.
	 * @param val
	 * @param i
	 * @param dir
	 * @return
	 */
	public boolean test(double val, int i, int dir) {
		if (i<1) {
			throw new IllegalArgumentException();
		}

		double t = getT(val, i);
		// getC throws for i past the row's end, above 19 for 0.95.
		double c = getC(i);

		switch(dir) {
			case TT_FALL:
				if (t < -c) {
					return true;
				} else {
					return false;
				}

			case TT_ANY:
				// The two-sided case reuses the same critical value as the one-sided cases.
				if (t > c || t < -c) {
					return true;
				} else {
					return false;
				}

			case TT_RISE:
				if (t > c) {
					return true;
				} else {
					return false;
				}

			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Tests the difference of the nth (i=n-1) observation
	 * for any direction.
	 * @param i
	 * @return
	 */
	public boolean test(int i) {
		return test(i, TT_ANY);
	}

	/**
	 * Tests the difference of the nth (i=n-1) observation
	 * for the specified direction.
	 * @param i
	 * @param dir
	 * @return
	 */
	public boolean test(int i, int dir) {
		// Point i is tested against points 0..i-1.
		return test(getY(i), i-1, dir);
	}
}
