/*
 * Holds the sizes for one storage-cleaner row and turns them into three displayed totals. Seven
 * raw sizes feed two subtotals, and the two subtotals feed a grand total. Each total is formatted
 * and written to its own ItemData slot: 0 for the first subtotal, 1 for the second, 2 for the
 * grand total. Each slot also has a matching subtitle and colour setter. The sizes must be set
 * before computeSubtotal1 and computeSubtotal2, and those must run before computeGrandTotal,
 * because the grand total adds the stored subtotals rather than the raw sizes. Parcel support
 * writes the base data first and then the fields in a fixed order that readFromParcel repeats.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.os.Parcel;
import android.os.Parcelable;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TelrodorApp;

import java.util.HashMap;

import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;

public class StorageCleanerItem extends ItemData {
	private String appName = "";
	private String path = "";
	/**
	 * Sum of the first and second sizes, set only by computeSubtotal1.
	 */
	private Long subtotal1 = 0L;
	private Long firstSize = 0L;
	private Long secondSize = 0L;
	/**
	 * Sum of the third through seventh sizes, set only by computeSubtotal2.
	 */
	private Long subtotal2 = 0L;
	private Long thirdSize = 0L;
	private Long fourthSize = 0L;
	private Long fifthSize = 0L;
	private Long sixthSize = 0L;
	private Long seventhSize = 0L;
	private Long grandTotal = 0L;
	private String subtotal1Text = "";
	private String subtotal2Text = "";
	private String grandTotalText = "";
	/**
	 * Not written to the parcel, so a restored item starts again at 0.
	 */
	public Integer count = 0;
	/**
	 * Null until allocateLabels runs; setLabel ignores writes made before that.
	 */
	private String[] labels;
	/**
	 * Read from the app resources on every construction, so TelrodorApp must already have a
	 * context. These unit strings are passed to each SizeFormatter and are not parcelled.
	 */
	private String unitSmall = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
	private String unitMedium = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
	private String unitLarge = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);
	public static final Parcelable.Creator<StorageCleanerItem> CREATOR
			= new Parcelable.Creator<StorageCleanerItem>() {
		@Override
		public StorageCleanerItem[] newArray(int arg0) {
			return new StorageCleanerItem[arg0];
		}

		@Override
		public StorageCleanerItem createFromParcel(Parcel source) {
			return new StorageCleanerItem(source);
		}
	};


	/**
	 * Constructor so we can use the android system
	 */
	public StorageCleanerItem() {
		super();
	}

	/**
	 * Constructor to recreate this item from a parcel.
	 * This includes calling the base constructor's Parcelable constructor.
	 * See that constructor for details.
	 *
	 * @param source The Parcel containing the data.
	 */
	public StorageCleanerItem(Parcel source) {
		super(source);
		readFromParcel(source);
	}

	/**
	 * Constructor to be used by derived classes
	 *
	 * @param name        Name as string
	 * @param description Description as string
	 * @param show        Flag if this should be shown or hidden
	 */
	public StorageCleanerItem(final String name, final String description, final boolean show) {
		// Prepares the three slot keys 0, 1 and 2, which the subtotal and grand-total methods
		// fill.
		super(name, description, new HashMap<Integer, Slot>() {
			{
				put(0, null);
				put(1, null);
				put(2, null);
			}
		}, show, 0, 0);
	}

	public void setAppName(String appName) {
		this.appName = appName;
		setSummary(this.appName);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
		setDescription(path);
	}

	public String[] getLabels() {
		return labels;
	}

	public void allocateLabels(int arraySize) {
		labels = new String[arraySize];
	}

	/**
	 * An index outside the allocated array, or a call before allocateLabels, is silently ignored.
	 */
	public void setLabel(String label, int index) {
		if (labels != null && index >= 0 && index < labels.length) {
			labels[index] = label;
		}
	}

	public Long getSubtotal1() {
		return subtotal1;
	}

	/**
	 * For example, sizes of 1536 and 512 give 2048. A null size from a setter makes this sum throw
	 * a NullPointerException on unboxing.
	 */
	public void computeSubtotal1() {
		subtotal1 = firstSize + secondSize;
		subtotal1Text = new SizeFormatter(unitSmall, unitMedium, unitLarge).formatWithBase(subtotal1, 1, 1024);

		setTitle(0, subtotal1Text);
	}

	public void setSubtotal1Label(String subtotal1Label) {
		// A null or empty label leaves the existing slot 0 subtitle unchanged.
		if (null != subtotal1Label && !subtotal1Label.isEmpty()) {
			setSubtitle(0, subtotal1Label);
		}
	}

	public void setFirstSize(Long firstSize) {
		this.firstSize = firstSize;
	}

	public void setSecondSize(Long secondSize) {
		this.secondSize = secondSize;
	}

	public Long getSubtotal2() {
		return subtotal2;
	}

	public void computeSubtotal2() {
		// All five remaining sizes are summed, and the result is shown in slot 1.
		subtotal2 = thirdSize + fourthSize + sixthSize + seventhSize + fifthSize;
		subtotal2Text = new SizeFormatter(unitSmall, unitMedium, unitLarge).formatWithBase(subtotal2, 1, 1024);

		setTitle(1, subtotal2Text);
	}

	public void setSubtotal2Label(String subtotal2Label) {
		if (null != subtotal2Label && !subtotal2Label.isEmpty()) {
			setSubtitle(1, subtotal2Label);
		}
	}

	public void setThirdSize(Long thirdSize) {
		this.thirdSize = thirdSize;
	}

	public void setFourthSize(Long fourthSize) {
		this.fourthSize = fourthSize;
	}

	public void setFifthSize(Long fifthSize) {
		this.fifthSize = fifthSize;
	}

	public void setSixthSize(Long sixthSize) {
		this.sixthSize = sixthSize;
	}

	public void setSeventhSize(Long seventhSize) {
		this.seventhSize = seventhSize;
	}

	public Long getGrandTotal() {
		return grandTotal;
	}

	/**
	 * This uses the stored subtotals, so it is stale if sizes changed without recomputing them.
	 * For example, subtotals of 2048 and 1024 give 3072.
	 */
	public void computeGrandTotal() {
		grandTotal = subtotal1 + subtotal2;
		grandTotalText = new SizeFormatter(unitSmall, unitMedium, unitLarge).formatWithBase(grandTotal, 1, 1024);

		setTitle(2, grandTotalText);
	}

	public void setGrandTotalLabel(String grandTotalLabel) {
		if (null != grandTotalLabel && !grandTotalLabel.isEmpty()) {
			setSubtitle(2, grandTotalLabel);
		}

	}

	public int getCount() {return count;}

	public void setCount(int aCount) {count = aCount;}

	public void incrementCount() {count++;}

	/**
	 * Only the slot index differs among the three range setters: 0, 1 or 2.
	 */
	public void setSubtotal1Range(int rangeId, int color) {
		setColors(0, rangeId, color);
	}

	public void setSubtotal2Range(int rangeId, int color) {
		setColors(1, rangeId, color);
	}

	public void setGrandTotalRange(int rangeId, int color) {
		setColors(2, rangeId, color);
	}

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	/**
	 * write all internal data to the parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// labels may be null, because writeStringArray and createStringArray carry a null array
		// through. The order here must match readFromParcel exactly.
		super.writeToParcel(dest, flags);
		dest.writeString(name);
		dest.writeString(appName);
		dest.writeString(path);
		dest.writeStringArray(labels);
		dest.writeLong(subtotal1);
		dest.writeLong(firstSize);
		dest.writeLong(secondSize);
		dest.writeLong(subtotal2);
		dest.writeLong(thirdSize);
		dest.writeLong(fourthSize);
		dest.writeLong(fifthSize);
		dest.writeLong(sixthSize);
		dest.writeLong(seventhSize);
		dest.writeLong(grandTotal);
		dest.writeString(subtotal1Text);
		dest.writeString(subtotal2Text);
		dest.writeString(grandTotalText);
	}

	/**
	 * Read all internal data from the parcel.
	 */
	@Override
	protected void readFromParcel(Parcel source) {
		// Reads back in the same order that writeToParcel wrote.
		super.readFromParcel(source);
		name = source.readString();
		appName = source.readString();
		path = source.readString();
		labels = source.createStringArray();
		subtotal1 = source.readLong();
		firstSize = source.readLong();
		secondSize = source.readLong();
		subtotal2 = source.readLong();
		thirdSize = source.readLong();
		fourthSize = source.readLong();
		fifthSize = source.readLong();
		sixthSize = source.readLong();
		seventhSize = source.readLong();
		grandTotal = source.readLong();
		subtotal1Text = source.readString();
		subtotal2Text = source.readString();
		grandTotalText = source.readString();
	}
}
