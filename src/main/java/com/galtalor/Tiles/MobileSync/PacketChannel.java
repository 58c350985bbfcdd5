/*
 * Source of byte packets that can be verified, polled for readiness and read.
 */
package com.galtalor.Tiles.MobileSync;

public interface  PacketChannel
{
	boolean verify(byte[] bytes);
	boolean isReady();
	byte[] readBytes();
}
