package com.telrodor.simplitecapp.GUI;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * List item with a title, icon, selection state and optional ObjectAttribute entries keyed by int.
 */
public class ParcelableObject implements Parcelable {
	public static final Parcelable.Creator CREATOR = new ParcelableObjectCreator();

	protected String title = "";
	protected String description = "";
	protected Drawable icon = null;
	protected String subtitle = "";
	
	protected boolean selected = false;
	protected int position = 0;
	protected int order = 0;
	
	// attribute collection
	protected HashMap attributes = null;
	
	/**
	 * Creates an empty item
	 */
	public ParcelableObject() {
		super();
	}
	
	public ParcelableObject(Parcel in) {
	}

	/**
	 * Creates an item with given values for fields.
	 * @param title Main text specifying the item
	 * @param icon Specific icon for the item
	 */
	public ParcelableObject(String title, Drawable icon,  HashMap attributes, boolean selected, int position, int order){
		super();
		
		this.title = title;
		this.icon = icon;
		this.selected = selected;
		this.position = position;
		this.order = order;
		this.attributes = attributes;
	}
	
	public ParcelableObject(String title, String  description, HashMap attributes, boolean selected, int position, int order){
		super();
		this.title = title;
		// This constructor stores the description in subtitle; description stays "".
		this.subtitle = description;
		this.selected = selected;
		this.position = position;
		this.order = order;
		this.attributes = attributes;
	}
	
	protected void readFromParcel(Parcel in) {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return description;
	}
	
	protected void setDescription(String description) {
		this.description = description;
	}

	public Drawable getIcon() {
		return icon;
	}
	
	public String getSubtitle() {
		return subtitle;
	}

	protected void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getOrder() {
		return order;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}

	public List getAttributeKeys() {
		// get list of keys for the attributes used on this object
		List keys = new ArrayList(this.attributes != null ? this.attributes.keySet() : Collections.emptySet());
		// sort by ascending order
		Collections.sort(keys);
		return keys;
	}

	public String getTextAt(int attriBute) {
		ObjectAttribute attr = null;
		
		// search for key but must check key exists first in collection
		if (this.attributes != null && this.attributes.containsKey(attriBute)) {
			attr = (ObjectAttribute) this.attributes.get(attriBute);
			// check bad object returned
			return (attr != null ? attr.text : "");
		}
		
		// return empty string, good object not found
		return "";
	}

	public String getHintAt(int attriBute) {
		ObjectAttribute attr = null;
		
		// search for key but must check key exists first in collection
		if (this.attributes != null && this.attributes.containsKey(attriBute)) {
			attr = (ObjectAttribute) this.attributes.get(attriBute);
			// check bad object returned
			return (attr != null ? attr.hint : "");
		}
		
		// return empty string, good object not found
		return "";
	}

	// get color of attribute
	public int getColorAt(int attriBute) {
		ObjectAttribute attr = null;
		
		// search for key but must check key exists first in collection
		if (this.attributes != null && this.attributes.containsKey(attriBute)) {
			attr = (ObjectAttribute) this.attributes.get(attriBute);
			// check bad object returned
			return (attr != null ? attr.color : Color.BLACK);
		}
		
		// return default color, good object not found
		return Color.BLACK;
	}

	// get size of attribute
	public float getSizeAt(int attriBute) {
		ObjectAttribute attr = null;
		
		// search for key but must check key exists first in collection
		if (this.attributes != null && this.attributes.containsKey(attriBute)) {
			attr = (ObjectAttribute) this.attributes.get(attriBute);
			// check bad object returned
			return (attr != null ? attr.size : -1);
		}
		
		// return default size, good object not found
		return -1;
	}

	// get visibility of attribute
	public boolean isVisibleAt(int attriBute) {
		ObjectAttribute attr = null;
		
		// search for key but must check key exists first in collection
		if (this.attributes != null && this.attributes.containsKey(attriBute)) {
			attr = (ObjectAttribute) this.attributes.get(attriBute);
			// check bad object returned
			return (attr != null ? attr.visible : true);
		}
		
		// return default visibility, good object not found
		return true;
	}

	protected void setHintAt(int attriBute, String newHint) {
		ObjectAttribute attr = null;

		// check if attribute exists, and update/ assign value but set text to empty
		if (this.attributes != null && this.attributes.containsKey(attriBute)) {
			attr = (ObjectAttribute) this.attributes.get(attriBute);
			if (attr == null) {
				// Created with empty text, so only the hint is set.
				attr = new ObjectAttribute(this, "", newHint);
				this.attributes.put(attriBute, attr);
			} else {
				attr.hint = newHint;
			}
		}
	}

	// update attribute assign text value but
	// clears hint if previously set
	protected void setTextAt(int attriBute, String newText) {
		// Passing "" as hint clears any hint set earlier.
		setTextAndHintAt(attriBute, newText, "");
	}
	// update attribute assign text and hint values
	protected void setTextAndHintAt(int attriBute, String newText, String newHint) {
		ObjectAttribute attr = null;

		// check if attribute exists, and update/ assign text and hint
		if (this.attributes != null && this.attributes.containsKey(attriBute)) {
			attr = (ObjectAttribute) this.attributes.get(attriBute);
			if (attr == null) {
				attr = new ObjectAttribute(this, newText, newHint);
				this.attributes.put(attriBute, attr);
			} else {
				attr.text = newText;
				attr.hint = newHint;
			}
		}
	}
	
	// update attribute assign color value
	protected void setColorAt(int attriBute, int newColor) {
		ObjectAttribute attr = null;

		// check if attribute exists, and update/ assign value but set text to empty
		if (this.attributes != null && this.attributes.containsKey(attriBute)) {
			attr = (ObjectAttribute) this.attributes.get(attriBute);
			if (attr == null) {
				attr = new ObjectAttribute(this, "", "", newColor);
				this.attributes.put(attriBute, attr);
			} else {
				attr.color = newColor;
			}
		}
	}
	// update attribute assign size value
	protected void setSizeAt(int attriBute, float newSize) {
		ObjectAttribute attr = null;

		// check if attribute exists, and update/ assign value but set text to empty
		if (this.attributes != null && this.attributes.containsKey(attriBute)) {
			// convert new size from pixels to dips
			Resources res = TelrodorApp.getInstance().getResources();
			// Stores dips instead of pixels. For example, 48 px at density 2.0 becomes 24. The
			// conversion runs only when the key exists.
			newSize /= res.getDisplayMetrics().density;
			
			attr = (ObjectAttribute) this.attributes.get(attriBute);
			if (attr == null) {
				attr = new ObjectAttribute(this, "", "", newSize);
				this.attributes.put(attriBute, attr);
			} else {
				attr.size = newSize;
			}
		}
	}
}
