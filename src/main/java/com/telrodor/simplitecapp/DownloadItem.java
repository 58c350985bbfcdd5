/*
 * Holds the record for one download: identifiers, title, file path and name, MIME type, progress,
 * retry counters, description, thumbnail URL, raw bytes, hash, timestamp and a delivery state.
 * Callers fill it one field at a time through the setters, none of which check their input. String
 * fields start empty instead of null, and the byte data starts null, so callers must check getData
 * for null.
 */
package com.telrodor.simplitecapp;

public class DownloadItem {
	private int downloadId = 0;
	private String title = "";
	private String localPath = "";
	private int progress = 0;
	private String mimeType = "";
	private String fileName = "";
	/**
	 * Both retry counters start at 1, and no code here keeps retryCount at or below maxRetries.
	 */
	private int retryCount = 1;
	private int maxRetries = 1;
	private String description = "";
	private String thumbnailUrl = "";
	private byte[] data = null;
	private String hash = "";
	private long timestamp = 0;
	
	/**
	 * New items start in DOWNLOADED, the first of the three enum constants.
	 */
	private DownloadState state = DownloadState.DOWNLOADED;

	public int getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(int id) {
		this.downloadId = id;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocalPath() {
		return this.localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getProgress() {
		return this.progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String name) {
		this.fileName = name;
	}
	
	public int getMaxRetries() {
		return this.maxRetries;
	}
	
	public void setRetryCount(int count) {
		this.retryCount = count;
	}
	
	public int getRetryCount() {
		return this.retryCount;
	}
	
	public void setMaxRetries(int tries) {
		this.maxRetries = tries;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getThumbnailUrl() {
		return this.thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public byte[] getData() {
		return this.data;
	}
	
	/**
	 * Only the array reference is stored, so later writes to the caller's array show through
	 * getData.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	public String getHash() {
		return this.hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public DownloadState getState() {
		return this.state;
	}
	
	public void setState(DownloadState state) {
		this.state = state;
	}
	
	/**
	 * The three states are declared in the order DOWNLOADED, NOTIFIED, SHOWN, and their ordinals
	 * follow that order.
	 */
	public enum DownloadState {
		DOWNLOADED, NOTIFIED, SHOWN
	}
}
