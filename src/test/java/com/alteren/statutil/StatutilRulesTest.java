/*
 * Covers the StatArray and Histogram edge cases and the sign, direction and confidence-level rules
 * of SequentialTTest, each with a small fixed input whose result can be worked by hand.
 */
package com.alteren.statutil;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;

/**
 * Sums, bins and significance rules of the statistics package.
 */
public class StatutilRulesTest {

	@Test
	public void statArrayEdgeCasesLoggingAndSplits() {
		StatArray a = new StatArray();
		// An empty array gives 0 for both mean and variance; with one value the variance is NaN,
		// since dividing by n − 1 is 0 / 0.
		assertEquals(0, a.getMean(), 0);
		assertEquals(0, a.getVariance(), 0);
		a.add(4);
		assertTrue(Double.isNaN(a.getVariance()));
		a.clear();
		assertTrue(Double.isNaN(a.getMin()));
		assertNull(new StatArray(false).get(0));

		StatArray inner = new StatArray(new double[] { 1, 3 });
		StatArray outer = new StatArray();
		// A StatArray added to another is kept as the same object, and the outer mean of 2 matches
		// the inner values 1 and 3.
		outer.add(inner);
		assertSame(inner, outer.get(0));
		assertEquals(2, outer.getMean(), 0);

		StatArray five = new StatArray(new double[] { 1, 2, 3, 4, 5 });
		// With false the middle value goes to the second half, giving sizes 2 and 3.
		StatArray[] halves = five.splitJacknife(false);
		assertEquals(2, halves[0].getN());
		assertEquals(3, halves[1].getN());
		five.reverse();
		assertArrayEquals(new double[] { 5, 4, 3, 2, 1 }, five.getArray(), 0);
		assertEquals(15, five.getSum(), 0);
		// The sum of squares of 1 to 5 is 1 + 4 + 9 + 16 + 25 = 55, and reverse changes neither it
		// nor the sum.
		assertEquals(55, five.getSSQ(), 0);

		PrintStream sysout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Captures the console so main's output can be compared, and the finally block restores
		// System.out even if main throws.
		System.setOut(new PrintStream(console, true));
		try {
			StatArray.main(new String[0]);
		} finally {
			System.setOut(sysout);
		}
		assertEquals("1.5\n2.0\n", console.toString());
	}

	@Test
	public void histogramBinsBoundsPercentagesAndErrors() {
		Histogram h = new Histogram(3);
		h.add(1.0);
		h.add(Double.NaN);
		assertEquals("0.1.1", h.toString());
		try {
			// Histograms with different bin counts cannot be added together.
			h.add(new Histogram(4));
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			// An empty histogram has no total to divide by, so getPercent throws an
			// ArithmeticException.
			new Histogram(2).getPercent(0);
			fail();
		} catch (ArithmeticException e) {
		}
		try {
			// Fewer than two bins is refused.
			new Histogram(1);
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertEquals(new Histogram(new int[] { 0, 1, 1 }), h);

		Histogram w = new Histogram(new int[] { 1, 3 });
		// Counts 1 and 3 split [0, 1) at 1 / 4 = 0.25, so a draw of 0.2 falls in bin 0 and a draw
		// of 0.3 in bin 1.
		assertEquals(0, w.genRandom(fixed(0.2)));
		assertEquals(1, w.genRandom(fixed(0.3)));
		// Bin values start at 10 and step by 5, giving 10 and 15; one entry at 10 and three at 15
		// average (10 + 45) / 4 = 13.75.
		w.setBinValues(10, 5);
		StatArray s = new StatArray();
		s.add(w);
		assertEquals((10 + 3 * 15) / 4.0, s.getMean(), 1e-12);
		assertEquals(s.getMean(), w.getMean(), 1e-12);
		Histogram big = new Histogram(new int[] { 50000, 10000 });
		assertEquals(2.75 / 3, big.hsc(new Histogram(new int[] { 0, 50000 })), 1e-12);
	}

	/**
	 * Gives a Random whose nextDouble always returns d, which fixes genRandom's draw.
	 */
	static Random fixed(double d) {
		return new Random() {
			public double nextDouble() {
				return d;
			}
		};
	}

	@Test
	public void sequentialTTestSignsFallsAndKnowsOnlyItsLevels() {
		SequentialTTest t = new SequentialTTest(new double[] { 10, 11, 9, 10, 11, 10, -10 });
		// A fall gives a negative index: the drop to −10 at index 6 is reported as −6, and a test
		// only for rises finds nothing.
		assertEquals(-6, t.findDif());
		assertEquals(0, t.findDif(SequentialTTest.TT_RISE));
		assertTrue(t.test(-40.0));
		assertFalse(t.test(40.0));
		assertFalse(new SequentialTTest(new double[] { 10, 11, 9, 10 }).test(10.5));
		// At the stricter 0.99 level the same fall is no longer found.
		t.setCLevel(0.99);
		assertEquals(0, t.findDif());
		try {
			// getC(3, 0.99) is refused with an IllegalArgumentException, while 2 at C_LEVEL_95
			// reads 2.92 from the fixed table.
			SequentialTTest.getC(3, 0.99);
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertEquals(2.92, SequentialTTest.getC(2, SequentialTTest.C_LEVEL_95), 0);
	}
}
