/*
 * Holds one cleaner category in memory: its texts, an icon, the file paths it covers, three URIs,
 * a list of ItemData entries and a set of flags. Callers fill it through the setters and adders
 * and read it back through the getters. The paths and items lists are created with the object and
 * never replaced, so neither getter returns null.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.ArrayList;

import telrodor.com.app.ItemData;

/**
 * Plain holder for one cleaner category. It has no parcelling, so it lives only in memory.
 */
public class BrowserCategory {

    /**
     * Both texts start as "", so their getters return "" rather than null until set; a null passed
     * to a setter is stored as it is.
     */
    private String name = "";
    private String description = "";
    private Drawable icon = null;
    /**
     * Of the flags, only enabled starts true; expanded, checked, hidden, required, locked,
     * selectable, removable and recommended all start false.
     */
    private boolean enabled = true;
    private boolean expanded = false;
    /**
     * addPath appends without any check, so duplicate or null paths are kept, and getPaths hands
     * out this same list.
     */
    private ArrayList<String> paths = new ArrayList<>();
    /**
     * The three URIs start null, and their getters return null until a setter has run.
     */
    private Uri iconUri = null;
    private Uri previewUri = null;
    private Uri actionUri = null;
    /**
     * One list for the object's whole life: clearItems empties it and addItem appends to it, and
     * neither replaces it.
     */
    private ArrayList<ItemData> items = new ArrayList<>();
    private boolean checked = false;
    private int level = 0;
    private boolean hidden = false;
    private boolean required = false;
    private boolean locked = false;
    private boolean selectable = false;
    private boolean removable = false;
    private boolean recommended = false;

    public BrowserCategory(){ }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * Returns the live list, so changes made through it and later addPath calls are seen by every
     * holder.
     */
    public ArrayList<String> getPaths() {
        return this.paths;
    }

    public void addPath(String path) {
        this.paths.add(path);
    }

    public void setIconUri(Uri icon) {
        this.iconUri = icon;
    }

    public Uri getPreviewUri() {
        return previewUri;
    }

    public void setPreviewUri(Uri previewUri) {
        this.previewUri = previewUri;
    }

    public Uri getActionUri() {
        return actionUri;
    }

    public void setActionUri(Uri actionUri) {
        this.actionUri = actionUri;
    }

    /**
     * Returns the live list. Changes made by callers show in getItemCount and clearItems.
     */
    public ArrayList<ItemData> getItems() {
        return items;
    }

    public void addItem(ItemData item) {
        this.items.add(item);
    }

    /**
     * Empties the list in place, so anyone holding the list from getItems sees it empty.
     */
    public void clearItems() { this.items.clear(); }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Counts every added item, checked or not.
     */
    public int getItemCount() {
        return items.size();
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    /**
     * Stays false unless something else sets the field, because this class only reads it.
     */
    public boolean isRecommended() {
        return recommended;
    }
}
