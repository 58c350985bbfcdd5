package com.galtalor.Tiles.MobileSync;

/**
 * The "SyncRequest" object of a SyncMessage. Plain field holder.
 */
public class SyncRequest
{
	public int		msgType;
	public String	shareData;
	public String	share;
	public String	deviceId;
	public String	deviceName;
	public String	deviceIp;
}
