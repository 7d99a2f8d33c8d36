/*
 * A read-only HTML pane lists the cleaned word of every block in a TrackingTextPane, one per line.
 * It rebuilds its whole content whenever that pane reports a block, a cleared block or an undo.
 * Its width and line height are measured by laying out sample text in a hidden JEditorPane at the
 * text pane's mFontSize. resetFont repeats both measurements and refills the list, so it must be
 * called after that font size changes.
 */
package com.alteren.tracking;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;

import javax.swing.JEditorPane;
import javax.swing.JFrame;

/**
 * A pane showing the list of blocked words, one per line
 */
public class TrackingBlockListPane extends JEditorPane {
    
    static int CHARWIDTH = 20;
    
    private int mMaxLines = 0;
    private com.alteren.tracking.TrackingTextPane mTTP;

    public static void main(String[] args) throws Exception {
        JFrame f = new JFrame();
        f.setContentPane(new TrackingBlockListPane(new TrackingTextPane(null)));
        f.pack();
        f.show();
    }

    /**
     * mTTP must be assigned before initialize, because resetWidth reads its font size.
     */
    public TrackingBlockListPane(TrackingTextPane ttp) {
        mTTP = ttp;
        initialize();
        // All three events are handled the same way: the whole list is rebuilt from the block
        // iterator.
        mTTP.addTestListener( new TestAdapter() {
            public void blockOccurred(TrackingTextPane.TestEvent e) {
                processBlock();
            }

            public void blockCleared(TrackingTextPane.TestEvent e) {
                processBlock();
            }

            public void undo(TrackingTextPane.TestEvent e) {
                processBlock();
            }
        });
    }

    private void initialize() {
        setContentType("text/html");
        setEditable(false);
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
                mMaxLines =  calculateMaxLines();
            }
        });
        resetWidth();
    }

    /**
     * The preferred size, height included, is taken from one line of sample text at the current
     * font size.
     */
    private void resetWidth() {
        // reset width based on size of text
        JEditorPane tp = new JEditorPane();
        tp.setContentType("text/html");
        String temp = "<font size=" + mTTP.mFontSize + ">";
        // Appends an X only for i from 1 to 8, so the sample is eight X characters wide.
        for(int i = 0; i < 9; i++) {
            if(i > 0)
                temp = temp + "X";
        }
        temp = temp + "</font>";
        tp.setText(temp);
        tp.validate();
        setPreferredSize(tp.getPreferredSize());
    }

    protected void processBlock() {
        fillPane();
    }

    public void resetFont() {
        mMaxLines =  calculateMaxLines();
        resetWidth();
        fillPane();
    }

    /**
     * Returns how many lines fit in the pane's current height, using integer division that rounds
     * down.
     */
    public int calculateMaxLines() {
        int s = getSize().height;
        
        // determine height of lines
        JEditorPane tp = new JEditorPane();
        tp.setContentType("text/html");
        int lines = 50;
        String temp = "<font size=" + mTTP.mFontSize + ">";
        for(int i = 0; i < lines; i++) {
            if(i > 0)
                temp = temp + "<br>";
            temp = temp + "hello";
        }
        temp = temp + "</font>";
        tp.setText(temp);
        tp.validate();

        // Line height is the height of fifty lines divided by fifty: 1000 px gives 20, and a 410
        // px pane then holds 20 lines. A height that rounds to 0 would make the next division
        // throw ArithmeticException.
        int lh = tp.getPreferredSize().height / lines;
        return s / lh;
    }

    /**
     * Words are joined with <br>, with no break before the first one.
     */
    protected void fillPane() {
        String content = "<font color=\"black\" size=" + mTTP.mFontSize + ">";

        // Because firstline is 0, every block is shown.
        int firstline = 0;
        
           java.util.Iterator iter = mTTP.getBlockIterator();
           boolean addCR = false;
           int line = 0;

            while(iter.hasNext()) {
                TrackingLine.Block b = (TrackingLine.Block) iter.next();
                if(line >= firstline) {
                    if(addCR)
                        content = content + "<br>";
                    content = content + b.getCleanWordText();
                    addCR = true;
                }
                line++;
            }
        content = content + "</font>";
        setText(content);
        repaint();

    }
}
