package com.galtalor.Tiles.MobileSync;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Files waiting for upload. The pending byte counts are summed over the files still queued, so a
 * polled file no longer counts.
 */
public class TransferQueue extends LinkedBlockingQueue<FileInfo>
{
	public TransferQueue(int capacity)
	{
		super(capacity);
	}

	/**
	 * Takes the next file, waiting at most the given time; null when none arrived.
	 */
	public FileInfo pollAndDeduct(long timeout, TimeUnit unit) throws InterruptedException
	{
		return poll(timeout, unit);
	}

	public long getPictureBytes()
	{
		return bytesOf(MediaType.Picture);
	}

	public long getVideoBytes()
	{
		return bytesOf(MediaType.Video);
	}

	public long getMusicBytes()
	{
		return bytesOf(MediaType.Music);
	}

	private long bytesOf(MediaType type)
	{
		long bytes = 0;
		for (FileInfo file : this)
		{
			if (file.state == type)
				bytes += file.size;
		}
		return bytes;
	}
}
