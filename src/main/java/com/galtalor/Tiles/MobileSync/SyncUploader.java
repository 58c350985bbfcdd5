/*
 * Uploads queued media files to an SMB share with jcifs, draining six shared queues: pictures,
 * then music, then videos, with the internal queue before the external one each time. Callers set
 * the settings, a connected session and the directories before calling transfer, which must run on
 * an InterruptibleThread. transfer calls transferItem repeatedly; each call takes one item, writes
 * it to a .part file on the share in 65000-byte chunks and renames it when it is complete. A
 * failed upload goes back on its queue and stops that queue's loop, while the progress fields
 * follow the bytes sent.
 */
package com.galtalor.Tiles.MobileSync;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;
import org.apache.commons.lang3.StringUtils;
import com.telrodor.simplitecapp.util.DeviceInfo;
import telrodor.com.app.InterruptibleThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class SyncUploader
{
	/**
	 * Static, so every instance works on the queues given to the most recent constructor.
	 */
	private static ParcelableList internalPictures						= null;
	private static ParcelableList internalVideos 						= null;
	private static ParcelableList internalMusic 						= null;
	private static ParcelableList externalPictures						= null;
	private static ParcelableList externalVideos 						= null;
	private static ParcelableList externalMusic 							= null;
	
	private String[]							localDirs 						= null;
	private String[]							remoteDirs 							= null;
	private SyncOptions 					settings 								= null;
	private SyncClient 						session 								= null;
	/**
	 * Folder placed under the share, taken from the session account's model; when it is empty, the
	 * relative path follows the share name directly.
	 */
	private String								shareName							= "";
	
	/**
	 * Cleared at each transfer; bytesSent also counts files that are skipped because they already
	 * exist remotely.
	 */
	private long									filesSent 						= 0;
	private long 									bytesSent 						= 0;
	private String 								currentFileName 			= "";
	private int 									progressPercent				= 0;
	private String 								progressText 					= "";
	private boolean 							finished 							= false;
	
	public SyncUploader(HashMap<SyncManager.PathType , ParcelableList> queues)
	{
		internalPictures = queues.get(SyncManager.PathType.INTERNALPICTUREPATHS);
		externalPictures = queues.get(SyncManager.PathType.EXTERNALPICTUREPATHS);
		internalMusic = queues.get(SyncManager.PathType.INTERNALMUSICPATHS);
		externalMusic = queues.get(SyncManager.PathType.EXTERNALMUSICPATHS);
		internalVideos = queues.get(SyncManager.PathType.INTERNALVIDEOPATHS);
		externalVideos = queues.get(SyncManager.PathType.EXTERNALVIDEOPATHS);
	}
	
	/**
	 * Adds only when the pictures flag (isNotifications) is set, and adds the external queue only
	 * when the SD card flag (isAutoStart) is also set.
	 * Returns 0 until setSettings has been called.
	 */
	public long pendingPictureBytes()
	{
		long pictures = 0l;
		
		if ( settings != null && settings.isNotifications())
		{
			if (settings.isAutoStart())
			{
				if (externalPictures != null && externalPictures.items != null)
					pictures += externalPictures.items.getPictureBytes();
			}
			
			if (internalPictures != null && internalPictures.items != null)
				pictures += internalPictures.items.getPictureBytes();
		}
		
		return pictures;
	}
		
	public long pendingMusicBytes()
	{
		// Same rules as pendingPictureBytes, with isVerbose as the music flag.
		long music = 0l;
		
		if ( settings != null && settings.isVerbose())
		{
			if (settings.isAutoStart())
			{
				if (externalMusic != null && externalMusic.items != null)
					music += externalMusic.items.getMusicBytes();
			}
			
			if (internalMusic != null && internalMusic.items != null)
				music += internalMusic.items.getMusicBytes();
		}		
		
		return music;
	}

	public long pendingVideoBytes()
	{
		// Same rules as pendingPictureBytes, with isRecursive as the video flag.
		long videos = 0l;
		
		if ( settings != null && settings.isRecursive())
		{
			if (settings.isAutoStart())
			{
				if (externalVideos != null && externalVideos.items != null)
					videos += externalVideos.items.getVideoBytes();
			}
			
			if (internalVideos != null && internalVideos.items != null)
				videos += internalVideos.items.getVideoBytes();
		}		
		
		return videos;
	}
	
	/**
	 * Sums the three totals, each already gated by its media flag and by the SD card flag.
	 */
	public long totalBytes()
	{
		long all = 0l;

		all += totalPictureBytes();
		all += totalMusicBytes();
		all += totalVideoBytes();

		return all;
	}

	public long totalPictureBytes()
	{
		// Unlike the pending methods, this adds each list's size() and not the items' byte sums; a
		// null list is skipped.
		long pictures = 0l;
		
		if ( settings != null && settings.isNotifications())
		{
			if (settings.isAutoStart())
			{
				if (externalPictures != null)
					pictures += externalPictures.size();
			}
			
			if (internalPictures != null)
				pictures += internalPictures.size();
		}
		
		return pictures;
	}
	
	public long totalMusicBytes()
	{
		long music = 0l;
		
		if ( settings != null && settings.isVerbose())
		{
			if (settings.isAutoStart())
			{
				if (externalMusic != null)
					music += externalMusic.size();
			}
			
			if (internalMusic != null)
				music += internalMusic.size();
		}		
		
		return music;
	}

	public long totalVideoBytes()
	{
		long videos = 0l;
		
		if ( settings != null && settings.isRecursive())
		{
			if (settings.isAutoStart())
			{
				if (externalVideos != null)
					videos += externalVideos.size();
			}
			
			if (internalVideos != null)
				videos += internalVideos.size();
		}		
		
		return videos;
	}

	public long getFilesSent() { return filesSent; }
	
	public int getProgressPercent() { return progressPercent; }
	
	public String getProgressText() { return progressText; }
	
	public boolean isFinished() { return finished; }
	
	public void setFinished(boolean value) { finished = value; }
	
	public void setDirectories(String[] local , String[] remote)
	{
		localDirs = local;
		remoteDirs = remote;
	}
	
	public void setSettings(SyncOptions setts)
	{
		settings = setts;
	}
	
	public void setSession(SyncClient sess)
	{
		// Every call clears shareName first; a null session keeps the earlier session but leaves
		// shareName empty.
		shareName = "";
		
		if (sess != null)
		{
			session = sess;
			DeviceInfo account = session.getAccount();
			if (account != null)
			{
				if (account.model != null && account.model.isEmpty() == false)
					shareName = account.model;
			}
		}
	}
	
	public void transfer()
	{
		// Progress state is cleared for this run; finished stays false unless the end of the try
		// block is reached.
		filesSent = 0l;
		bytesSent = 0l;
		currentFileName = "";
		progressText = "";
		finished = false;
		
		// jcifs Config is process-wide: this selects DNS-only name resolution, turns off Nagle
		// delay and DFS, and silences logging for all later SMB use.
		Config.setProperty("jcifs.resolveOrder", "DNS");
		Config.setProperty("jcifs.smb.client.tcpNoDelay", "true");
		Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
		Config.setProperty("jcifs.util.loglevel", "0");
		
		try
		{
			// The cast requires an InterruptibleThread; cancellation is checked once here and then
			// after every chunk inside transferItem.
			InterruptibleThread thread = (InterruptibleThread)Thread.currentThread();
			
			if ( thread.consumeCancellation() ) 
				throw new InterruptedException();
			
			String host = "";
			SyncMessage token = null;
			
			// Without a connected session the token stays null, and the throw below ends the run
			// with finished false.
			if ( session != null && session.isConnected() )
			{
				token = session.getResponse();
				host = session.getHost();
			}
			
			
			if (token == null)
				throw new InterruptedException();
			
			// Each loop runs until its queue is empty or transferItem reports a connection or I/O
			// failure; a poll that times out returns true, so the loop checks the size again.
			while (internalPictures.items.size() > 0 && settings.isNotifications())
			{
				if ( transferItem(internalPictures , thread , host , token) == false)
					break;
			}
			
			while (externalPictures.items.size() > 0 && settings.isNotifications() && settings.isAutoStart())
			{
				if ( transferItem(externalPictures , thread , host , token) == false)
					break;
			}
								
			while (internalMusic.items.size() > 0 && settings.isVerbose())
			{
				if ( transferItem(internalMusic , thread , host , token) == false)
					break;
			}

			while (externalMusic.items.size() > 0 && settings.isVerbose() && settings.isAutoStart())
			{
				if ( transferItem(externalMusic , thread , host , token) == false)
					break;
			}
			
			while (internalVideos.items.size() > 0 && settings.isRecursive())
			{
				if ( transferItem(internalVideos , thread , host , token) == false)
					break;
			}
			
			while (externalVideos.items.size() > 0 && settings.isRecursive() && settings.isAutoStart())
			{
				if ( transferItem(externalVideos , thread , host , token) == false)
					break;
			}
			
			// finished ends true only if every queue enabled by the flags is empty; for example, a
			// music upload that failed and was put back leaves it false.
			finished = true;
			
			if (settings.isNotifications() && internalPictures.items.size() > 0)
				finished = false;

			if (settings.isNotifications() && settings.isAutoStart() && externalPictures.items.size() > 0)
				finished = false;

			if (settings.isVerbose() && internalMusic.items.size() > 0)
				finished = false;

			if (settings.isVerbose() && settings.isAutoStart() && externalMusic.items.size() > 0)
				finished = false;
			
			if (settings.isRecursive() && internalVideos.items.size() > 0)
				finished = false;

			if (settings.isRecursive() && settings.isAutoStart() && externalVideos.items.size() > 0)
				finished = false;
		}
		catch (InterruptedException ie)
		{
			// Reached on cancellation or when there is no token; finished stays false, as set at
			// the start.
			ie.printStackTrace();
		}
	}
	
	/**
	 * Reads until buf is full or the stream ends and returns the number of bytes read; with 65000
	 * wanted and 40000 left it returns 40000, and at end of stream 0.
	 */
	private static int readFully(FileInputStream in, byte[] buf) throws IOException
	{
		int total = 0;
		while (total < buf.length)
		{
			int n = in.read(buf, total, buf.length - total);
			if (n < 0)
				break;
			total += n;
		}
		return total;
	}
	
	/**
	 * Returns false when the session is missing or disconnected, or after an SMB or I/O error that
	 * put the item back, which stops the caller's loop; returns true after an upload, a skip, a
	 * poll timeout or an empty name.
	 */
	private boolean transferItem(ParcelableList queue , InterruptibleThread thread , String host , SyncMessage token) throws InterruptedException
	{
		if ( session != null && session.isConnected() )
		{
			// Waits at most 50 ms for an item; a null result counts as success.
			FileInfo file = queue.items.pollAndDeduct(50l, TimeUnit.MILLISECONDS);
			FileInputStream fin = null;
			SmbFileOutputStream out = null;
			
			if (file == null || file.name.length() <= 0)
				return true;
			
			try
			{
				// This pause can throw InterruptedException, which propagates to transfer.
				Thread.sleep(50l); 			
				
				File fillerPart = new File(file.name);
				
				// A local file that no longer exists is dropped: it was already polled and is not
				// put back.
				if (fillerPart.exists())
				{
					long fileBytes = fillerPart.length();
					fin = new FileInputStream(fillerPart);
					File remotePart = new File(file.name);
					boolean relative = false;
					String relativeFile = "";
					String relativePath = "";
					
					// discover the relative path from the local path manually which is passed to this thread
					for (int idx=0; idx<localDirs.length && relative == false; ++idx)
					{
						// When file.path is set, as MediaScanner sets it, every directory gives
						// the same result and relative stays false. Otherwise the parent of the
						// matching local directory is stripped: for the local dir
						// /storage/emulated/0 and the file /storage/emulated/0/DCIM/a.jpg,
						// relativePath becomes /0/DCIM/a.jpg and relativeFile /0/DCIM.
						File dir = new File(localDirs[idx]);
						String parentDir = dir.getParent();
						
						if (!"".equals(file.path)) // use the already known relative path
						{
							relativePath = file.path + remotePart.getName();
							relativeFile = file.path;
						}
						else if (StringUtils.startsWith(file.name, parentDir) == true) // subtract parent dir to get relative path
						{
							relative = true;
							relativePath = StringUtils.replaceOnce(file.name, parentDir , "");
							// get parent directory for path name only
							relativeFile = new File(relativePath).getParent();
						}
					}
					
					// The password is the shareData from the session response, used with a fixed
					// user name and a null domain.
					NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, "simpliShareUser" , token.syncRequest.shareData);
					// The final URL joins host, share, shareName and relativePath; the temporary
					// name is that URL plus .part.
					String url = "smb://" + host + "/" + token.syncRequest.share + "/" + shareName + relativePath;
					String partFile = url + ".part";
					String smbDir = "smb://" + host + "/" + token.syncRequest.share + "/" + shareName + relativeFile + "/";
					SmbFile dir = new SmbFile(smbDir , auth);
					SmbFile remote = new SmbFile(url , auth);
					SmbFile remoteTmp = new SmbFile(partFile , auth);
				
					// A leftover .part file from an earlier interrupted upload is removed before a
					// new one is written.
					if (remoteTmp.exists() == true)
						remoteTmp.delete();

					// flag 2 set: delete the existing remote file so that it is uploaded again
					if (remote.exists() == true && (file.kind & 2) != 0)
						remote.delete();
					
					// Data goes to the .part file and is renamed only at the end, so the final
					// name appears only after the whole file was written.
					if (remote.exists() == false)
					{
						// check if some dirs need to be created
						if (dir.exists() == false)
							dir.mkdirs();
						
						remoteTmp.createNewFile();
						
						out = new SmbFileOutputStream(remoteTmp);
						
						if (out.isOpen() == true)
						{
							long leftOver = 0; 						// the modulo of to bytes
							long chunks = 0;								// count of chunks that will be send (1 chunk = 65000 Bytes)
							long bytesTransferredTotal = 0;
							byte[] streamBuffer = null;
							
							currentFileName = remotePart.getName();
							
							// For a 150000-byte file, leftOver is 150000 % 65000 = 20000 and
							// chunks is 130000 / 65000 = 2; a 30000-byte file has 0 chunks and is
							// sent only as leftOver, so no chunk buffer is allocated.
							if (fileBytes < 65000)
								leftOver = fileBytes;
							else
							{
								leftOver = fileBytes % 65000;
								chunks = (long)((fileBytes - leftOver) / 65000);
							}
							
							if (chunks > 0)
								streamBuffer = new byte[(int)65000];
							
							for (long idx=0; idx<chunks; ++idx)
							{
								out.write(streamBuffer, 0, readFully(fin, streamBuffer));
							
								bytesSent += 65000l;
								bytesTransferredTotal += 65000l;
								
								// On cancellation the item is added back if the queue lacks it,
								// and the partial .part file is deleted; the exception then ends
								// transfer.
								if ( thread.consumeCancellation() ) 
								{
									if (!queue.items.contains(file))
										queue.items.add(file);
									
									out.close();
									remoteTmp.delete();
									
									throw new InterruptedException();
								}
								
								// update the progress only every 10 chunks
								if (idx % 10 == 0)
								{
									// Progress is updated at chunks 0, 10, 20 and so on; after the
									// first chunk of a 150000-byte file it reads 100 * 65000 /
									// 150000 = 43.33%.
									float percent = (float)((100 * bytesTransferredTotal) / (fileBytes * 1.0));
									progressPercent = (int)percent;
									progressText = String.format("%.2f", percent) + "% " + currentFileName;
								}
							}
							
							// Shown as 100% before the leftover bytes are written.
							progressPercent = (int)100;
							progressText = "100.00% " + currentFileName;
							
							if (leftOver > 0)
							{
								byte[] lastChunk = new byte[(int)leftOver]; // cast from long to int assumes leftOver < max int
								
								out.write(lastChunk, 0, readFully(fin, lastChunk));
								
								bytesSent += leftOver;
							}
							
							++filesSent;
							
							out.flush();
							out.close();
							// The rename follows flush and close, moving the completed .part file
							// onto the final name.
							remoteTmp.renameTo(remote);
						}
					}
					else
						bytesSent += fileBytes;  // the file already exists on the server, count its size as sent
					
					fin.close();
				}
			}
			catch (FileNotFoundException e)
			{
				// The file vanished between the exists check and opening it: this is logged, the
				// item is not put back, and the method returns true.
				e.printStackTrace();
			}
			catch (UnknownHostException e)
			{
				// Network and I/O failures put the item back and return false, so transfer stops
				// draining this queue.
				e.printStackTrace();
				queue.items.put(file);
				return false;
			}
			catch (SmbException e)
			{
				e.printStackTrace();
				queue.items.put(file);
				return false;
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				queue.items.put(file);
				return false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				queue.items.put(file);
				return false;
			}
			finally
			{
				// Both streams are closed again on every path, including the exits through
				// exceptions.
				try { if (out != null) out.close(); } catch (IOException e) { e.printStackTrace(); }
				try { if (fin != null) fin.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		else
			return false;
				
		return true;
	}
}
