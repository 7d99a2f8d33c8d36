/*
 * Finds where a class's bytecode was loaded from, either a jar or a plain class file, and derives
 * a program directory from that location. A fixed default directory is used instead when the
 * location matches a development folder. Redirector points System.out and System.err at an
 * appending log file and reads the log's start date from its first line. If that line cannot be
 * parsed, it moves the old log to a "-bak" copy through copyFile before reopening. Static helpers
 * split names at dots, copy and archive files, walk directory trees, strip characters from names,
 * run a file through a shell command and read environment variables from a child process's output.
 */
package com.alteren.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

/**
 * File helpers: locating the program's class file and directory,
 * copying, archiving and redirecting output to a log file.
 */
public class FileUtils 
{
    /**
     * getProgramDir returns this folder in place of the class's own folder when the code runs from
     * the development folder; setDefaultDir replaces it.
     */
    private static File mDefaultDir=new File("c:/documents and settings/jane doe/my documents");
    private Object mObj=null;
    private File mFile=null;
    /**
     * getFile(String) sets this as a side effect: true when the class came from a jar, false for a
     * plain URL. isJar calls getFile first so the value is resolved before it is read.
     */
    private boolean mJar=true;
    public static class Redirector
    {
        /**
         * The streams current at construction are captured here so that close can restore them.
         */
        protected PrintStream origOut=System.out;
        protected PrintStream origErr=System.err;
        protected PrintStream newStream=null;
        protected File file=null;
        boolean isOpen=false;
        protected Date mDate=null;
        /**
         * Skips the first 11 characters of the log's first line and keeps the text up to the first
         * comma. For the header open writes, "Log started <date>, N days old", this leaves the
         * date with a leading space, which trim removes. A missing file gives the current time. An
         * empty file makes readLine return null and throws, and open catches that.
         */
        protected Date loadCreationDate() throws FileNotFoundException, IOException, java.text.ParseException
        {
            BufferedReader r=null;
            if (file.exists())
            {
                r=new BufferedReader(new FileReader(file));
                String s;
                try
                {
                    s=r.readLine().substring(11);
                }
                finally
                {
                    r.close();
                }
                StringTokenizer st=new StringTokenizer(s, ",");
                s=st.nextToken();
                System.out.println("Date line is: "+s);
                // The date is in the form Date.toString() writes, with the time zone's name.
                return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s.trim());
            }
            return new Date();
        }
        /**
         * The description is not stored; the log is opened at once, so redirection starts on
         * construction.
         */
        protected Redirector(File f, String description) throws IOException
        {
            file=f;
            open();
        }
        public Date getCreationDate()
        {
            return mDate;
        }
        /**
         * Gives whole days since the creation date, truncated: 36 hours is 1.5 days and returns 1.
         * mDate must already be set by open, or getTime is called on null.
         */
        public int getDaysOld()
        {
            long now=new Date().getTime();
            long then=getCreationDate().getTime();
            double dif=now-then;
            dif/=1000;
            dif/=60;
            dif/=60;
            dif/=24;
            return (int) dif;
        }
        /**
         * Closing and reopening in append mode pushes buffered bytes to disk. The new stream must
         * then be installed on both System streams, because the old one is closed.
         */
        public void flush() throws IOException
        {
            if (!isOpen) 
                return;
            newStream.close();
            newStream=new PrintStream(
             new BufferedOutputStream(new FileOutputStream(file, true)), true);
            System.setErr(newStream);
            System.setOut(newStream);
        }
        /**
         * Appends a note, copies the log to name-bak.ext in the same folder (replacing any older
         * backup), then deletes the log so the next open starts a fresh file. "app.log" becomes
         * "app-bak.log". A name without a dot, such as "app", becomes "app-bak.". Because close
         * runs first, the note goes through its own stream and the println below reaches the
         * original console.
         */
        public void backup() throws IOException
        {
            if (file==null) 
                return;
            boolean wasOpen=isOpen;
            close();
            PrintStream s=new PrintStream(
             new BufferedOutputStream(new FileOutputStream(file, true)), true);
            s.println("Backed up "+new Date());
            s.close();
            String nname=stripExt(file)+"-bak."+getExtension(file);
            File backup=new File(file.getParent(), nname);
            System.out.println("New Backup File is "+backup.getAbsolutePath());
            if (backup.exists())
                backup.delete();
            copyFile(file, backup);
            file.delete();
            // Reopens only if the log was open on entry. When called from open, isOpen is still
            // false, so this does not recurse.
            if (wasOpen)
                open();
        }
        public void close()
        {
            if (!isOpen) return;
            // This line is written while System.out still points at the log, before the original
            // streams are restored.
            System.out.println("Log Closed "+new Date());
            System.out.println();
            if (newStream!=null) 
                newStream.close();
            System.setErr(origErr);
            System.setOut(origOut);
            isOpen=false;
        }
        public void open() throws IOException
        {
            if (isOpen) 
                return;
            try
            {
                mDate=loadCreationDate();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                    backup();
                    mDate=loadCreationDate();
                }
                catch (Exception innex) 
                {
                    innex.printStackTrace();    
                    mDate=new Date();
                }
            }
            newStream=new PrintStream(
             new BufferedOutputStream(new FileOutputStream(file, true)), true);
            System.setErr(newStream);
            System.setOut(newStream);
            // getDaysOld reads the mDate set above.
            System.out.println("Log started "+new Date()+", "+getDaysOld()
                +" days old");
            isOpen=true;
        }
    }
    public static Redirector redirect(File f, String description)
     throws IOException
    {
        return new Redirector(f, description);
    }
    /**
     * A relative name is resolved against getProgramDir.
     */
    public static Redirector redirect(String file, String description)
     throws IOException
    {
        return new Redirector(new File(getProgramDir(), file), description);
    }
    /**
     * validateFilename removes each of these characters from a name.
     */
    public final static String InvChars="/\\:*?\"<>|";
    /**
     * Filled when the class is loaded, so validateFilename() works before any FileUtils is
     * constructed.
     */
    private final static HashSet InvCharSet=new HashSet();
    static
    {
        for (int i=0; i<InvChars.length(); ++i)
            InvCharSet.add(new Character(InvChars.charAt(i)));
    }
    
    /**
     * getFile reports where this object's class was loaded from.
     */
    public FileUtils(Object o)
    {
        mObj=o;
    }
    public FileUtils()
    {
        mObj=this;
    }
    /**
     * The result is computed once and cached; a null result is computed again on the next call.
     */
    public File getFile()
    {
        if (mFile==null)
            mFile=getFile(mObj);
        return mFile;
    }
    public boolean isJar()
    {
        getFile();
        return mJar;   
    }
    private File getFile(Object o)
    {
        return getFile(o.getClass().getName());
    }
    /**
     * Turns the class name into a resource path, so com.alteren.util.FileUtils becomes
     * /com/alteren/util/FileUtils.class. A JarURLConnection yields the jar file's name. Any other
     * connection fails the cast, and the URL's own path is used instead. An IOException gives
     * null.
     */
    private File getFile(String name)
    {
        String findname="/"+name.replace('.', '/')+".class";
        URL u=getClass().getResource(findname);
        String path;
        try
        {
            JarURLConnection uc=(JarURLConnection) u.openConnection();
            JarFile jf=uc.getJarFile();
            path=jf.getName();
            mJar=true;
        }
        catch (java.lang.ClassCastException e)
        {
            path=u.getFile();
            mJar=false;
        }
        catch (java.io.IOException e)
        {
            return null;
        }
        // decode %xx escapes in the path
        java.io.ByteArrayOutputStream nPath=new java.io.ByteArrayOutputStream();
        // Each %xx escape is turned into one byte of UTF-8 text, e.g. "My%20Docs" becomes "My
        // Docs" and "%C3%B8" becomes one char. A '%' must be followed by two hex digits.
        for (int where=path.indexOf("%");where >=0; 
         where=path.indexOf("%"))
        {
            // Text before the escape is copied as UTF-8 bytes, the two hex digits become one raw
            // byte, and the loop continues on the rest of the path.
            nPath.writeBytes(path.substring(0, where).getBytes(StandardCharsets.UTF_8));
            String code=path.substring(where+1,where+3);
            int icode=Integer.parseInt(code, 16);
            nPath.write(icode);
            path=path.substring(where+3);
        }
        nPath.writeBytes(path.getBytes(StandardCharsets.UTF_8));
        // Decoding all the collected bytes at once lets a multi-byte sequence spread over several
        // escapes join into one character.
        File f=new File(new String(nPath.toByteArray(), StandardCharsets.UTF_8));
        return f; 
    }
    
    /**
     * Returns the text after the last dot, or "" when there are fewer than two dot-separated
     * tokens: "a.tar.gz" gives "gz" and "readme" gives "". The tokenizer skips empty tokens, so
     * ".profile" counts as one token and gives "".
     */
    public static String getExtension(File f)
    {
        String n=f.getName();
        StringTokenizer toks=new StringTokenizer(n, ".");
        if (toks.countTokens()<2) 
            return "";
        String last="";
        while (toks.hasMoreTokens()) 
            last=toks.nextToken();
        return last;
    }
    /**
     * Returns the text before the first dot, so "a.tar.gz" gives "a", not "a.tar". A name with no
     * dot is returned whole.
     */
    public static String stripExt(File f)
    {
        String n=f.getName();
        StringTokenizer toks=new StringTokenizer(n, ".");
        if (toks.countTokens()<2) 
            return n;
        return toks.nextToken();
    }
    /**
     * Searches depth-first for the same file name in each subfolder of f's parent and returns the
     * first match, or null if there is none.
     */
    public static File lookForFile(File f)
    {
        if (f.exists())
            return f;
        File folder=f.getParentFile();
        File [] list=folder.listFiles();
        for (int i=0; i<list.length; ++i)
            if (list[i].isDirectory())
            {
                File f1=new File(list[i], f.getName());
                File test=lookForFile(f1);
                if (test!=null) 
                    return test;
            }
        return null;
    }
    /**
     * Creates missing parent folders and only logs when mkdirs fails. It then copies in 1024-byte
     * blocks, overwriting out, and the finally block closes both streams.
     */
    public static void copyFile(File in, File out) throws IOException 
    {
        System.out.println("copying "+in.getName());
        File folder=out.getParentFile();
        if (!folder.exists())
        {
            if (folder.mkdirs())
                System.out.println("   created folder "+folder);
            else
                System.out.println("   failed to create folder "+folder);
        }
        FileInputStream fis = new FileInputStream(in);
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int i = 0;
            while((i = fis.read(buf)) != -1) 
                fos.write(buf, 0, i);
        }
        finally
        {
            fis.close();
            if (fos!=null)
                fos.close();
        }
    }
    public static File getDefaultDir()
    {
        return mDefaultDir;
    }
    public static void setDefaultDir(File defaultDir)
    {
        mDefaultDir = defaultDir;
    }
    /**
     * Builds a three-part command: the shell, "/C", and the file's path with any args joined into
     * one string. Opening and closing a FileReader first makes a missing or unreadable file throw
     * before exec. Any exception is shown in an error dialog rather than thrown.
     */
    public static void openExternalFile(File torun, String args)
    {
        try
        {
            String OS=System.getProperty("os.name").toLowerCase();;
            String [] cmd=new String[3];
            if (OS.indexOf("windows 9") > -1)
            {
                cmd[0]="command.com";
            }
            else if ((OS.indexOf("nt") > -1)
                 || (OS.indexOf("windows") > -1)) 
            {
                cmd[0]="cmd.exe" ;
            }
            cmd[1]="/C";
            cmd[2] = torun.getAbsolutePath();
            if (args!=null) 
                cmd[2]+=" "+args;
            FileReader r=new FileReader(torun);
            r.close();
            System.out.println(cmd[2]);
            Runtime.getRuntime().exec(cmd);
            System.out.println("exec complete");
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(null, 
             "Could not open file "+torun+"\n"+e, "Error",
             JOptionPane.ERROR_MESSAGE);
        }
    }
    public static void openExternalFile(File toRun)
    {
        openExternalFile(toRun, null);
    }
    public static File getProgramDir( )
    {
        return getProgramDir(new FileUtils());
    }
    /**
     * Tries "name Archive 1.ext", "name Archive 2.ext" and so on, and stops at the first free
     * name. It then copies the file there and deletes the original. If all 9999 names exist, the
     * loop ends on the last one and the copy overwrites it.
     */
    public static void archive(File f) throws IOException
    {
        if (f==null || !f.exists()) 
            throw new IOException("File does not exist");
        File nlf=null;
        for (int i=1; i<10000;++i) 
        {
            String n=stripExt(f);
            String ext=FileUtils.getExtension(f);
            nlf=new File(f.getParent(), n+" Archive "+i+"."+ext);
            if (!nlf.exists()) 
                break;
        }
        System.out.println(nlf);
        copyFile(f, nlf);
        f.delete();
    }
    /**
     * Adds only files, never directories, in listFiles order. A null list starts a new Vector, and
     * the same Vector is filled through the recursion and returned.
     */
    public static Vector<File> listFilesRecursively(File start, Vector<File> list)
    {
        if (list==null) 
            list=new Vector<File>();
        if (start.isDirectory())
        {
            File [] files=start.listFiles();
            for (int i=0; i<files.length; ++i)
                listFilesRecursively(files[i], list);
        }
        else list.add(start);
        return list;
    }
    /**
     * Builds a copy without any InvChars character: "a/b:c?.txt" becomes "abc.txt".
     */
    public static String validateFilename(String s)
    {
        String out="";
        for (int i=0; i<s.length(); ++i)
        {
            Character c=new Character(s.charAt(i));
            if (!InvCharSet.contains(c))
            {
                out+=c.charValue();   
            }
        }
        return out;
    }

    /**
     * Checks the folder holding FileUtils's class against the same development path that
     * getProgramDir tests. The match ignores case, and the backslash separators mean only
     * Windows-style paths can match.
     */
    public static boolean isDevel()
    {
    	File f=new FileUtils().getFile();
        f=f.getParentFile();
        String test=f.getPath().toLowerCase();
        if (test.indexOf("\\jane doe\\my documents\\java")>=0)
            return true;
        else 
            return false;
    }

    
    /**
     * For a jar, getFile returns the jar file itself, so its parent is the folder that contains
     * the jar. For a class file, the parent is the package folder.
     */
    public static File getProgramDir(Object obj) 
    {
        FileUtils cf=new FileUtils(obj);
        File f=cf.getFile();
        f=f.getParentFile();
        String test=f.getPath().toLowerCase();
        // running from the development folder uses the default directory
        if (test.indexOf("\\jane doe"+
                "\\my documents\\java")>=0)
            return getDefaultDir();
        else
            return f;
    }
    /**
     * Runs the command that lists environment variables, chosen by os.name, and parses its
     * KEY=VALUE lines into the returned Properties.
     */
    public static java.util.Properties getEnvVars() throws java.io.IOException
    {
        Process p=null;
        Properties envVars = new Properties();
        Runtime r = Runtime.getRuntime();
        String OS = System.getProperty("os.name").toLowerCase();;
        // "windows 9" is tested first because those names also contain "windows".
        if (OS.indexOf("windows 9") > -1)
        {
            p = r.exec("command.com /c set");
        }
        else if ((OS.indexOf("nt") > -1)
                 || (OS.indexOf("windows") > -1)) 
        {
            p = r.exec("cmd.exe /c set");
        }
        else 
            p = r.exec("env");
        BufferedReader br = new BufferedReader
         (new InputStreamReader(p.getInputStream()));
        String line;
        while((line = br.readLine()) != null)
        {
            // The key is the text before the first '=', and the value is the rest. A line without
            // one, such as the rest of a value that spans lines, is skipped.
            int idx = line.indexOf('=');
            if (idx < 0)
                continue;
            String key = line.substring(0, idx);
            String value = line.substring(idx + 1);
            envVars.setProperty(key, value);
        }
        br.close();
        p.destroy();
        return envVars;
    }
    public static void main(String args[]) throws Exception 
    {
        // Prints where FileUtils's class was loaded from, as a quick check.
        File f=new FileUtils(new FileUtils()).getFile();
        System.out.println(f);
    }
}
