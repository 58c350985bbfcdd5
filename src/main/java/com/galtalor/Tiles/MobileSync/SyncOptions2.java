/*
 * Holds four public boxed flags, all true after construction, for callers to read or change.
 */
package com.galtalor.Tiles.MobileSync;

public class SyncOptions2 {
	
	public Boolean firstEnabled;
	public Boolean secondEnabled;
	public Boolean thirdEnabled;
	public Boolean fourthEnabled;
	
	
	public SyncOptions2 (){
		firstEnabled = true;
		secondEnabled = true;
		thirdEnabled = true;
		fourthEnabled = true;
		
	}

}
