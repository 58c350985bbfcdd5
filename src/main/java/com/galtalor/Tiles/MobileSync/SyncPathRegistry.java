/*
 * Holds the six per-type media queues taken from the shared path map, a transfer listener, and the
 * local and remote directory lists. The queues and directory arrays are static, so each new
 * instance or setDirectories call replaces what every instance sees. Only the listener belongs to
 * one instance.
 */
package com.galtalor.Tiles.MobileSync;

import java.util.HashMap;

public class SyncPathRegistry
{
	private final String 						thumbnailMarker						= "/.thumbnails/";
	private TransferCallbacks 			listener 									= null;
	private static ParcelableList 	internalPictureQueue 			= null;
	private static ParcelableList 	internalVideoQueue 				= null;
	private static ParcelableList 	internalMusicQueue 				= null;
	private static ParcelableList 	externalPictureQueue 			= null;
	private static ParcelableList 	externalVideoQueue 				= null;
	private static ParcelableList 	externalMusicQueue 				= null;
	private static RecursiveFileObserver[]            	
																	scanRoots 								= null;
	private static String[] 				localDirs	 							= null;
	private static String[] 				remoteDirs 								= null;
	
	/**
	 * A key missing from the map leaves the matching static queue null.
	 */
	public SyncPathRegistry(HashMap<SyncManager.PathType , ParcelableList> queues , TransferCallbacks callback)
	{
		internalPictureQueue = queues.get(SyncManager.PathType.INTERNALPICTUREPATHS);
		externalPictureQueue = queues.get(SyncManager.PathType.EXTERNALPICTUREPATHS);
		internalMusicQueue = queues.get(SyncManager.PathType.INTERNALMUSICPATHS);
		externalMusicQueue = queues.get(SyncManager.PathType.EXTERNALMUSICPATHS);
		internalVideoQueue = queues.get(SyncManager.PathType.INTERNALVIDEOPATHS);
		externalVideoQueue = queues.get(SyncManager.PathType.EXTERNALVIDEOPATHS);
		listener = callback;
	}
	
	public void setDirectories(String[] local , String[] remote)
	{
		localDirs = local;
		remoteDirs = remote;
	}
}
