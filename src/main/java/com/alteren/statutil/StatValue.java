package com.alteren.statutil;

/**
 * Interface implemented by any class
 * that is responsible for calulating
 * some kind of metric
 */
public interface StatValue {

	/**
	 * Returns the value of this StatValue object
	 * @return
	 */
	public double getValue();

}
