/*
 * Loads a Drawable for an icon identified by a string.
 */
package com.telrodor.simplitecapp.GUI;

import android.graphics.drawable.Drawable;

public interface DrawableProvider {
    Drawable loadDrawable(String icon);
}
