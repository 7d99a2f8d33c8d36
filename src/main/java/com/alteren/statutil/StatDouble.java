package com.alteren.statutil;

/**
 * A StatValue that holds a single double
 */
public class StatDouble implements StatValue {

	private double mValue;

	public StatDouble(double val) {
		mValue = val;
	}

	public double getValue() {
		return mValue;
	}

}
