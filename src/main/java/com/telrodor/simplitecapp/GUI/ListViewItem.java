/*
 * Builds a list row by inflating listitem_mainlist into this RelativeLayout and applying XML
 * attributes to its child views. Those are two header texts, two description texts, an image, a
 * details wrapper and a checkbox. Every constructor ends in the two-argument one, so defStyle is
 * ignored and the inflation happens once per instance. The public setters look up child views by
 * id on each call instead of caching them. setChecked and setDisabled serve both the attribute
 * loop and outside callers.
 */
package com.telrodor.simplitecapp.GUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nero.tuneitup.R;

public class ListViewItem extends RelativeLayout
{
	public ListViewItem(Context context)
	{
		this(context, null);
	}

	public ListViewItem(Context context, AttributeSet attrs, int defStyle)
	{
		// defStyle is dropped; only the attributes given in XML are applied.
		this(context, attrs);
	}

	public ListViewItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater inflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated views become children of this row and findViewById
		// on it finds them.
		inflater.inflate(R.layout.listitem_mainlist, this, true);

		// With null attrs, from the one-argument constructor, no configuration is applied and the
		// layout's own defaults remain.
		if(attrs != null) {
			TypedArray attributeArray =
					context.obtainStyledAttributes(attrs, R.styleable.ListViewItem, 0, 0);

			// Any lookup may return null; each case below checks its views before touching them.
			TextView contentHeader = (TextView) findViewById(R.id.textView_listitem_contentheader1);
			TextView contentHeader2 = (TextView) findViewById(R.id.textView_listitem_contentheader2);

			TextView contentDescription = (TextView) findViewById(R.id.textView_listitem_contentdescription1);
			TextView contentDescription2 = (TextView) findViewById(R.id.textView_listitem_contentdescription2);

			ImageView itemImage = (ImageView) findViewById(R.id.imageView_listitem_image);

			RelativeLayout checkBoxWrapper = (RelativeLayout) findViewById(R.id.relLayout_listitem_details);
			CheckBox detailsCheckBox = (CheckBox) findViewById(R.id.checkBox_listitem_details);

			int count = attributeArray.getIndexCount();
			// Only attributes present in XML are visited, in the order getIndex returns them. The
			// case numbers are positions in R.styleable.ListViewItem.
			for (int i = 0; i < count; ++i) {
				int attr = attributeArray.getIndex(i);
				switch (attr) {
					case 0:
						if (contentHeader != null)
							contentHeader.setText(attributeArray.getString(0));
						break;
					case 1:
						if (contentHeader2 != null)
							contentHeader2.setText(attributeArray.getString(1));
						break;
					case 2:
						if (contentDescription != null)
							contentDescription.setText(attributeArray.getString(2));
						break;
					case 3:
						if (contentDescription2 != null)
							contentDescription2.setText(attributeArray.getString(3));
						break;
					case 4:
						if (contentHeader != null && contentDescription != null) {
							// Header 1 and description 1 get the same pixel width, which defaults
							// to 0. The casts require both views to sit in a RelativeLayout.
							int dimension = attributeArray.getDimensionPixelSize(4, 0);
							RelativeLayout.LayoutParams ContentHeaderParams = (RelativeLayout.LayoutParams) contentHeader.getLayoutParams();
							ContentHeaderParams.width = dimension;
							contentHeader.setLayoutParams(ContentHeaderParams);

							RelativeLayout.LayoutParams ContentDescriptionParams = (RelativeLayout.LayoutParams) contentDescription.getLayoutParams();
							ContentDescriptionParams.width = dimension;
							contentDescription.setLayoutParams(ContentDescriptionParams);
						}
						break;
					case 5:
						if (contentHeader2 != null && contentDescription2 != null) {
							// Same rule for the second column: header 2 and description 2 share
							// one width.
							int dimension = attributeArray.getDimensionPixelSize(5, 0);
							RelativeLayout.LayoutParams ContentHeader2Params = (RelativeLayout.LayoutParams) contentHeader2.getLayoutParams();
							ContentHeader2Params.width = dimension;
							contentHeader2.setLayoutParams(ContentHeader2Params);

							RelativeLayout.LayoutParams ContentDescription2Params = (RelativeLayout.LayoutParams) contentDescription2.getLayoutParams();
							ContentDescription2Params.width = dimension;
							contentDescription2.setLayoutParams(ContentDescription2Params);
						}
						break;
					case 6:
						if (contentDescription != null) {
							if (attributeArray.getBoolean(6, false)) {
								// Bold keeps the current typeface family; false leaves the style
								// as it is.
								contentDescription.setTypeface(contentDescription.getTypeface(), Typeface.BOLD);
							}
						}
						break;
					case 7:
						if (itemImage != null) {
							// The image becomes visible only when the drawable resolves; otherwise
							// its visibility stays as the layout set it.
							Drawable drawable = attributeArray.getDrawable(7);
							if (drawable != null) {
								itemImage.setImageDrawable(drawable);
								itemImage.setVisibility(View.VISIBLE);
							}
						}
						break;
					case 8:
						if (checkBoxWrapper != null) {
							int dimension = attributeArray.getDimensionPixelSize(8, 0);
							RelativeLayout.LayoutParams ContentLayoutParams = (RelativeLayout.LayoutParams) checkBoxWrapper.getLayoutParams();
							// Only the right margin is taken from the attribute; the other three
							// margins are reset to 0.
							ContentLayoutParams.setMargins(0, 0, dimension, 0);
							checkBoxWrapper.setLayoutParams(ContentLayoutParams);
						}
						break;
					case 9:
						if (detailsCheckBox != null) {
							// Only true shows the checkbox; false does not hide it.
							if (attributeArray.getBoolean(9, false)) {
								detailsCheckBox.setVisibility(VISIBLE);
							}
						}
						break;
					case 10:
						// set check state through method below
						boolean isChecked = attributeArray.getBoolean(10, false);
						// No change listener can be set yet during construction, so this sets the
						// state without notifying anyone.
						setChecked(isChecked);
						break;
					case 11:
						// set state through method below
						boolean isDisabled = attributeArray.getBoolean(11, false);
						// false still runs setDisabled, which applies the enabled colors.
						setDisabled(isDisabled);
						break;
					default:
						break;
				}
			}

			attributeArray.recycle();
		}
	}

	public void setImage(int image)
	{
		ImageView itemImage = (ImageView)findViewById(R.id.imageView_listitem_image);
		if(itemImage != null) {
			itemImage.setImageResource(image);
			// Makes the image visible, since the layout may start with it hidden.
			itemImage.setVisibility(VISIBLE);
		}
	}

	public void setHeader(String text)
	{
		// Null or empty text is ignored, so this cannot clear a header.
		if(text != null && !text.isEmpty()) {
			TextView textView = (TextView) findViewById(R.id.textView_listitem_contentheader1);
			if(textView != null) {
				textView.setText(text);
			}
		}
	}

	public void setDescription(String text)
	{
		if(text != null && !text.isEmpty()) {
			// Writes to the second description view, not the first.
			TextView textView = (TextView) findViewById(R.id.textView_listitem_contentdescription2);
			if(textView != null) {
				textView.setText(text);
			}
		}
	}

	public void setChecked(boolean val)
	{
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox_listitem_details);
		// The lookup result is used directly, so the layout must contain the details checkbox.
		// CompoundButton notifies a registered OnCheckedChangeListener when the state actually
		// changes.
		checkBox.setChecked(val);
	}

	public void setDisabled(boolean val)
	{
		RelativeLayout listItem = (RelativeLayout) findViewById(R.id.relLayout_listitem);
		TextView contentHeader = (TextView) findViewById(R.id.textView_listitem_contentheader1);
		TextView contentHeader2 = (TextView) findViewById(R.id.textView_listitem_contentheader2);
		TextView contentDescription = (TextView) findViewById(R.id.textView_listitem_contentdescription1);
		TextView contentDescription2 = (TextView) findViewById(R.id.textView_listitem_contentdescription2);

		// Colors change only when all five views are found; otherwise nothing is changed.
		if( val ) {
			if( listItem != null && contentHeader != null && contentHeader2 != null &&
					contentDescription != null && contentDescription2 != null ) {
				listItem.setBackgroundColor(getResources().getColor(R.color.ITEMDISABLEDBACKGROUND));
				contentHeader.setTextColor(getResources().getColor(R.color.FONTDISABLEDGREY));
				contentHeader2.setTextColor(getResources().getColor(R.color.FONTDISABLEDGREY));
				contentDescription.setTextColor(getResources().getColor(R.color.FONTDISABLEDGREY));
				contentDescription2.setTextColor(getResources().getColor(R.color.FONTDISABLEDGREY));
			}
		}
		else
		{
			if( listItem != null && contentHeader != null && contentHeader2 != null &&
				contentDescription != null && contentDescription2 != null )
			{
				// Enabling restores a light background, dark headers and blue descriptions.
				listItem.setBackgroundColor(getResources().getColor(R.color.BACKGROUNDLIGHT));
				contentHeader.setTextColor(getResources().getColor(R.color.FONTDARK));
				contentHeader2.setTextColor(getResources().getColor(R.color.FONTDARK));
				contentDescription.setTextColor(getResources().getColor(R.color.FONTBLUE));
				contentDescription2.setTextColor(getResources().getColor(R.color.FONTBLUE));
			}
		}
	}

	public void setCheckListener( CompoundButton.OnCheckedChangeListener listener )
	{
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox_listitem_details);
		// The listener is attached to the checkbox, not to the whole row.
		checkBox.setOnCheckedChangeListener(listener);
	}

	public void setClickListener( View.OnClickListener listener )
	{
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox_listitem_details);
		// CompoundButton toggles its state before calling onClick, so the listener sees the new
		// checked value.
		checkBox.setOnClickListener(listener);
	}
}
