/*
 * Contract for a type that offers a single reset operation.
 */
package com.galtalor.Tiles.MobileSync;

public interface Resettable
{
	public void reset();
}
