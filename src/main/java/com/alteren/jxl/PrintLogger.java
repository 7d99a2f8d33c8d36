/*
 * Meets Logger through PrintWriter's own print, println, flush and close methods, writing to a
 * file opened for appending.
 */
package com.alteren.jxl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class PrintLogger
	extends PrintWriter
	implements Logger
{
	public PrintLogger (File f)
		throws IOException
	{
		super (new FileWriter (f, true));
	}
}
