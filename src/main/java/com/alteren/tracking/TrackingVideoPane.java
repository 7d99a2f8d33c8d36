package com.alteren.tracking;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.bean.playerbean.MediaPlayer;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class TrackingVideoPane extends JPanel
{
	Dimension Size = new Dimension (720, 480);
	String    mVideoFileType = ".mpg";
	File      mVideoFile = null;
	File	  mWorkingDir = null;
	MediaPlayer mPlayer  = null;
		
	public TrackingVideoPane()
	{
		super();
		
		if (Size != null)
			setPreferredSize (Size);
	}

	public File getVideoFile()
	{
		return mVideoFile;
	}

	/**
	 * If the file is missing or no player can be made for it, this returns with the previous player
	 * and mVideoFile unchanged. Otherwise it closes the previous player and builds a new
	 * MediaPlayer.
	 */
	public void setVideoFile(File vf)
	{
		System.out.println ("Loading " + vf);
		if (!vf.exists())
		{
			System.out.println ("Could not find file");
			return;
		}
		
		try
		{
			URL u = vf.toURL();
			Player p = Manager.createPlayer (u);
			if (mPlayer != null)
				mPlayer.close();
			mPlayer = new MediaPlayer();
			mPlayer.setPlayer (p);			
		}
		catch (MalformedURLException mfue)
		{
			mfue.printStackTrace();
			return;
		}
		catch (NoPlayerException npe)
		{
			npe.printStackTrace();
			return;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			return;
		}
		
		mPlayer.setPlaybackLoop (false);
		mPlayer.setControlPanelVisible (false);
		// The listener is added before realize() so the completion events are received. Realize
		// completing triggers prefetch, and prefetch completing swaps the visual component into
		// this pane and starts playback. Events of a player that a later file has replaced are
		// ignored.
		final MediaPlayer player = mPlayer;
		mPlayer.addControllerListener (new ControllerListener()
		{
			public synchronized void controllerUpdate (ControllerEvent e)
			{
				if (player != mPlayer)
					return;
				if (e instanceof RealizeCompleteEvent)
				{
					System.out.println ("Player realized");
					mPlayer.prefetch();
				}
				else if (e instanceof PrefetchCompleteEvent)
				{
					mPlayer.setFixedAspectRatio (true);
					System.out.println ("Starting to play file");
					removeAll();
					setLayout (new BorderLayout());
					add (mPlayer.getVisualComponent(), BorderLayout.CENTER);						
					System.out.println (mPlayer.getVisualComponent().getPreferredSize());
					((JFrame)getTopLevelAncestor()).validate();				
					revalidate();
					mPlayer.repaint();
					mPlayer.start();
				}
				else if (e instanceof EndOfMediaEvent)
				{
					System.out.println ("Player done...");
				}
			}
		});
		mPlayer.realize();
		// This is recorded only after the player has been set up and realize has been requested.
		mVideoFile = vf;
	}
	
	public TestListener getTestListener()
	{
		return new TestAdapter()
		{
			@Override
			public void blockOccurred (TrackingTextPane.TestEvent e) 
			{	
				processBlock ((TrackingTextPane)e.getSource(), false);												
			}

			@Override
			public void undo (TrackingTextPane.TestEvent e)
			{				
			}
		
			@Override
			public void blockCleared (TrackingTextPane.TestEvent e) 
			{				
				processBlock ((TrackingTextPane)e.getSource(), true);								
			}
		};
	}
	
	private void processBlock (TrackingTextPane src, boolean isClear)
	{
		TrackingLine l = src.getCurrentLine();
		// Past the last line there is no current line, so there is no clip to load.
		if (l == null)
			return;
		System.out.println ("Block at line " + l.getLine());
		String fn;
		// A new block names its file from the last block's word and the half-line mode. A cleared
		// block passes -1.
		if (!isClear)
		{
			TrackingLine.Block b = l.getLastBlock();
			fn = l.getVideoFileName (b.word, src.isHalflineMode());
		}
		else fn = l.getVideoFileName (-1);
		fn += mVideoFileType;
		File vf;
		
		// Without a working directory, the name resolves against the process's current directory.
		if (mWorkingDir != null)
			vf = new File (mWorkingDir, fn);							
		else vf = new File (fn);
		
		System.out.println (vf);
		
		setVideoFile (vf);
	}

	public File getWorkingDir()
	{
		return mWorkingDir;
	}

	public void setWorkingDir(File file)
	{
		mWorkingDir = file;
	}
}
