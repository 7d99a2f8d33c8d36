/*
 * A read-only Swing text pane that loads the help file named by a leaf page from MainFrame's help
 * folder and prints what it currently shows as a single page.
 */
package net.sourceforge.fenlelix.gui;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JTextPane;

import net.sourceforge.fenlelix.page.Page;
import net.sourceforge.fenlelix.util.Out;

/**
 * TextArea <p>
 * Read-only text pane that shows a help page and can be printed.
 */
public class TextArea extends JTextPane implements Printable {

    /** 
     * Constructor
     */
    public TextArea() {
        super();
        setEditable(false);
    }
    
    /**
     * Show the contents of the respective file
     */
    public void update(Page page) {
        // A non-leaf page leaves the current content in place.
        if (!page.isLeaf())
            return;
        try {
            File f = new File(MainFrame.helpPath, page.getTarget());
            URL url = f.toURL();
            setPage(url);
        } catch (IOException ioe) {
            // A failed load clears the pane; any other error shows an error message in the pane
            // instead.
            Out.msg("Unable to show the page", Out.FAILED);    
            setText("");
            ioe.printStackTrace();
        } catch (Exception ex) {
            Out.msg("Error in showing the page", Out.FAILED); 
            setText("Error in showing the page");       
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Only page index 0 exists. Moving the origin to the corner of the imageable area keeps the
     * painted pane from being cut off by the page margins.
     */
    public int print(Graphics g, PageFormat pf, int pi) {
        if (pi >= 1)
            return Printable.NO_SUCH_PAGE;
        g.translate((int) pf.getImageableX(), (int) pf.getImageableY());
        paint(g); 
        return Printable.PAGE_EXISTS;
    }
    
}
