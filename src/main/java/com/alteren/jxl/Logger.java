/*
 * Declares a text sink that can append text, end lines, flush and close, each possibly throwing
 * IOException.
 */
package com.alteren.jxl;

import java.io.IOException;

public interface Logger 
{
	public void print (String message)
		throws IOException;
	
	public void println (String line)
		throws IOException;
	
	public void println ()
		throws IOException;

	public void flush ()
		throws IOException;
	
	public void close()
		throws IOException;
}
