/*
 * Implements each TestListener callback as an empty method, so a listener overrides only the
 * events it handles.
 */
package com.alteren.tracking;

public class TestAdapter implements TestListener {
    
	public void blockOccurred(TrackingTextPane.TestEvent e) {}
    public void blockCleared(TrackingTextPane.TestEvent e) {}
    public void undo(TrackingTextPane.TestEvent e) {}
	public void testEnded(TrackingTextPane.TestEvent e) {}
    public void testStarted(TrackingTextPane.TestEvent e) {}
    public void testReset(TrackingTextPane.TestEvent e) {}
}
