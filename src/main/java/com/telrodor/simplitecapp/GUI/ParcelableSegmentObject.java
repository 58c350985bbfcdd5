/*
 * A list item for one segment that keeps its own title, detail, extra, label, value, unit, note,
 * enabled and visible fields beside those of the base item. getTitle and setTitle are overridden
 * to use the segment title, so code that handles it as the base type reads and writes the segment
 * title.
 */
package com.telrodor.simplitecapp.GUI;

import android.graphics.drawable.Drawable;

public class ParcelableSegmentObject extends ParcelableObject {
	// segment item attributes
	private String segmentTitle;
	private String detail;
	private String extra;
	private String label;
	private String value;
	private String unit;
	private String note;
	private boolean enabled;
	private boolean visible;
	/**
	 * Index starts at 0 and is held apart from the inherited position and order.
	 */
	private int index = 0;
	
	public ParcelableSegmentObject(Drawable icon, String segmentTitle, String detail, String extra, String label, String value, String unit, String note, boolean enabled, boolean visible) {
		// The base gets an empty title, a null attribute map, no selection, and position and order
		// 0. With a null map, the base attribute getters return their defaults and its attribute
		// setters do nothing.
		super("", icon, null, false, 0, 0);

		this.icon = icon;
		this.segmentTitle = segmentTitle;
		this.detail = detail;
		this.extra = extra;
		this.label = label;
		this.value = value;
		this.unit = unit;
		this.note = note;
		this.enabled = enabled;
		this.visible = visible;
	}
	
	/**
	 * Returns the segment title, not the empty title given to the base constructor.
	 */
	@Override
	public String getTitle() {
		return this.segmentTitle;
	}
	
	@Override
	public void setTitle(String title) {
		this.segmentTitle = title;
	}

	public String getDetail() {
		return this.detail;
	}
	
	public String getExtra() {
		return this.extra;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public String getUnit() {
		return this.unit;
	}
		
	public void setNote(String note) {
		this.note = note;
	}
	
	public String getNote() {
		return this.note;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
}
