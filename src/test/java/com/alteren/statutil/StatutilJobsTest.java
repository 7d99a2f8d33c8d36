/*
 * Checks the core statistics against small cases that can be worked by hand. It covers StatArray
 * moments, its Graph2DModel view of a thinned series and its jackknife split, Histogram binning
 * and permutation walking, and where SequentialTTest finds a change.
 */
package com.alteren.statutil;

import static org.junit.Assert.*;

import JSci.awt.Graph2DModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job 19: the statistics the programs rest on.
 */
public class StatutilJobsTest {

	@Test
	public void job19StatArrayHistogramAndSequentialTTest() {
		StatArray a = new StatArray(new double[] { 1, 2, 3, 4 });
		assertEquals(2.5, a.getMean(), 1e-12);
		// This is the sample variance: the squared deviations from 2.5 are 2.25 + 0.25 + 0.25 +
		// 2.25 = 5, divided by n − 1 = 3.
		assertEquals(5.0 / 3, a.getVariance(), 1e-12);
		assertEquals(Math.sqrt(5.0 / 3), a.getSD(), 1e-12);
		assertEquals(1, a.getMin(), 0);
		assertEquals(4, a.getMax(), 0);
		assertArrayEquals(new double[] { 3, 4 }, a.getArray(2), 0);

		// With 3, the seven values 0 to 6 give three graph points, the third at (6, 6), while
		// getValueAt(7) and getN still see all seven values.
		StatArray logged = new StatArray(3);
		for (int i = 0; i < 7; i++)
			logged.add(i);
		Graph2DModel g = logged;
		assertEquals(3, g.seriesLength());
		assertEquals(6, g.getXCoord(2), 0);
		assertEquals(6, g.getYCoord(2), 0);
		assertEquals(6, logged.getValueAt(7), 0);
		assertEquals(7, logged.getN());

		// With true the first half takes the middle value, giving {1, 2, 3} and {4, 5}, whose mean
		// is 4.5.
		StatArray[] halves = new StatArray(new double[] { 1, 2, 3, 4, 5 }).splitJacknife(true);
		assertEquals(3, halves[0].getN());
		assertEquals(4.5, halves[1].getMean(), 1e-12);

		Histogram h = new Histogram(new double[] { 1, 2, 3 });
		h.add(new double[] { 0.5, 1, 2.5, 3, 7 });
		// Boundaries 1, 2 and 3 make four bins, and a value equal to a boundary goes to the bin
		// above: 0.5 | 1 | 2.5 | 3 and 7. getPercent(3) is then 2 of 5 = 0.4, a fraction rather
		// than a percentage.
		assertEquals("1.1.1.2", h.toString());
		assertEquals(0.4, h.getPercent(3), 1e-12);
		assertEquals(0.75, new Histogram(new int[] { 2, 4, 2, 1, 1 }).hsc(new Histogram(new int[] { 0, 1, 1, 2, 1 })), 1e-12);
		Histogram perm = new Histogram(3);
		perm.initPermutation(2);
		List<String> seen = new ArrayList<String>();
		do
			seen.add(perm.toString());
		while (perm.nextPermutation());
		// Walks every way of putting 2 counts into 3 bins, six in all, starting with both in the
		// first bin.
		assertEquals(List.of("2.0.0", "1.1.0", "1.0.1", "0.2.0", "0.1.1", "0.0.2"), seen);

		// The outlier 30 sits at index 6.
		assertEquals(6, new SequentialTTest(new double[] { 10, 11, 9, 10, 11, 10, 30 }).findDif());
	}
}
