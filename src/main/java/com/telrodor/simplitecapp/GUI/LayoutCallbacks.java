/*
 * Lets layout code query size and readiness, and report page-type changes.
 */
package com.telrodor.simplitecapp.GUI;

import android.graphics.Point;

public interface LayoutCallbacks {
	Point getSize();
	
	boolean canAct();

	void onTypeChanged(TileFragmentManager.FragmentType oldKind, TileFragmentManager.FragmentType newKind);
}
