/*
 * Binds list rows for items whose class is exactly ParcelableItem to a row layout described by an
 * ItemViewConfig. getView asks getViewHolder for a row, which either inflates a new one and caches
 * its child views in a TileHolder kept as the row's tag, or reads that tag back from a recycled
 * row. getView then fills up to three title/description column pairs, an icon from getDefaultIcon,
 * and the button, progress bar and overlay states. updateItem changes fields of one item and calls
 * notifyDataSetChanged, so the list redraws through getView.
 */
package com.telrodor.simplitecapp.GUI;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nero.tuneitup.R;

import java.util.List;
import java.util.Scanner;

import telrodor.com.app.ItemData;

public class AppListAdapter extends ItemAdapter
{
	/**
	 * Resource ids for the row layout and its child views; a negative optional id makes
	 * getViewHolder skip that view.
	 */
	private final ItemViewConfig layout;
	/**
	 * Shared by the action button and the overlay of every inflated row; the listener tells rows
	 * apart by the position string in the clicked view's tag.
	 */
	private View.OnClickListener clickListener = null;

	public AppListAdapter(Activity activity, ItemViewConfig curLayout, List<ItemData> items, View.OnClickListener listener)
	{
		// The base adapter receives the row layout id as its resource id.
		super(activity, curLayout.layoutId, items);
		layout = curLayout;

		clickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A one-element array lets getViewHolder hand back a newly inflated row, which is what
		// this method must return in place of a null convertView.
		View[] view = new View[1];
		view[0] = convertView;
		TileHolder holder = getViewHolder(view);

		ItemData item = (ItemData)getItem(position);
		// No item at this position: the row is returned unfilled.
		if(item == null)
		{
			return view[0];
		}

		String title = "";
		String description = "";

		// Only items whose class is exactly ParcelableItem are filled; subclasses and other item
		// types come back inflated but untouched.
		if(item.getClass().equals(ParcelableItem.class))
		{
			ParcelableItem parcelItem = (ParcelableItem)item;

			if(holder != null)
			{
				// Set icon
				if(holder.icon != null)
				{
					// The item's description serves as the icon key: either a drawable resource id
					// written as text or an application package name.
					Drawable icon = getDefaultIcon(parcelItem.getDescription());
					holder.icon.setImageDrawable(icon);
				}

				// Set texts of up to three columns
				for(int nActTextView = 0; (nActTextView < holder.titleViews.size()) && (nActTextView < holder.descriptionViews.size()) && (nActTextView < 3); nActTextView++)
				{
					title = "";
					description = "";

					// Column mapping: 0 shows name2 over label, 1 shows path over MIME type, 2
					// shows package name over extra. The loop stops at the smallest of the title
					// view count, the description view count and 3, so a layout with two pairs
					// never reads column 2.
					switch(nActTextView)
					{
						case 0:
							title = parcelItem.getName2();
							description = parcelItem.getLabel();
							break;
						case 1:
							title = parcelItem.getPath();
							description = parcelItem.getMimeType();
							break;
						case 2:
							title = parcelItem.getPackageName();
							description = parcelItem.getExtra();

							// Show third column only when both texts are set
							if((title == null) || (description == null) || title.isEmpty() || description.isEmpty())
							{
								title = "";
								description = "";
							}
							break;
					}

					// A title view is shown when its title has text and hidden only when both
					// texts are empty; with an empty title but a description, it keeps whatever
					// text and visibility the recycled row had.
					TextView nActTextViewElem = holder.titleViews.get(nActTextView);
					if((nActTextViewElem != null) && (!title.isEmpty()))
					{
						nActTextViewElem.setText(title);
						nActTextViewElem.setVisibility(View.VISIBLE);
					}
					else if((nActTextViewElem != null) && title.isEmpty() && description.isEmpty())
					{
						nActTextViewElem.setText("");
						nActTextViewElem.setVisibility(View.INVISIBLE);
					}

					// The description view follows the same rule: shown when its text is set,
					// blanked and hidden only when both texts are empty.
					nActTextViewElem = holder.descriptionViews.get(nActTextView);
					if((description != null) && (!description.isEmpty()))
					{
						nActTextViewElem.setText(description);
						nActTextViewElem.setVisibility(View.VISIBLE);
					}
					else if((nActTextViewElem != null) && description.isEmpty() && title.isEmpty())
					{
						nActTextViewElem.setText("");
						nActTextViewElem.setVisibility(View.INVISIBLE);
					}
				}

				// Button and progress bar are switched only when the layout has both of them.
				if((holder.actionButton != null) && (holder.progressBar != null))
				{
					// Show progress bar instead of the button while selected
					if(!parcelItem.isSelected())
					{
						holder.actionButton.setVisibility(View.VISIBLE);
						holder.progressBar.setVisibility(View.INVISIBLE);
					}
					else
					{
						holder.actionButton.setVisibility(View.INVISIBLE);
						holder.progressBar.setVisibility(View.VISIBLE);
					}

					// The position is stored as a string tag so the shared click listener can find
					// the tapped item; recycled rows get their tag rewritten on every bind.
					holder.actionButton.setTag(Integer.toString(position));
				}

				if(holder.detailLayout != null)
				{
					// Show overlay when item is selected or enabled
					if(parcelItem.isSelected() || parcelItem.isEnabled())
					{
						holder.detailLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.detailLayout.setVisibility(View.INVISIBLE);
					}

					holder.detailLayout.setTag(Integer.toString(position));
				}
			}
		}

		return view[0];
	}

	protected TileHolder getViewHolder(View[] view)
	{
		TileHolder holder = null;
		// A null view means there is nothing to recycle, so a new row is inflated and its children
		// are looked up once; otherwise the TileHolder saved on an earlier inflation is reused.
		if(view[0] == null)
		{
			// inflating
			view[0] = activity.getLayoutInflater().inflate(layout.layoutId, null);

			// create holders
			holder = new TileHolder(this);

			// Each optional view is looked up only when its configured id is zero or more.
			if(layout.iconViewId >= 0)
			{
				holder.icon = (ImageView)view[0].findViewById(layout.iconViewId);

				// Show icon
				if(holder.icon != null)
				{
					holder.icon.setVisibility(View.VISIBLE);
				}
			}

			// Title and description views are collected only when both id lists are non-empty and
			// equally long, so index i in titleViews pairs with index i in descriptionViews;
			// otherwise none are added here.
			if((layout.primaryTextIds.length > 0) && (layout.secondaryTextIds.length > 0) && (layout.primaryTextIds.length == layout.secondaryTextIds.length))
			{
				for(Integer nActTextView : layout.primaryTextIds)
				{
					holder.titleViews.add((TextView)view[0].findViewById(nActTextView));
				}

				for(Integer nActTextView : layout.secondaryTextIds)
				{
					holder.descriptionViews.add((TextView)view[0].findViewById(nActTextView));
				}

				// First description uses a medium font
				if(holder.descriptionViews.size() > 0)
				{
					TextView description = holder.descriptionViews.get(0);
					if(description != null)
					{
						description.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
					}
				}
			}

			if(layout.actionButtonId >= 0)
			{
				holder.actionButton = (ImageButton)view[0].findViewById(layout.actionButtonId);
				if(holder.actionButton != null)
				{
					holder.actionButton.setOnClickListener(clickListener);
				}
			}

			if(layout.overlayLayoutId >= 0)
			{
				holder.detailLayout = (RelativeLayout)view[0].findViewById(layout.overlayLayoutId);
				if(holder.detailLayout != null)
				{
					holder.detailLayout.setOnClickListener(clickListener);
				}
			}

			if(layout.progressBarId >= 0)
			{
				holder.progressBar = (ProgressBar)view[0].findViewById(layout.progressBarId);
			}

			if(layout.thumbnailViewId >= 0)
			{
				holder.detailIcon = (ImageView)view[0].findViewById(layout.thumbnailViewId);

				// Show icon
				if(holder.detailIcon != null)
				{
					holder.detailIcon.setVisibility(View.VISIBLE);
				}
			}

			// Set column width for first column
			if(columnWidths[0] >= 0)
			{
				// Column widths come from setColumnWidths on the base adapter, and a negative
				// width leaves that column's layout width untouched. For a width of zero or more,
				// the layout must contain that column's fixed header and description views, since
				// their layout params are used without a null check.
				TextView header = (TextView) view[0].findViewById(R.id.textView_listitem_contentheader1);
				ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
				layoutParams.width = columnWidths[0];
				header.setLayoutParams(layoutParams);

				TextView description = (TextView) view[0].findViewById(R.id.textView_listitem_contentdescription1);
				layoutParams = description.getLayoutParams();
				layoutParams.width = columnWidths[0];
				description.setLayoutParams(layoutParams);
			}

			// Set column width for second column
			if(columnWidths[1] >= 0)
			{
				TextView header = (TextView) view[0].findViewById(R.id.textView_listitem_contentheader2);
				ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
				layoutParams.width = columnWidths[1];
				header.setLayoutParams(layoutParams);

				TextView description = (TextView) view[0].findViewById(R.id.textView_listitem_contentdescription2);
				layoutParams = description.getLayoutParams();
				layoutParams.width = columnWidths[1];
				description.setLayoutParams(layoutParams);
			}

			// Set column width for third column
			if(columnWidths[2] >= 0)
			{
				TextView header = (TextView) view[0].findViewById(R.id.textView_listitem_contentheader3);
				ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
				layoutParams.width = columnWidths[2];
				header.setLayoutParams(layoutParams);

				TextView description = (TextView) view[0].findViewById(R.id.textView_listitem_contentdescription3);
				layoutParams = description.getLayoutParams();
				layoutParams.width = columnWidths[2];
				description.setLayoutParams(layoutParams);
			}

			// Storing the holder as the tag is what lets the else branch recover it when this row
			// is recycled.
			view[0].setTag(holder);
		}
		else
		{
			// TileHolder kept in layout
			holder = (TileHolder)view[0].getTag();
		}

		return holder;
	}

	/**
	 * Null arguments leave the matching field unchanged, which is why selected and enable are
	 * boxed Booleans. An index outside 0..size-1, a null list or an item that is not exactly a
	 * ParcelableItem changes nothing and triggers no redraw. Example: updateItem(2, null, null,
	 * null, "done", true, null) sets only item 2's extra and selected flag; getView then shows
	 * "done" as the column-2 description when the package name is set, and shows the progress bar
	 * and overlay.
	 */
	public void updateItem(int nIndex, String path, String mimetype, String packageName, String description, Boolean selected, Boolean enable)
	{
		// Update item with given index
		if((items != null) && (nIndex >= 0) && (nIndex < items.size()))
		{
			ItemData item = items.get((int)nIndex);

			if(item.getClass().equals(ParcelableItem.class))
			{
				ParcelableItem itemParcel = (ParcelableItem)item;

				if(path != null)
				{
					itemParcel.setPath(path);
				}

				if(mimetype != null)
				{
					itemParcel.setMimeType(mimetype);
				}

				if(packageName != null)
				{
					itemParcel.setPackageName(packageName);
				}

				if(description != null)
				{
					// The description argument becomes the item's extra, the third column's
					// description text.
					itemParcel.setExtra(description);
				}

				if(selected != null)
				{
					itemParcel.setSelected(selected);
				}

				if(enable != null)
				{
					itemParcel.setEnabled(enable);
				}

				// Update all views (listview)
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns the icon for a known drawable resource id or an application package name,
	 * else the "Others" icon
	 * @param description resource id or package name
	 */
	@Override
	public Drawable getDefaultIcon(String description)
	{
		Drawable result = null;
		int resId = 0;

		if((description != null) && !description.isEmpty())
		{
			// First scan for resource id
			Scanner sc = new Scanner(description.trim());
			// Only a leading integer token counts as a resource id, and only the eight listed
			// drawables are loaded this way; any other number falls through to the package lookup.
			if(sc.hasNextInt())
			{
				resId = sc.nextInt();

				if((resId == R.drawable.icon_telephone) ||
				   (resId == R.drawable.icon_gps_cleaner) ||
				   (resId == R.drawable.icon_appcache) ||
				   (resId == R.drawable.icon_download) ||
				   (resId == R.drawable.icon_waste_file) ||
				   (resId == R.drawable.icon_hugefile) ||
				   (resId == R.drawable.icon_shrinker) ||
				   (resId == R.drawable.icon_uninstaller))
				{
					result = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), resId);
				}
			}

			if(result == null)
			{
				// No resource id - assume application package name
				PackageManager packageManager = TelrodorApp.getApplicationInstance().getPackageManager();
				if(packageManager != null)
				{
					try
					{
						// The untrimmed description is used as the package name. An unknown
						// package throws NameNotFoundException, which is swallowed, so a package
						// that is not installed ends with the "Others" icon below.
						ApplicationInfo appinfo = packageManager.getApplicationInfo(description, 0);
						if(appinfo != null)
						{
							result = packageManager.getApplicationIcon(appinfo);
						}
					}
					catch(Exception e)
					{
					}
				}
			}
		}

		// Fallback: "Others" icon
		if(result == null)
		{
			resId = R.drawable.icon_others;
			result = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), resId);
		}

		return result;
	}
}
