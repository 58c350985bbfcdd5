/*
 * Callback pair for the start and the stop of a transfer.
 */
package com.galtalor.Tiles.MobileSync;

public interface TransferCallbacks
{
	void onStart();
	
	void onStop();
}
