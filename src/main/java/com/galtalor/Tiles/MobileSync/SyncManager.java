package com.galtalor.Tiles.MobileSync;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import telrodor.com.app.BackgroundTask;
import telrodor.com.app.StoragePaths;

/**
 * Media sync engine of TelrodorService. It hands the work on: MobileSyncController finds the
 * desktop companions (UDP 10201), MediaScanner fills the upload queues, SyncUploader sends them to
 * the share that the SyncClient pairing named. The constructor touches no Context, as the service
 * builds it before it is attached.
 */
public class SyncManager
{
	public enum PathType
	{
		INTERNALPICTUREPATHS,
		INTERNALVIDEOPATHS,
		INTERNALMUSICPATHS,
		EXTERNALPICTUREPATHS,
		EXTERNALVIDEOPATHS,
		EXTERNALMUSICPATHS
	}

	private enum TaskType
	{
		SCAN,
		UPLOAD
	}

	private final TransferCallbacks callbacks;
	private final PacketChannel channel;
	private final HashMap<PathType, ParcelableList> queues = new HashMap<>();
	private final MediaScanner scanner;
	private final SyncUploader uploader;
	// Only the four media flags are used: pictures, videos, music, SD card.
	private final SyncOptions options = new SyncOptions();
	private MobileSyncController discovery = null;
	private SyncClient client = null;
	private EngineTask scanTask = null;
	private EngineTask uploadTask = null;
	private boolean enumerating = false;
	private boolean transferring = false;
	private boolean paused = false;

	public SyncManager(TransferCallbacks callbacks, PacketChannel channel)
	{
		this.callbacks = callbacks;
		this.channel = channel;

		for (PathType type : PathType.values())
			queues.put(type, new ParcelableList(Integer.MAX_VALUE));

		scanner = new MediaScanner(queues);
		uploader = new SyncUploader(queues);
		scanner.setSettings(options);
		uploader.setSettings(options);
	}

	public boolean isTransferring()
	{
		return transferring;
	}

	/**
	 * True once an upload session has ended, until resume.
	 */
	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * Files sent in the last session.
	 */
	public long getSpeed()
	{
		return uploader.getFilesSent();
	}

	/**
	 * Progress of the current file, 0 to 100.
	 */
	public int getFileCount()
	{
		return uploader.getProgressPercent();
	}

	public String getCurrentFile()
	{
		String text = uploader.getProgressText();
		return (text != null) ? text : "";
	}

	/**
	 * Sets the media to sync and enumerates them again on a worker; TransferCallbacks.onStart
	 * follows when the scan is done.
	 */
	public void configureScan(boolean pictures, boolean music, boolean videos, boolean sd)
	{
		options.setNotifications(pictures);
		options.setVerbose(music);
		options.setRecursive(videos);
		options.setAutoStart(sd);

		String[] local = new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() };
		String[] remote = new String[0];
		List<File> volumes = StoragePaths.getInstance().getVolumeDirs();
		if (volumes != null)
		{
			remote = new String[volumes.size()];
			for (int i = 0; i < remote.length; i++)
				remote[i] = volumes.get(i).getAbsolutePath();
		}
		scanner.setDirectories(local, remote);
		uploader.setDirectories(local, remote);

		if (scanTask == null)
			scanTask = new EngineTask(TaskType.SCAN);
		enumerating = true;
		scanTask.startWith(null);
	}

	public boolean isEnumerationDone()
	{
		return !enumerating && scanner.isFinished();
	}

	public boolean isEnumeratingFolders()
	{
		return enumerating;
	}

	/**
	 * Number of files queued for the enabled media.
	 */
	public long getTransmittedBytes()
	{
		return uploader.totalBytes();
	}

	/**
	 * Drops the session after a disconnect.
	 */
	public void resume()
	{
		if (uploadTask != null)
			uploadTask.stop();
		transferring = false;
		paused = false;
		client = null;
	}

	/**
	 * Ids of the desktop companions found so far; null before a search.
	 */
	public Set<String> getPathKeys()
	{
		HashMap<String, String> devices = (discovery != null) ? discovery.getDiscoveredDevices() : null;
		return (devices != null) ? devices.keySet() : null;
	}

	/**
	 * Address of a found companion.
	 */
	public String getPath(String name)
	{
		HashMap<String, String> devices = (discovery != null) ? discovery.getDiscoveredDevices() : null;
		return (devices != null) ? devices.get(name) : null;
	}

	public void setPicturesEnabled(boolean enabled)
	{
		options.setNotifications(enabled);
	}

	public void setVideosEnabled(boolean enabled)
	{
		options.setRecursive(enabled);
	}

	public void setMusicEnabled(boolean enabled)
	{
		options.setVerbose(enabled);
	}

	public void setExternalEnabled(boolean enabled)
	{
		options.setAutoStart(enabled);
	}

	/**
	 * Bytes still to upload per media kind.
	 */
	public SyncStatus getSnapshot()
	{
		SyncStatus status = new SyncStatus();
		status.setBytesSent(uploader.pendingPictureBytes());
		status.setBytesReceived(uploader.pendingMusicBytes());
		status.setBytesPending(uploader.pendingVideoBytes());
		return status;
	}

	/** Bytes of the pictures found. */
	public long getEnumeratedFiles()
	{
		return scanner.totalPictureBytes();
	}

	/** Bytes of the music found. */
	public long getEnumeratedFolders()
	{
		return scanner.totalMusicBytes();
	}

	/** Bytes of the videos found. */
	public long getEnumeratedBytes()
	{
		return scanner.totalVideoBytes();
	}

	public void setClient(SyncClient client)
	{
		this.client = client;
		uploader.setSession(client);
	}

	/**
	 * Starts the upload on a worker when a paired client, finished scan, queued files and Wi-Fi
	 * are there; TransferCallbacks.onStop follows when it ends.
	 */
	public boolean startTransferIfReady()
	{
		if (transferring || client == null || !client.isConnected() || !isEnumerationDone()
				|| uploader.totalBytes() <= 0 || !channel.isReady())
			return false;

		if (uploadTask == null)
			uploadTask = new EngineTask(TaskType.UPLOAD);
		transferring = true;
		return uploadTask.startWith(null);
	}

	/**
	 * Searches the network for desktop companions. When the search ends, the service (as
	 * Resettable) is told through reset().
	 */
	public void startDiscovery()
	{
		if (discovery == null)
			discovery = new MobileSyncController((callbacks instanceof Resettable) ? (Resettable) callbacks : null);
		discovery.stop();
		discovery.start();
	}

	public void stopDiscovery()
	{
		if (discovery != null)
			discovery.stop();
	}

	private class EngineTask extends BackgroundTask
	{
		EngineTask(TaskType type)
		{
			super(type.ordinal());
		}

		@Override
		public void onTaskDone()
		{
			switch (TaskType.values()[getGroup()])
			{
				case SCAN:
					scanner.scan();
					enumerating = false;
					if (!isStopped() && callbacks != null)
						callbacks.onStart();
					break;
				case UPLOAD:
					uploader.transfer();
					transferring = false;
					paused = true;
					if (!isStopped() && callbacks != null)
						callbacks.onStop();
					break;
			}
		}
	}
}
