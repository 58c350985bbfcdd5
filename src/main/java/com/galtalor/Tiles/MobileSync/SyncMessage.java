/*
 * Plain data holder for one sync message and its nested request, converted by SyncMessageCodec.
 */
package com.galtalor.Tiles.MobileSync;

public final class SyncMessage
{
	public MessageType		moduleRequest;
	public String					messageHeader;
	public String					message;
	public String					moduleIdentificator;
	public SyncRequest 		syncRequest;
}
