package com.galtalor.Tiles.MobileSync;

/**
 * Byte sizes per media kind, as the MobileSync page shows them. The engine snapshot fills it with
 * what is still to upload, TelrodorService.getStatusCopy with what the media scan found.
 */
public class SyncStatus
{
	private long pictureSize = 0;
	private long musicSize = 0;
	private long movieSize = 0;

	/** Pictures. */
	public void setBytesSent(long bytes)
	{
		pictureSize = bytes;
	}

	/** Music. */
	public void setBytesReceived(long bytes)
	{
		musicSize = bytes;
	}

	/** Videos. */
	public void setBytesPending(long bytes)
	{
		movieSize = bytes;
	}

	public long getPictureSize()
	{
		return pictureSize;
	}

	public long getMusicSize()
	{
		return musicSize;
	}

	public long getMovieSize()
	{
		return movieSize;
	}

	/**
	 * All three kinds together.
	 */
	public long getPendingSize()
	{
		return pictureSize + musicSize + movieSize;
	}
}
