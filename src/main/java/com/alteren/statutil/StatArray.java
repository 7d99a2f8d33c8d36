package com.alteren.statutil;

import JSci.awt.AbstractGraphModel;
import JSci.awt.Graph2DModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

/**
 * Stores statistics calculated over an ArrayList
 * already having a mean and variance taken over it
 * as well as convinience functions for processing
 * a list of values.
 */
public class StatArray extends AbstractGraphModel implements StatValue, Graph2DModel, Serializable {
	/**
	 * n counts every value added; data holds only logged values, so data.size() can be smaller
	 * than n.
	 */
	private int n = 0;

	/**
	 * Stores a reference to all data
	 */
	private ArrayList data = new ArrayList();
	private double sum = 0;
	private double ssq = 0;
	private double min = Double.NaN;
	private double max = Double.NaN;

	/**
	 * Logging is on by default, keeping every value.
	 */
	private boolean logData = true;
	private boolean keepMinMax = true;

	/**
	 * Log mod indicates logging a value for every Nth datapoint, 1 indicates log every datapoint
	 */
	private int logMod = 1;

	/**
	 * Constructs a new empty StatArray
	 */
	public StatArray() {

	}

	/**
	 * Constructs a StatArray over the specified
	 * doubles
	 * @param points
	 */
	public StatArray(double[] points) {
		add(points);
	}

	/**
	 * Constructs a new StatArray that is
	 * reponsible for logging all points at
	 * the interval specified
	 * @param ilogmod
	 */
	public StatArray(int ilogmod) {
		if (ilogmod>0) {
			logData = true;
			logMod = ilogmod;
		} else {
			// A non-positive interval turns logging off; logMod stays 1.
			logData = false;
		}
	}

	/**
	 * Constructs a new StatArray that is responsible
	 * for logging all points if specified
	 * @param blog
	 */
	public StatArray(boolean blog) {
		this(blog?1:-1);
	}

	/**
	 * Constructs a new StatArray from the specified StatArray
	 * @param other
	 */
	public StatArray(StatArray other) {
		// The list is new, but its elements are shared with other.
		this.data = new ArrayList(other.data);
		this.keepMinMax = other.keepMinMax;
		this.logData = other.logData;
		this.logMod = other.logMod;
		this.max = other.max;
		this.min = other.min;
		this.n = other.n;
		this.ssq = other.ssq;
		this.sum = other.sum;
	}

	/**
	 * Adds an array of values to this
	 * statistic array
	 * @param vals
	 */
	public void add(double[] vals) {
		for (int i=0; i<vals.length; i++) {
			add(vals[i]);
		}
	}

	/**
	 * Adds a double to this statistic array
	 * @param val
	 */
	public void add(double val) {
		// n is read before addUtil increments it, so the first value is always logged. With logMod
		// 3, observations 0, 3, 6 and so on are kept.
		if (logData && n%logMod==0) {
			data.add(new StatDouble(val));
		}
		
		addUtil(val);
	}

	/**
	 * Adds a StatValue to this array
	 * @param v
	 */
	public void add(StatValue v) {
		if (this.isLogData() && n%logMod==0) {
			// Stores the object itself, while the totals take only its current value. If the
			// object changes later, the logged entry and the running totals differ.
			data.add(v);
		}

		addUtil(v.getValue());
	}

	/**
	 * Adds n datapoints with the specified mean and standard deviation
	 * using a gaussian distribution from the specified generator
	 * @param n
	 * @param mean
	 * @param sd
	 * @param r
	 */
	public void addGaussian(int n, double mean, double sd, Random r) {
		for (int i=0; i<n; i++) {
			add(mean + sd*r.nextGaussian());
		}
	}

	/**
	 * Adds all of the data from a histogram
	 * @param h
	 */
	public void add(Histogram h) {
		for (int i=0; i<h.getBins(); i++) {
			for (int j=0; j<h.getN(i); j++) {
				add(h.getBinValue(i));
			}
		}
	}

	/**
	 * Computes the util stats when information is added
	 * @param val
	 */
	private void addUtil(double val) {
		if (keepMinMax) {
			// NaN marks that no value has been seen yet, so the first value seeds both min and
			// max.
			min = ((Double.isNaN(min) || val < min)? val:min);
			max = ((Double.isNaN(max) || val > max)? val:max);
		}
		n++;
		ssq += val*val;
		sum += val;
	}

	/**
	 * Clears all information from the StatArray
	 */
	public void clear() {
		data.clear();
		ssq = 0; sum = 0; min = Double.NaN; max = Double.NaN; n = 0;
	}

	/**
	 * @param direction
	 * @param minDuration
	 * @return
	 */
	public int findChange(int direction, int minDuration) {
		//TODO: Implement
		return 0;
	}

	/**
	 * @param direction
	 * @param minDuration
	 * @param level
	 * @return
	 */
	public int findChange(int direction, int minDuration, double level) {
		//TODO: Implement
		return 0;
	}

	/**
	 * Implemented from Graph2DModel
	 */
	public void firstSeries() {

	}

	/**
	 * Returns the relative ith datapoint added
	 * <b>if</b> this StatArray is responsible
	 * for logging all points added to it, if
	 * not then this function will return null
	 * @param i
	 * @return
	 */
	public StatValue get(int i) {
		if (isLogData()) {
			// The index counts logged values, which match observation numbers only when logMod is
			// 1.
			return (StatValue)data.get(i);
		}

		return null;
	}

	/**
	 * Returns all the values stored in this
	 * StatArray
	 * @return
	 */
	public double[] getArray() {
		return getArray(0, getN());
	}

	/**
	 * Returns the last N - i elements of the
	 * array
	 * @param i
	 * @return
	 */
	public double[] getArray(int i) {
		return getArray(i, getN()-i);
	}

	/**
	 * Returns n elements of the array starting
	 * at index i
	 * @param i
	 * @return
	 */
	public double[] getArray(int i, int n) {
		// A range running past the end returns everything from i instead.
		if (i+n > getN()) {
			return getArray(i);
		}

		double[] arr = new double[n];

		for (int ix=0; ix<n; ix++) {
			// Needs logging with logMod 1; without logging, get returns null and this throws.
			arr[ix] = get(i++).getValue();
		}

		return arr;
	}

	/**
	 * Returns the StatValue datapoints held in this
	 * StatArray - if it does not logData it will be empty
	 * @return
	 */
	public ArrayList getData() {
		return new ArrayList(data);
	}

	/**
	 * Returns the logging interval
	 * @return
	 */
	public int getLogMod() {
		return logMod;
	}

	/**
	 * Returns the maximum value of all observations or
	 * NaN if no observations have been made
	 * @return
	 */
	public double getMax() {
		return max;
	}

	/**
	 * Returns the mean of all observations
	 * @return
	 */
	public double getMean() {
		// An empty array reports mean 0 instead of throwing.
		return (n==0? 0:(sum/n));
	}

	/**
	 * Returns the minimum value of all observations or
	 * NaN if no observations have been made
	 * @return
	 */
	public double getMin() {
		return min;
	}

	/**
	 * Returns the total number of observations
	 * @return
	 */
	public int getN() {
		return n;
	}

	/**
	 * Returns the standard deviation of observations
	 * @return
	 */
	public double getSD() {
		return Math.sqrt(getVariance());
	}

	/**
	 * Returns the sum of squares differences of
	 * all observations
	 * @return
	 */
	public double getSSD() {
		//work backwards to the equation for variance
		//using SSQ (sum of squares),
		//adjusting for difference
		return getSSQ() - getSum()*getSum()/getN();
	}

	/**
	 * Returns the sum of square values
	 * observed in this StatArray
	 * @return
	 */
	public double getSSQ() {
		return ssq;
	}

	/**
	 * Returns the observation sum
	 * @return
	 */
	public double getSum() {
		return sum;
	}

	/**
	 * Returns the T score for a particular value
	 * @param val
	 * @param n
	 * @return
	 */
	public double getT(double val, int n) {
		if (n<2) {
			throw new IllegalArgumentException();
		}

		// Built from the logged values, so n indexes those; n must be at least 2.
		SequentialTTest t = new SequentialTTest(getArray());

		return t.getT(val, n);
	}

	/**
	 * Returns the mean value
	 * @return
	 */
	public double getValue() {
		return getMean();
	}

	/**
	 * Returns a value - specifically the logMod*i
	 * @param i
	 * @return
	 */
	public double getValueAt(int i) {
		// Maps an observation number to its logged entry: with logMod 3, i = 7 reads data[2],
		// which holds observation 6.
		return ((StatValue)data.get(i/logMod)).getValue();
	}

	/**
	 * Returns the variance of all observations
	 * @return
	 */
	public double getVariance() {
		// Values 1, 2, 3 give SSQ 14 and sum 6, so SSD = 14 - 36/3 = 2 and the variance is 1. A
		// single value gives SSD 0 divided by 0, which is NaN.
		return (getN()==0? 0:(getSSD() / ((getN()-1))));
	}

	/**
	 * Returns the x coordinate of the ith logged datapoint
	 * @param i
	 * @return
	 */
	public float getXCoord(int i) {
		// Inverse of getValueAt's mapping: logged index 2 with logMod 3 is observation 6.
		return i*logMod;
	}

	/**
	 * Returns the datapoint at the x value provided
	 * @param i
	 * @return
	 */
	public float getYCoord(int i) {
		return (float)((StatValue)data.get(i)).getValue();
	}

	/**
	 * Returns whether or not the min and max of the
	 * values added are kept
	 * @return
	 */
	public boolean isKeepMinMax() {
		return keepMinMax;
	}

	/**
	 * Returns true if this StatArray is responsible
	 * for logging all values added to it
	 */
	public boolean isLogData() {
		return logData;
	}

	/**
	 * Test of the class
	 * @param args
	 */
	public static void main(String[] args) {
		StatArray test = new StatArray(true);

		StatArray test1 = new StatArray();
		test1.add(1);
		test1.add(2);
		test.add(test1);

		StatValue val = test.get(0);

		System.out.println(val.getValue());

		StatArray test2 = (StatArray)val;
		test2.add(3);

		System.out.println(val.getValue());
	}

	/**
	 * Overridden from Graph2DModel
	 * @return
	 */
	public boolean nextSeries() {
		return false;
	}

	/**
	 * Flips all elements in the array (last is first)
	 */
	public void reverse() {
		ArrayList newData = new ArrayList();

		for (int i=data.size()-1; i>=0; i--) {
			newData.add(data.get(i));
		}

		// Only the logged order changes; sums, min and max do not depend on order.
		data = newData;
	}

	/**
	 * Returns the length of data kept
	 * @return
	 */
	public int seriesLength() {
		return data.size();
	}

	/**
	 * Splits all of the individual observations
	 * held in this array into two halves
	 * @param isFrontLoadIfOdd - if an odd array, should the first set or second set get the extra observation
	 */
	public StatArray[] splitJacknife(boolean isFrontLoadIfOdd) {
		//find the fence position
		int cutoff = getN()/2;

		if (getN() % 2 != 0 && isFrontLoadIfOdd) {
			// With 5 observations, front-loading gives halves of 3 and 2, otherwise 2 and 3.
			cutoff++;
		}

		StatArray[] out = new StatArray[] {new StatArray(), new StatArray()};

		for (int i=0; i<getN(); i++) {
			// The halves share the logged objects and log every point they receive.
			out[(i<cutoff? 0:1)].add(get(i));
		}

		return out;
	}
}
