/*
 * Holds a displayable item: name, summary, description, visibility, grid columns and rows, and a
 * map from integer slot ids to Slot records. The per-slot getters fall back to defaults when the
 * map is null, the id is absent, or the id maps to null. The setters act only on ids already in
 * the map: an id mapped to null gets a new Slot, while an id not present is ignored, so callers
 * must put the keys in first. getKeys returns those ids in ascending order.
 */
package telrodor.com.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ItemData implements Parcelable {
    public static final Parcelable.Creator<ItemData>
            CREATOR = new Creator<ItemData>() {
		public ItemData createFromParcel(Parcel in) {
		    return new ItemData(in);
		}
		public ItemData[] newArray(int size) {
		    return new ItemData[size];
		}
	};

    /**
     * Slot is a non-static inner class, so each Slot is created against an ItemData instance, for
     * example item.new Slot(title, subtitle).
     */
    public class Slot {
	public String title = "";
	public String subtitle = "";
	public Bitmap icon = null;
	/**
	 * color and accentColor start at 0, which getColor returns as is, unlike the black fallback
	 * used for missing slots.
	 */
	public int color = 0;
	public int accentColor = 0;
	/**
	 * -1 marks a size that was never set; setSize stores values in density-independent units.
	 */
	public float size = -1.0f;
	public boolean enabled = true;

	public Slot(String title, String subtitle) {
	    this.title = title;
	    this.subtitle = subtitle;
	}
    }
    
    protected String name = "";
    protected String summary = "";
    protected String description = "";
    protected boolean visible = false;
    protected int columns = 0;
    protected int rows = 0;
    protected HashMap<Integer, Slot> slots = null;
    
    public ItemData() {
    }
    public ItemData(Parcel in) {
    }
    public ItemData(String name, String description, HashMap<Integer, Slot> slots,
		    boolean visible, int columns, int rows) {
	this.name = name;
	this.description = description;
	this.visible = visible;
	this.columns = columns;
	this.rows = rows;
	this.slots = slots;
    }
    /**
     * Leaves description as the empty string; in either constructor, summary is set only through
     * setSummary.
     */
    public ItemData(String name, HashMap<Integer, Slot> slots, boolean visible,
		    int columns, int rows) {
	this.name = name;
	this.visible = visible;
	this.columns = columns;
	this.rows = rows;
	this.slots = slots;
    }
    protected void readFromParcel(Parcel in) {
    }
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
    }

    public String getName() {
	return name;
    }
    public void setName(String name) {
	this.name = name;
    }
    public String getSummary() {
	return summary;
    }
    protected void setSummary(String summary) {
	this.summary = summary;
    }
    public String getDescription() {
	return description;
    }
    public void setDescription(String description) {
	this.description = description;
    }
    public boolean getVisible() {
	return visible;
    }
    public void setVisible(boolean visible) {
	this.visible = visible;
    }
    public int getColumns() {
	return columns;
    }
    public void setColumns(int columns) {
	this.columns = columns;
    }
    public int getRows() {
	return rows;
    }
    public void setRows(int rows) {
	this.rows = rows;
    }
    
    /*
     * Slot data
     */
    public List<Integer> getKeys() {
	// Requires a non-null slot map; the copy is sorted, so ids {5, 1, 3} come back as [1, 3, 5],
	// and changing the list does not alter the map.
	ArrayList<Integer> keys = new ArrayList(slots.keySet());
	Collections.sort(keys);
	return keys;
    }
        
    public String getTitle(int slotId) {
	String title = "";
	if (slots != null && slots.containsKey(slotId)) {
	    Slot slot = slots.get(slotId);
	    if (slot != null) {
		title = slot.title;
	    }
	}
	return title;
    }
    protected void setTitle(int slotId, String title) {
	// An id absent from the map is ignored rather than added; only an id mapped to null gets a new
	// Slot, with an empty subtitle.
	if (slots != null && slots.containsKey(slotId)) {
	    Slot slot = slots.get(slotId);
	    if (slot == null) {
		slot = new Slot(title, "");
		slots.put(slotId, slot);
	    } else {
		slot.title = title;
	    }
	}
    }
    
    public String getSubtitle(int slotId) {
	String subtitle = "";
	if (slots != null && slots.containsKey(slotId)) {
	    Slot slot = slots.get(slotId);
	    if (slot != null) {
		subtitle = slot.subtitle;
	    }
	}
	return subtitle;
    }
    protected void setSubtitle(int slotId, String subtitle) {
	if (slots != null && slots.containsKey(slotId)) {
	    Slot slot = slots.get(slotId);
	    if (slot == null) {
		slot = new Slot("", subtitle);
		slots.put(slotId, slot);
	    } else {
		slot.subtitle = subtitle;
	    }
	}
    }
    
    public Bitmap getIcon(int slotId) {
	Bitmap icon = null;
	if (slots != null && slots.containsKey(slotId)) {
	    Slot slot = slots.get(slotId);
	    if (slot != null) {
		icon = slot.icon;
	    }
	}
	return icon;
    }
    protected void setIcon(int slotId, Bitmap bitmap) {
	if (slots != null && slots.containsKey(slotId)) {
	    Slot slot = slots.get(slotId);
	    if (slot == null) {
		slot = new Slot("", "");
		slot.icon = bitmap;
		slots.put(slotId, slot);
	    } else {
		slot.icon = bitmap;
	    }
	}
    }
    
    public float getSize(int slotId) {
	float size = -1.0f;
	if (slots != null && slots.containsKey(slotId)) {
	    Slot slot = slots.get(slotId);
	    if (slot != null) {
		size = slot.size;
	    }
	}
	return size;
    }
    protected void setSize(Context context, int slotId, float size) {
	if (slots != null && slots.containsKey(slotId)) {
	    // Divides by the display density, so 300 at density 2.0 stores 150.0; the context is used
	    // only for this lookup.
	    float scale = context.getResources().getDisplayMetrics().density;
	    float sizeDp = size / scale;
	    Slot slot = slots.get(slotId);
	    if (slot == null) {
		slot = new Slot("", "");
		slot.size = sizeDp;
		slots.put(slotId, slot);
	    } else {
		slot.size = sizeDp;
	    }
	}
    }
    
    public int getColor(int slotId) {
	// A missing slot reports Color.BLACK, but an existing slot whose colors were never set reports
	// 0.
	int color = Color.BLACK;
	if (slots != null && slots.containsKey(slotId)) {
	    Slot slot = slots.get(slotId);
	    if (slot != null) {
		color = slot.color;
	    }
	}
	return color;
    }
    
    public int getAccentColor(int slotId) {
	int color = Color.BLACK;
	if (slots != null && slots.containsKey(slotId)) {
	    Slot slot = slots.get(slotId);
	    if (slot != null) {
		color = slot.accentColor;
	    }
	}
	return color;
    }
    /**
     * Writes both colors at once, so a caller that wants to keep one must pass its current value
     * from getColor or getAccentColor.
     */
    protected void setColors(int slotId, int color, int accentColor) {
	if (slots != null && slots.containsKey(slotId)) {
	    Slot slot = slots.get(slotId);
	    if (slot == null) {
		slot = new Slot("", "");
		slot.color = color;
		slot.accentColor = accentColor;
		slots.put(slotId, slot);
	    } else {
		slot.color = color;
		slot.accentColor = accentColor;
	    }
	}
    }

    public boolean getEnabled(int slotId) {
	// Defaults to true, so an unknown slot id reads as enabled.
	boolean enabled = true;
	if (slots != null && slots.containsKey(slotId)) {
	    Slot slot = slots.get(slotId);
	    if (slot != null) {
		enabled = slot.enabled;
	    }
	}
	return enabled;
    }
}
