/*
 * A large, centred, read-only field shows the word or phrase of the latest block in a
 * TrackingTextPane, but only after it has been blocked more than mNumRepeats times. The caller
 * must register the listener returned by getBlockListener. A cleared block or an undo empties the
 * field. The field's size is fixed once, at construction, from sizing text at 96 points.
 */
package com.alteren.tracking;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * This field shows blocked words - but only if they have been blocked more times than mNumRepeats
 */
public class TrackingCheatField extends JTextField {
    Dimension mBoxSize = new Dimension(400, 70);
    String mSizingText = "XXXXXXXXXXX";
    /**
     * The int is stored in a float field so that deriveFont(float) is called, which changes the
     * size; deriveFont(int) would change the style.
     */
    public void setFontSize(int fs) {
        System.out.println("Fontsize " + fs);
        mFontSize = fs;
        setFont(getFont().deriveFont(mFontSize));
        repaint();
    }

    public TestListener getBlockListener() {
        return new TestAdapter() {
            public void blockOccurred(TrackingTextPane.TestEvent e) {
                processBlock((com.alteren.tracking.TrackingTextPane) e.getSource());
            }

            public void blockCleared(TrackingTextPane.TestEvent e) {
                processBlock(null, 0);
            }

            public void undo(TrackingTextPane.TestEvent e) {
                processBlock(null, -1);
            }
        };
    }

    /**
     * Null text clears the field, and any count not above mNumRepeats leaves the current text
     * unchanged. With the limit at 2, a count of 3 shows the text, while a count of 2 keeps
     * whatever was shown before.
     */
    public void processBlock(String text, int count) {
        if(text == null)
            setText("");
        else if(count > mNumRepeats)
            setText(text);
        repaint();
    }

    /**
     * Relies on the current line having a last block. In half-line mode it shows the phrase for
     * the block's word with its phrase count; otherwise it shows the cleaned word with its block
     * count.
     */
    public void processBlock(TrackingTextPane src) {
        String text = null;
        int count = 0;
        if(src == null)
            setText("");
        else {
            TrackingLine l = src.getCurrentLine();
            TrackingLine.Block b = l.getLastBlock();
            if(src.isHalflineMode()) {
                text = l.phrase(b.word);
                count = l.getPhraseBlockCount(b.word);
                processBlock(text, count);
            }
            else {
                text = b.getCleanWordText();
                count = l.getBlockCount(b.word);
                processBlock(text, count);
            }
        }
        repaint();
    }

    public TrackingCheatField() {
        initialize();
    }

    /**
     * Sets the text before measuring so the pinned preferred, minimum and maximum sizes fit eleven
     * X characters at 96 points, then clears it. Field initializers run before the constructor
     * body, so mFontSize is already set even though it is declared below.
     */
    public void initialize(){
        setFontSize(96);
        setText(mSizingText);
        setEditable(false);
        doLayout();
        setPreferredSize(getPreferredSize());
        setMaximumSize(getPreferredSize());
        setMinimumSize(getPreferredSize());
        setText("");
        setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    }
    
    float mFontSize = 96;
    /**
     * Compared with a strict greater-than, so a word appears on its third block when this is 2.
     */
    int mNumRepeats = 2;
}
