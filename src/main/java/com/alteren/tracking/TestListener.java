/*
 * Lists the test events a TrackingTextPane delivers: block occurred or cleared, undo, and test
 * started, ended or reset.
 */
package com.alteren.tracking;

import java.util.EventListener;

public interface TestListener extends EventListener {
    
    public void blockOccurred(TrackingTextPane.TestEvent e);
    public void blockCleared(TrackingTextPane.TestEvent e);
    public void undo(TrackingTextPane.TestEvent e);
    public void testEnded(TrackingTextPane.TestEvent e);
    public void testStarted(TrackingTextPane.TestEvent e);
    public void testReset(TrackingTextPane.TestEvent e);
}
