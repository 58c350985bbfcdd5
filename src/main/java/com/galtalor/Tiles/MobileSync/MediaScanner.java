/*
 * Walks the local and remote directory lists, collects picture, video and audio files by
 * extension, and appends the ones not already queued to six ParcelableList queues, one per media
 * type and location, while adding up byte and file counts. The constructor takes the queues from
 * the map. setDirectories must be called before scan, and setSettings decides whether the remote
 * sums count in the total getters. scan runs on an InterruptibleThread, checks for cancellation
 * before each file and sets the finished flag when it stops. The queues and directory arrays are
 * static, so every instance shares the last values assigned.
 */
package com.galtalor.Tiles.MobileSync;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.FileTypes;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.util.FileScanner;
import telrodor.com.app.InterruptibleThread;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.SuffixFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MediaScanner
{
	/**
	 * Static, so constructing another MediaScanner replaces the queues for all instances; a key
	 * missing from the map leaves its field null.
	 */
	private static ParcelableList internalPictureQueue 						= null;
	private static ParcelableList internalVideoQueue 							= null;
	private static ParcelableList internalMusicQueue 							= null;
	private static ParcelableList externalPictureQueue 						= null;
	private static ParcelableList externalMusicQueue 							= null;
	private static ParcelableList externalVideoQueue 							= null;
	/**
	 * Static like the queues; scan reads both arrays without a null check, so setDirectories must
	 * run before scan.
	 */
	private static String[] 			localDirs 												= null;
	private static String[] 			remoteDirs 												= null;
	
	/**
	 * Per-instance sums of file.length() over every matching file found, including files the queue
	 * already holds, so they measure the whole library and not only new work.
	 */
	private long							internalPictureBytes 							= 0;
	private long							internalVideoBytes 								= 0;
	private long							internalMusicBytes 								= 0;
	private long							externalPictureBytes 							= 0;
	private long							externalVideoBytes 								= 0;
	private long							externalMusicBytes								= 0;
	/**
	 * File counts kept in step with the byte sums; reset clears them.
	 */
	private long							internalPictureCount 							= 0;
	private long							internalVideoCount 								= 0;
	private long							internalMusicCount 								= 0;
	private long							externalPictureCount 							= 0;
	private long							externalVideoCount 								= 0;
	private long							externalMusicCount								= 0;
	/**
	 * Set by scan on exit, after cancellation as well, and cleared by reset at the start of the
	 * next scan.
	 */
	private boolean						finished 													= false;
	/**
	 * Null until setSettings is called; with null settings the total getters return only the
	 * internal sums.
	 */
	private SyncOptions				settings 													= null;
	
	public MediaScanner(HashMap<SyncManager.PathType , ParcelableList> queues)
	{
		internalPictureQueue = queues.get(SyncManager.PathType.INTERNALPICTUREPATHS);
		internalVideoQueue = queues.get(SyncManager.PathType.INTERNALVIDEOPATHS);
		internalMusicQueue = queues.get(SyncManager.PathType.INTERNALMUSICPATHS);
		externalPictureQueue = queues.get(SyncManager.PathType.EXTERNALPICTUREPATHS);
		externalMusicQueue = queues.get(SyncManager.PathType.EXTERNALMUSICPATHS);
		externalVideoQueue = queues.get(SyncManager.PathType.EXTERNALVIDEOPATHS);
	}
	
	public boolean isFinished() { return finished; }
	
	/**
	 * External bytes are added only with the SD card flag (isAutoStart). Unlike the uploader, this
	 * is not gated by the media flags.
	 */
	public long totalMusicBytes()
	{
		long result = internalMusicBytes;
		
		if (settings != null && settings.isAutoStart())
			result += externalMusicBytes;
		
		return result;
	}
	
	public long totalPictureBytes()
	{
		long result = internalPictureBytes;
		
		if (settings != null && settings.isAutoStart())
			result += externalPictureBytes;
		
		return result;
	}
	
	public long totalVideoBytes()
	{
		long result = internalVideoBytes;
		
		if (settings != null && settings.isAutoStart())
			result += externalVideoBytes;
		
		return result;
	}
	
	public void setDirectories(String[] local , String[] remote)
	{
		localDirs = local;
		remoteDirs = remote;
	}
	
	public void setSettings(SyncOptions setts)
	{
		settings = setts;
	}
	
	/**
	 * Zeroes the sums and counts and clears finished; the queues are left as they are, so items
	 * from earlier scans remain.
	 */
	public void reset()
	{
		finished = false;
		externalVideoBytes = 0;
		externalPictureBytes = 0;
		externalMusicBytes = 0;
		internalVideoBytes = 0;
		internalPictureBytes = 0;
		internalMusicBytes = 0;
		externalVideoCount = 0;
		externalPictureCount = 0;
		externalMusicCount = 0;
		internalVideoCount = 0;
		internalPictureCount = 0;
		internalMusicCount = 0;		
	}
	
	public void scan()
	{
		long b = System.currentTimeMillis();
		
		// Clearing first makes the sums reflect only this scan; without it a second scan would
		// double them.
		reset();
		
		try
		{
			// The cast requires scan to run on an InterruptibleThread; on any other thread a
			// ClassCastException escapes before any file is read, and finished stays false.
			InterruptibleThread thread = (InterruptibleThread)Thread.currentThread();
			// One buffer is reused for each media type and cleared after every flush, so items
			// never reach the wrong queue.
			ArrayList<FileInfo> sorterBuffer = new ArrayList<FileInfo>();
			ItemComparator comparator = new ItemComparator();
			
			// Directories that do not exist are skipped; each existing one is walked three times,
			// once per extension set.
			for (int pathidx=0; pathidx<localDirs.length; ++pathidx)
			{
        String path = localDirs[pathidx];
				File sdcard = new File(path);
				
				if (sdcard.exists() == true)
				{
					FileScanner pictureScanner = new FileScanner(sdcard.getAbsolutePath(), new SuffixFileFilter(FileTypes.imageExtensions, IOCase.INSENSITIVE),-1);				
					ArrayList<File> pictures = pictureScanner.collectFiles();

					for(File file: pictures)
					{
						// Cancellation is polled per file; the throw jumps to the catch below, so
						// the items in the current buffer are never put on their queue.
						if ( thread.consumeCancellation() )
							throw new InterruptedException();
						
						// Files under thumbnail folders are skipped before counting, so they add
						// nothing to the picture sums.
						if (file.toString().contains("/.thumbnails/") || file.toString().contains("/thumbs/"))
							continue;
						
						FileInfo item = new FileInfo();
						
						item.name = file.toString();
						// path holds the localized pictures label between slashes; the uploader
						// uses it in place of the file's own directory when it builds the remote
						// path.
						item.path = "/" + TelrodorApp.getAppContext().getString(R.string.mobilesync_content_pictures) + "/";
						// kind 1 leaves bit 2 clear, so the uploader keeps an existing remote copy
						// instead of deleting it.
						item.kind = 1;
						item.size = file.length();
						item.state = MediaType.Picture;
						item.priority = file.lastModified();
						
						// Only items the queue does not already contain are buffered, but every
						// file is counted; a rescan therefore adds nothing the queue already
						// holds.
						if (internalPictureQueue.items.contains(item) == false)
							sorterBuffer.add(item);
						
						internalPictureBytes += item.size;
						internalPictureCount += 1;
					}

					// Sorting with ItemComparator before put sets the order in which the new items
					// enter the queue; items already queued keep their place.
					Collections.sort(sorterBuffer, comparator);
					
					for (FileInfo item : sorterBuffer)
						internalPictureQueue.items.put(item);

					// Both lists are cleared so the video pass starts with an empty buffer.
					pictures.clear();
					sorterBuffer.clear();

					FileScanner videoScanner = new FileScanner(sdcard.getAbsolutePath(), new SuffixFileFilter(FileTypes.videoExtensions, IOCase.INSENSITIVE), -1);
					ArrayList<File> videos = videoScanner.collectFiles();

					for(File file: videos)
					{
						if (thread.consumeCancellation() )
							throw new InterruptedException();
						
						FileInfo item = new FileInfo();
						
						item.name = file.toString();
						item.path = "/" + TelrodorApp.getAppContext().getString(R.string.mobilesync_content_videos) + "/";
						item.kind = 1;
						item.size = file.length();
						item.state = MediaType.Video;
						item.priority = file.lastModified();

						if (internalVideoQueue.items.contains(item) == false)
							sorterBuffer.add(item);
						
						internalVideoBytes += item.size;
						internalVideoCount += 1;
					}
					
					Collections.sort(sorterBuffer, comparator);
					
					for (FileInfo item : sorterBuffer)
						internalVideoQueue.items.put(item);

					videos.clear();
					sorterBuffer.clear();

					FileScanner musicScanner = new FileScanner(sdcard.getAbsolutePath(), new SuffixFileFilter(FileTypes.audioExtensions, IOCase.INSENSITIVE), -1);
					ArrayList<File> music = musicScanner.collectFiles();

					for(File file: music)
					{
						if ( thread.consumeCancellation() )
							throw new InterruptedException();
							
						FileInfo item = new FileInfo();
						
						item.name = file.toString();
						item.path = "/" + TelrodorApp.getAppContext().getString(R.string.mobilesync_content_music) + "/";
						item.kind = 1;
						item.size = file.length();
						item.state = MediaType.Music;
						item.priority = file.lastModified();

						if (internalMusicQueue.items.contains(item) == false)
							sorterBuffer.add(item);
						
						internalMusicBytes += item.size;
						internalMusicCount += 1;
					}

					Collections.sort(sorterBuffer, comparator);
					
					for (FileInfo item : sorterBuffer)
						internalMusicQueue.items.put(item);
					
					music.clear();
					sorterBuffer.clear();
				}				
			}
			
			// Runs whatever the SD card flag is set to. Only the total* getters consult that option.
			for (int pathidx=0; pathidx<remoteDirs.length; ++pathidx)
			{
        // Same three passes as the local loop, but they feed the external queues and sums.
        String path = remoteDirs[pathidx];
				File sdcard = new File(path);
				
				if (sdcard.exists() == true)
				{
					FileScanner pictureScanner = new FileScanner(sdcard.getAbsolutePath(), new SuffixFileFilter(FileTypes.imageExtensions, IOCase.INSENSITIVE),-1);				
					ArrayList<File> pictures = pictureScanner.collectFiles();

					for(File file: pictures)
					{
						if (thread.consumeCancellation() )
							throw new InterruptedException();
						
						if (file.toString().contains("/.thumbnails/") || file.toString().contains("/thumbs/"))
							continue;
						
						FileInfo item = new FileInfo();
						
						item.name = file.toString();
						item.path = "/" + TelrodorApp.getAppContext().getString(R.string.mobilesync_content_pictures) + "/";
						item.kind = 1;
						item.size = file.length();
						item.state = MediaType.Picture;
						item.priority = file.lastModified();

						if (externalPictureQueue.items.contains(item) == false)
							sorterBuffer.add(item);
						
						externalPictureBytes += item.size;
						externalPictureCount += 1;
					}
					
					Collections.sort(sorterBuffer, comparator);
					
					for (FileInfo item : sorterBuffer)
						externalPictureQueue.items.put(item);
					
					pictures.clear();
					sorterBuffer.clear();

					FileScanner videoScanner = new FileScanner(sdcard.getAbsolutePath(), new SuffixFileFilter(FileTypes.videoExtensions, IOCase.INSENSITIVE),-1);
					ArrayList<File> videos = videoScanner.collectFiles();

					for(File file: videos)
					{
						if ( thread.consumeCancellation() )
							throw new InterruptedException();
						
						FileInfo item = new FileInfo();
						
						item.name = file.toString();
						item.path = "/" + TelrodorApp.getAppContext().getString(R.string.mobilesync_content_videos) + "/";
						item.kind = 1;
						item.size = file.length();
						item.state = MediaType.Video;
						item.priority = file.lastModified();

						if (externalVideoQueue.items.contains(item) == false)
							sorterBuffer.add(item);
						
						externalVideoBytes += item.size;
						externalVideoCount += 1;
					}
					
					Collections.sort(sorterBuffer, comparator);
					
					for (FileInfo item : sorterBuffer)
						externalVideoQueue.items.put(item);
					
					videos.clear();
					sorterBuffer.clear();

					FileScanner musicScanner = new FileScanner(sdcard.getAbsolutePath(), new SuffixFileFilter(FileTypes.audioExtensions, IOCase.INSENSITIVE), -1);
					ArrayList<File> music = musicScanner.collectFiles();

					for(File file: music)
					{
						if ( thread.consumeCancellation() )
							throw new InterruptedException();
						
						FileInfo item = new FileInfo();
						
						item.name = file.toString();
						item.path = "/" + TelrodorApp.getAppContext().getString(R.string.mobilesync_content_music) + "/";
						item.kind = 1;
						item.size = file.length();
						item.state = MediaType.Music;
						item.priority = file.lastModified();

						if (externalMusicQueue.items.contains(item) == false)
							sorterBuffer.add(item);
						
						externalMusicBytes += item.size;
						externalMusicCount += 1;
					}
					
					Collections.sort(sorterBuffer, comparator);
					
					for (FileInfo item : sorterBuffer)
						externalMusicQueue.items.put(item);
					
					music.clear();
					sorterBuffer.clear();
				}				
			}
		}
		catch (InterruptedException ie)
		{
			// Cancellation is only logged; control falls through, so finished is set after a
			// cancelled scan too.
			ie.printStackTrace();
		}
		
		finished = true;
		
		long e = System.currentTimeMillis() - b;
	}
}
