/*
 * Pairs an icon name with its drawable so TileHolder's callback can check the name against the
 * current item.
 */
package com.telrodor.simplitecapp.GUI;

import android.graphics.drawable.Drawable;

public class IconResult {
    private Drawable icon = null;
    private String name = "";

    public IconResult(String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }
}
