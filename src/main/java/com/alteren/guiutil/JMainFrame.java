package com.alteren.guiutil;

import com.alteren.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicBorders;

/**
 * JMainFrame is a JFrame that encourages hierarchial
 * behavior and simple diagnostics.  JMainFrame uses JTask to report errors.
 * 
 * 1. JMainFrame can only have MainComponents as children.
 * 2. JMainFrame iterates over all MainComponents when saving or loading
 * 3. JMainFrame iterates over all MainComponents when terminating
 */
public class JMainFrame extends JFrame 
{
	// Common video resolutions	
    public static Dimension VGA    = new Dimension(640, 480);
    public static Dimension SVGA   = new Dimension(800, 600);
    public static Dimension XGA    = new Dimension(1024,768);
    public static Dimension SXGA   = new Dimension(1280,1024);
    public static Dimension SXGAplus  = new Dimension(1400,1050);
    public static Dimension UXGA   = new Dimension(1600,1200);
    
    /**
     * All JMainFrames instantiated in this JVM.
     */
    protected static HashSet AllFrames = new HashSet();
    
    /**
     * Stores the bounds read from the settings file
     */
    protected Rectangle mLastBounds = null;
    
    /**
     * Stores our minimum size
     */
    protected Dimension mMinimumSize = null;

    /**
     * Set of actions for menu construction
     */
    protected ActionSet mActionSet = null;
    
    /**
     * Frame menu bar, allows modification
     */
    protected JMenuBar mMenuBar = null;
    
    /**
     * Output redirector for this program class
     */
    protected FileUtils.Redirector mRedirector = null;

    /**
     * Filename for syslog for this class
     */
    protected static String mSyslog = null;
    
    /**
     * JMainFrame contains only MainComponents, which handle *all*
     * communication with the program.
     *
     */
    public interface MainComponent 
    {
        /**
         * Loads necessary settings for the MainComponent
         * @param s ObjectInputStream opened for reading
         * @throws IOException If an error occurs during reading
         */
        public void readSettings(ObjectInputStream s, String jfmVersion) throws IOException, ClassNotFoundException;
        /**
         * Writes necessary settings for the MainComponent
         * @param s ObjectOutputStream open for writing
         * @throws IOException If an error occurs during writing
         */
        public void writeSettings(ObjectOutputStream s) throws IOException;
        /**
         * We are flagged for termination.  Perform cleanup.
         * @return true if OK to terminate, false otherwise
         */
        public boolean terminate();

    	/**
    	 * Returns the version string associated with this MainComponent
     * @return current version string
     */
    public String getVersion();


    	/**
    	 * Adds this component's menus to the menubar.
    	 * @param mb JMenuBar to work on
    	 * @return the menubar
    	 */
    	public JMenuBar getMenus(JMenuBar mb);
    }
    
    protected Vector mMainComponents = new Vector();

    /**
     * Adds component as a known child of this frame.
     * 
     * During the process of adding, will change the frame name and window
     * icon if this component is the first one added to the frame.  
     *
     * @param c Component derived from JMainFrame.MainComponent
     */
    public void addMainComponent(MainComponent c)
    {
        // Only the first component names the frame. The settings file, help file, icon and log
        // file names all come from getName(), so components must be added before settings are
        // loaded or saved. Otherwise the name is still "JMainFrame".
        if (mMainComponents.size() == 0) {
            setName(getUnqualifiedClassName(c));
            // Called after setName because getDefaultIconImage looks up "<name>.gif" in the
            // program directory.
            java.awt.Image im = getDefaultIconImage();
            if (im != null)
                setIconImage(im);
        }
        mMainComponents.add(c);
    }
    
    public JMainFrame(String title)
    {
        this(title, null);
    }
    
    public JMainFrame()
    {
        this("Main Program Window", null);
    }

    public JMainFrame(String title, String syslog)
    {
    	// mSyslog is static, so only the first frame in the JVM that asks for a syslog gets its
    	// output redirected. Later frames keep a null mRedirector. No redirection happens in
    	// development mode.
    	if (syslog != null && FileUtils.isDevel() == false && mSyslog == null) {
    		try {
    			mSyslog = syslog;
    			mRedirector = FileUtils.redirect(new File(FileUtils.getProgramDir(), syslog), syslog);
				// The log is backed up once it is more than 20 days old.
				if (mRedirector != null && mRedirector.getDaysOld() > 20)
					mRedirector.backup();
			} catch (IOException e) {
				e.printStackTrace();
			}    		
    	}

        initialize(title);
    }

    public File getLogfile()
    {
    	return new File(getProgramDir(), getName() + "-syslog.txt");
    }
    
    public void report(String msg)
    {
    	report(null, msg, false);
    }
    
    public void report(Exception e)
    {
    	report(e, null, true);
    }
    
    public void report(Exception e, String msg)
    {
    	report(e, msg, true);
    }
    
    public void report(Exception e, String msg, boolean dialog)
    {
        report(this, e, msg, dialog);
    }
    
    public static void report(Component c, Exception e, String msg, boolean dialog)
    {
        // Nothing is shown or printed when both the message and the exception are null.
        if (msg == null && e == null)
            return;
    	if (dialog) {
    		// The dialog text is the message, a blank line, then the exception's short class name
    		// and its message. For example: "Load failed\n\nIOException\nfile missing".
    		JTask.errorMessage(c, (msg != null ? msg + "\n\n" : "") 
    				+ (e != null ? getUnqualifiedClassName(e) + "\n" + e.getMessage() : ""));
    	}
    	if (msg != null)
    		System.out.println(msg);
        if (e != null)
            e.printStackTrace();
    }
    
    protected JPanel createAboutBox(MainComponent comp)
    {
    	JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
    	box.setBorder(new EmptyBorder(20, 20, 20, 20));

        JLabel t = new JLabel();
        t.setFont(t.getFont().deriveFont(20.0f));
        t.setText(getUnqualifiedClassName(comp));
        java.awt.Image im = getDefaultIconImage();
        if (im != null)
            t.setIcon(new ImageIcon(getDefaultIconImage()));
        box.add(t);
        box.add(Box.createVerticalStrut(10));
        
        t = new JLabel();
        t.setFont(t.getFont().deriveFont(16.0f));
        t.setText("Version: " + comp.getVersion());
        box.add(t);
        
        t = new JLabel();
        t.setFont(t.getFont().deriveFont(16.0f));
        FileUtils fu = new FileUtils(comp);
        // If the file does not exist, lastModified returns 0, and the shown date is the epoch.
        Date date = new Date(fu.getFile().lastModified());
        t.setText("Date: " + date.toString());
        box.add(t);

        box.add(Box.createVerticalStrut(5));
        box.add(new JLabel("Copyright (c) Bluestone Audio Labs"));

        t = new JLabel();

        box.add(Box.createVerticalStrut(10));

        String jre = System.getProperty("java.runtime.name");
        if (jre == null)
            jre = "Java Runtime";
        String jver = System.getProperty("java.runtime.version");
        String jven = System.getProperty("java.vm.vendor");
        if (jver == null)
            jver = " version not available";
        else
            jver = " version" + jver;
        t.setText(jre + jver);
        box.add(t);
        if (jven != null)
            box.add(new JLabel("Copyright (c) " + jven));
        return box;
    }
     
    public File getProgramDir()
    {
    	// Before any component is added, the directory is resolved from the frame itself. After
    	// that, it comes from the first component.
    	if (mMainComponents == null || mMainComponents.size() < 1)
    		return FileUtils.getProgramDir(this);
    	return FileUtils.getProgramDir(mMainComponents.get(0));
    }

    /**
     * Restore previous settings.  Expects that components are properly versioned.
     * In other words, each object must be preceded by the object version in the
     * serialized file.  Falls back to oloadSettings() for unversioned files.
     * @param f File to open and read
     * @throws IOException File could not be found or read.
     */
    public void loadSettings(File f) throws IOException, ClassNotFoundException
    {
        // File layout: the frame bounds, then for each component in mMainComponents order, the
        // marker "JMFVERSION", its version string and its own data. Reading depends on components
        // being added in the same order as when the file was saved.
        FileInputStream in = new FileInputStream(f);
        try {
            ObjectInputStream s = new ObjectInputStream(in);
            mLastBounds = (Rectangle)s.readObject();
            String ver = null;
            for (int i = 0; i < mMainComponents.size(); i++) {
                try {
                    ver = (String)s.readObject();
                    // A first object that is not a String, or a String without the marker, is
                    // treated as the older unversioned format.
                    if (ver.startsWith("JMFVERSION") == false)
                        throw new ClassCastException();
                    ver = (String)s.readObject();
                } catch (ClassCastException e) {
                    s.close();
                    // The older reader reopens the file and starts again from the bounds.
                    // Components that already read their settings read them again with a null
                    // version.
                    oloadSettings(f);
                    return;
                }
                ((MainComponent)mMainComponents.get(i)).readSettings(s, ver);
            }
        } finally {
            in.close();
        }
    }
    
    /**
     * Restore previous settings, older version.  Passes nulls instead of versions during
     * MainComponent.readSettings() calls.
     * @param f File to open and read
     * @throws IOException File could not be opened or read
     */
    public void oloadSettings(File f) throws IOException, ClassNotFoundException
    {
        FileInputStream in = new FileInputStream(f);
        try {
            ObjectInputStream s = new ObjectInputStream(in);
            // Older format: the bounds followed directly by each component's data, with no
            // marker or version.
            mLastBounds = (Rectangle)s.readObject();
            for (int i = 0; i < mMainComponents.size(); i++) 
                ((MainComponent)mMainComponents.get(i)).readSettings(s, null);
        } finally {
            in.close();
        }
    }

    /**
     * Restore program settings
     */
    public void loadSettings() throws IOException, ClassNotFoundException
    {
    	File f = getSettingsFile();
    	loadSettings(f);
    }

    /**
     * Save program settings to a file
     * @param f File to create
     * @throws IOException if file cannot be written
     */
    public void saveSettings(File f) throws IOException
    {
        FileOutputStream out = new FileOutputStream(f);
        try {
            ObjectOutputStream s = new ObjectOutputStream(out);
            s.writeObject(getBounds());
            for (int i = 0; i < mMainComponents.size(); i++) {
                // The marker and version written here are what loadSettings checks for, one pair
                // before each component's data.
                s.writeObject("JMFVERSION");
            	s.writeObject(((MainComponent)mMainComponents.get(i)).getVersion());
            	((MainComponent)mMainComponents.get(i)).writeSettings(s);
            }
            s.close();
        } finally {
            out.close();
        }
    }

    /**
     * Save program settings
     */
    public void saveSettings() throws IOException
    {
    	File f = getSettingsFile();
        saveSettings(f);
    }
    
    public File getSettingsFile()
    {
    	return new File(getProgramDir(), getName() + ".def");    	
    }

    /**
     * Performs cleanup and termination tasks.
     * Also manages disposal for non-main frames!
     */
    public void exit()
    {
    	boolean exitOK = true;
        for (int i = 0; i < mMainComponents.size(); i++) {
        	// The non-short-circuit & makes every component's terminate() run even after one has
        	// refused.
        	exitOK = exitOK & ((MainComponent)mMainComponents.get(i)).terminate();
        }
        // Settings are saved and the frame disposed only when every component agreed to terminate.
        // A refusal leaves the frame open.
        if (exitOK == true) {
            try {
                saveSettings();
            } catch (Exception e) {
                report(e, "Error saving settings", true);
            }
            dispose();
            this.AllFrames.remove(this);        	
        	// The JVM exits only when the last JMainFrame closes. The redirector of the closing
        	// frame is closed first.
        	if (AllFrames.isEmpty()) {
        		if (mRedirector != null)
        			mRedirector.close();
        		System.exit(0);
        	}
        }
    }

    /**
     * Obtains the image to be used as a window icon
     * @return Image with name ClassName.gif or null if missing
     */
    public Image getDefaultIconImage()
    {
        String name = getName() + ".gif";
        File f = new File(getProgramDir(), name);
        if (f.exists()) {
            Image image = Toolkit.getDefaultToolkit().getImage(f.getPath());
            return image;
        }
        return null;
    }

    protected void doAbout()
    {
        final JDialog d = new JDialog(this);
        d.setTitle("About " + getName());
        // The dialog is modal, so setVisible(true) blocks until OK disposes it.
        d.setModal(true);
        d.setResizable(false);
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        JPanel ap = new JPanel();
        ap.setLayout(new BoxLayout(ap, BoxLayout.Y_AXIS));
        for (int i = 0; i < mMainComponents.size(); i++) {
            MainComponent comp = (MainComponent)mMainComponents.get(i);
            JPanel api = createAboutBox(comp);
            ap.add(api);
        }
        p.add(ap, BorderLayout.CENTER);
        JButton b = new JButton("OK");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                d.dispose();
            }
        });
        d.getRootPane().setDefaultButton(b);
        JPanel bp = new JPanel();
        bp.add(b);
        p.add(bp, BorderLayout.SOUTH);
        d.setContentPane(p);
        d.pack();
        d.setLocationRelativeTo(this);
        d.setVisible(true);
    }

    protected void doHelp(String name)
    {
        File hf = new File(getProgramDir(), name + ".htm");
        if (hf.exists()) {
        	System.out.println(hf);
        	// The file is handed to the operating system shell by openExternalFile.
        	openExternalFile(hf);
        } else {
            JOptionPane.showMessageDialog(this, "No help file found for " + name);
        }    	
    }
    
    protected void initialize(String title)
    {
        setContentPane(new JPanel());
        // Window closing is routed through exit() so components can veto termination.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setName("JMainFrame");
        setTitle(title);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event)
            {
                System.out.println("Exiting");
                exit();
            }
        });
        // Every frame is registered here. exit() removes it and ends the JVM when the set becomes
        // empty.
        AllFrames.add(this);
    }

    private void initializeActions()
    {
    	ActionSet.Action a = null;
    	mActionSet = new ActionSet();
        a = new ActionSet.Action("&Exit") {
            public void actionPerformed(ActionEvent event) {
            	exit();
            }
        };
        a.addContext("File", true);
        mActionSet.add(a);
        
        for (int i = 0; i < mMainComponents.size(); i++) {
            final String name = getUnqualifiedClassName(mMainComponents.get(i));
            a = new ActionSet.Action(name + " Help...") {
                public void actionPerformed(ActionEvent event) {
                    doHelp(name);
                }
            };
            a.addContext("Help");
            mActionSet.add(a);
        }
        
        a = new ActionSet.Action("&About "+getName()) {
			public void actionPerformed(ActionEvent event) {
				doAbout();
			}
		};
		a.addContext("Help", true);
		mActionSet.add(a);        
    }
    
    public void createMenus()
    {
    	// Help and About actions are built from the current component list, so menus must be
    	// created after all components are added.
    	initializeActions();
        mMenuBar = new JMenuBar();
        for (int i = 0; i < mMainComponents.size(); i++) {
            MainComponent mc = (MainComponent)mMainComponents.get(i);
            // Components add their own menus before the shared File and Help menus are built.
            mc.getMenus(mMenuBar);
        }
        mActionSet.buildMenuBar(mMenuBar, "&File &Help");
        setJMenuBar(mMenuBar);
    }
    
    public void center()
    {
    	centerWindow(this);
    }
    
    public void pack()
    {
        super.pack();
        if (getMinimumSize() == null)
            return;
        Dimension size = this.getSize();
        // Each dimension is raised to the minimum separately. For example, a packed 800x300 frame
        // with a 640x480 minimum becomes 800x480.
        if (size.height < getMinimumSize().height)
            size.height = getMinimumSize().height;
        if (size.width < getMinimumSize().width)
            size.width = getMinimumSize().width;
        this.setSize(size);
        validate();
    }
    
    public void packCenter()
    {
    	pack();
    	center();
    }
    
    public void restore()
    {
    	if (mLastBounds != null)
    		setBounds(mLastBounds);
    }

	/**
	 * @return the minimumSize
	 */
	public Dimension getMinimumSize() {
		if (mMinimumSize == null)
			return super.getMinimumSize();
		return mMinimumSize;
	}

	/**
	 * @param minimumSize the minimumSize to set
	 */
	public void setMinimumSize(Dimension minimumSize) {
		mMinimumSize = minimumSize;
	}
	
	public static void centerWindow(Window w)
	{
		Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
		// For example, a 640x480 window on a 1024x768 screen gets placed at 192,144. A window
		// larger than the screen is clamped to 0 on that axis.
		int x = ss.width/2 - w.getSize().width/2;
		int y = ss.height/2 - w.getSize().height/2;
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		System.out.println("loc = " + x + " " + y);
		w.setLocation(x, y);
	}
	
	public static JWindow splash(String s)
	{
		JWindow d = new JWindow();
		JPanel sp = new JPanel();
		System.out.println("Setting border");
		sp.setBorder(BorderFactory.createCompoundBorder(BasicBorders.getInternalFrameBorder(),
				BorderFactory.createEmptyBorder(50,50,50,50)));
		JLabel sl = new JLabel(s);
		sl.setFont(sl.getFont().deriveFont(16.0f));
		
		sp.setLayout(new BorderLayout());
		sp.add(sl, BorderLayout.CENTER);
		d.setContentPane(sp);
		d.pack();
		centerWindow(d);
		System.out.println(d.bounds());
		return d;
	}
	
	public static String getUnqualifiedClassName(Object o)
	{
		String n = o.getClass().getName();
		// Only the package is stripped. "a.b.Outer$Inner" gives "Outer$Inner", and a name without
		// a dot is returned unchanged.
		int i = n.lastIndexOf(".");
		if (i > 0)
			n = n.substring(i+1);
		return n;
	}

	public void openExternalFile(File torun, String args)
	{
        try {
        	String OS = System.getProperty("os.name").toLowerCase();
        	String[] cmd = new String[3];
        	if (OS.indexOf("windows 9") > -1) {
        		cmd[0] = "command.com";
        	} else if ( (OS.indexOf("nt") > -1) || (OS.indexOf("windows") > -1) ) {
        		cmd[0] = "cmd.exe";
        	}
        	cmd[1] = "/C";
        	cmd[2] = torun.getAbsolutePath();
        	if (args != null)
        		cmd[2] += (" " + args); 
            // Opening and closing a reader fails for a missing or unreadable file, so that case is
            // reported through the catch before anything is executed.
            FileReader r = new FileReader(torun);
            r.close();
            System.out.println(cmd[2]);
            Runtime.getRuntime().exec(cmd);
            System.out.println("exec complete");
        } catch (Exception e) {
            report(e, "Could not open file", true);
        }		
	}
	
	public void openExternalFile(File toRun)
	{
		openExternalFile(toRun, null);
	}
	
	/** 
	 * Test entry point.
	 */
    public static void main(String[] args)
    {
    	File f = new File("c:/documents and settings/jane doe/my documents");
    	System.out.println(f.getParentFile().getName());
    }
}
