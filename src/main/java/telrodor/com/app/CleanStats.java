/*
 * Holds the mutable state of one clean or scan run: mode, flags, per-category counters, event,
 * error and retry counts, times, bytes freed, a label, a message and a result Uri. Callers set and
 * read each value through plain accessors. getCountFor and incrementCountFor map a StatCategory to
 * its counter, so code that only knows the category can read or bump the right one. No method
 * checks ranges or consistency between fields.
 */
package telrodor.com.app;

import android.net.Uri;

public
class CleanStats {

	/**
	 * Selects a counter in getCountFor and incrementCountFor; UNKNOWN has no counter and always
	 * yields 0.
	 */
	public enum StatCategory {
		
		UNKNOWN,
		BOOST,
		DOWNLOAD,
		CACHE,
        PRIVACY,
		WASTE
	}
	
	// Mode and flags
	private int     mode         = 0;
	/**
	 * These are Boolean wrappers with true defaults, but their setters take a primitive boolean,
	 * so the setters can never store null.
	 */
	private Boolean enabled      = true;
	private Boolean visible      = true;
	
	// Counters per category
	private int   boostCount       = 0;
	private int downloadCount      = 0;
	private int cacheCount         = 0;
    private int privacyCount       = 0;
	private int wasteCount         = 0;
	/**
	 * Kept as long rather than int and bumped one at a time by incrementEventCount.
	 */
	private long eventCount        = 0;
	
	// General scan parameters / status
	private Boolean finished = false;
	private String label     = "";
	private int errorCount   = 0;
	private int retryCount   = 0;
	/**
	 * Both times are stored as the caller gives them; nothing here fills them in or derives a
	 * duration from them.
	 */
	private long startTime   = 0;
	private long endTime     = 0;
	private long bytesFreed  = 0;
    private Boolean autoClean = true;

	private String message = "";
	
	private Uri resultUri = null;
    private Boolean cancelled = false;

	
	public
	int getMode() {
		
		return mode;
	}

	public
	void setMode(int mode) {

		this.mode = mode;
	}
	
	public
	Boolean getEnabled() {
		
		return enabled;
	}
	public
	void setEnabled(boolean enabled) {

		this.enabled = enabled;
	}
	
	public
	Boolean getVisible() {
		
		return visible;
	}
	public
	void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public
	int getBoostCount() {
		return boostCount;
	}
	public
	void setBoostCount(int count) {
		this.boostCount = count;
	}
	
	public
	int getDownloadCount() {
		return downloadCount;
	}
	public
	void setDownloadCount(int count) {
		this.downloadCount = count;
	}
	
	public
	int getCacheCount() {
		return cacheCount;
	}
	public
	void setCacheCount(int count) {
		this.cacheCount = count;
	}

    public
    int getPrivacyCount() { return privacyCount; }

    public
    void setPrivacyCount(int count) { this.privacyCount = count; }
	
	public
	long getEventCount() {

		return eventCount;
	}
	
	public
	void setEventCount(long count) {
		this.eventCount = count;
	}
	
	public
	void incrementEventCount() {
		this.eventCount++;
	}
	
	public
	Boolean getFinished() {
		
		return this.finished;
	}
	public
	void setFinished(boolean finished) {
		
		this.finished = finished;
	}
	
	public
	String getLabel() {
		return label;
	}
	public
	void setLabel(String label) {
		this.label = label;
	}
	
	public
	int getErrorCount() {
		return errorCount;
	}
	public
	void incrementErrorCount() {
		this.errorCount++;
	}
	
	public
	void setErrorCount(int count) {
		this.errorCount = count;
	}
	
	public
	int getRetryCount() {
		return retryCount;
	}
	public
	void incrementRetryCount() {
		this.retryCount++;
	}
	
	public
	void setRetryCount(int count) {
		this.retryCount = count;
	}
	
	public
	long getStartTime() {
		return startTime;
	}
	public
	void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public
	long getEndTime() {
		return endTime;
	}
	
	public
	void setEndTime(long endTime) {
		this.endTime = endTime;
	}

    public long getBytesFreed() {
        return bytesFreed;
    }

    public void setBytesFreed(long bytesFreed) {

        this.bytesFreed = bytesFreed;
    }
	
	public
	Boolean getAutoClean() {
		return autoClean;
	}
	public
	void setAutoClean(boolean autoClean) {
		this.autoClean = autoClean;
	}
	
	public
	String getMessage() {
		return message;
	}
	public
	void setMessage(String message) {
		this.message = message;
	}
	
	public
	Uri getResultUri() {
		return resultUri;
	}
	
	/**
	 * Gives an empty string instead of null when no result Uri is set, so callers can store or
	 * show the result directly.
	 */
	public
	String getResultUriText() {
		
		return resultUri != null ? resultUri.toString() : "";
	}
	public
	void setResultUri(Uri uri) {
		this.resultUri = uri;
	}
	
	/**
	 * Uri.parse throws NullPointerException on null, so uriText must not be null; any other text
	 * is kept as a Uri without validation.
	 */
	public
	void setResultUriText(String uriText) {
		
		this.resultUri = Uri.parse(uriText);
	}
		
	/**
	 * A null category throws NullPointerException at the switch, as with any switch on an enum.
	 */
	public
	int getCountFor(StatCategory category) {
		
		switch(category) {
			
			case UNKNOWN:
				return 0;
				
			case BOOST:
				return boostCount;
				
			case DOWNLOAD:
				return downloadCount;
				
			case CACHE:
				return cacheCount;

            case PRIVACY:
                return privacyCount;
				
			case WASTE:
				return wasteCount;
				
			default:
				return 0;
		}
	}
	
	/**
	 * Pre-increments the chosen counter and returns its new value: with cacheCount at 4, a CACHE
	 * call stores and returns 5. UNKNOWN changes nothing and returns 0.
	 */
	public 
	int incrementCountFor(StatCategory category) {
		
		switch(category) {
			
			case UNKNOWN:
				return 0;
				
			case BOOST:
				return ++boostCount;
				
			case DOWNLOAD:
				return ++downloadCount;
				
			case CACHE:
				return ++cacheCount;

            case PRIVACY:
                return ++privacyCount;
				
			// wasteCount has no getter or setter of its own, so this method and getCountFor are
			// its only access.
			case WASTE:
				return ++wasteCount;
				
			default:
				return 0;
		}
	}
}
