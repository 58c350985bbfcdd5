/*
 * Binds ItemData rows into a configurable layout, where ItemViewConfig supplies the layout id and
 * the view ids for the container, the icons and up to three columns. getView reuses a recycled
 * row's TileHolder or inflates a new row through createHolder, then bindItem fills it from the
 * item at that position. Each column shows text, a bitmap or both, sized by columnWidths and
 * aligned to the tallest bitmap in the row. The background color follows the item's visible flag,
 * and setItemChecked recolors one row without rebinding it.
 */
package com.telrodor.simplitecapp.GUI;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nero.tuneitup.R;

import telrodor.com.app.ItemData;

import java.util.List;

public class ResultListAdapter extends ItemAdapter {
	/**
	 * Source of the layout and view ids; a negative single-view id means the row has no such view.
	 */
	private final ItemViewConfig rowConfig;
	/**
	 * One listener shared by every row's detail icon and icon. The row is told apart by the
	 * position tag that bindItem sets.
	 */
	private View.OnClickListener clickListener = null;

	public ResultListAdapter(Activity activity, ItemViewConfig config, List<ItemData> items, View.OnClickListener listener) {
		super(activity, config.layoutId, items);
		rowConfig = config;
		clickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The one-element array lets createHolder swap in a newly inflated row; view[0] is what
		// the list receives.
		View[] view = new View[]{ convertView };
		TileHolder holder = createHolder(view);

		if (holder != null && (position >= 0 && getCount() > position)) {
			bindItem(holder, position);
		}

		return view[0];
	}

	/**
	 * view should be the row currently shown for position. A null view makes createHolder inflate
	 * a fresh row, so the color lands on a view that is not displayed.
	 */
	public void setItemChecked(int position, View view, boolean checked) {
		super.setItemChecked(position, checked);

		if ((position >= 0 && getCount() > position)) {
			ItemData item = (ItemData) getItem(position);
			if (item != null) {
				TileHolder holder = createHolder(new View[]{ view });

				if (holder != null && holder.container != null) {
					// Same color choice that bindItem makes from item.getVisible().
					if (checked) {
						holder.container.setBackgroundColor(item.getColumns());
					} else {
						holder.container.setBackgroundColor(item.getRows());
					}
				}
			}
		}
	}

	protected TileHolder createHolder(View[] convertView) {
		TileHolder holder = null;
		
		if (convertView[0] == null) {
			// A new row is inflated without a parent, and its views are looked up once from the
			// config ids; the holder is then kept as the row's tag.
			convertView[0] = activity.getLayoutInflater().inflate(rowConfig.layoutId, null );
			
			holder = new TileHolder(this);
			
			if (rowConfig.titleViewId >= 0) {
				holder.container = (RelativeLayout)convertView[0].findViewById(rowConfig.titleViewId);
			}
			
			if (rowConfig.iconViewId >= 0) {
				holder.icon = (ImageView)convertView[0].findViewById(rowConfig.iconViewId);
				holder.icon.setVisibility(View.VISIBLE);
			}
			
			if (rowConfig.extraViewId >= 0) {
				holder.title = (TextView)convertView[0].findViewById(rowConfig.extraViewId);
				holder.title.setVisibility(View.VISIBLE);
			}
			
			// primaryTextIds must be non-null, unlike the other id arrays. Each id adds one entry
			// to titleViews, and bindItem reads titleViews.get(i) for column i.
			if (rowConfig.primaryTextIds.length > 0) {
				for (Integer id : rowConfig.primaryTextIds) {
					holder.titleViews.add(((TextView)convertView[0].findViewById(id)));
				}
			}

			// descriptionViews are indexed the same way, so both lists need an entry for each
			// column that bindItem fills.
			if (rowConfig.secondaryTextIds != null && rowConfig.secondaryTextIds.length > 0) {
				for (Integer id : rowConfig.secondaryTextIds) {
					holder.descriptionViews.add(((TextView)convertView[0].findViewById(id)));
				}
			}

			if (rowConfig.tertiaryTextIds != null && rowConfig.tertiaryTextIds.length > 0) {
				// icons keeps the column index: a null or non-positive id leaves that slot null,
				// and bindItem then skips the icon for that column.
				for (int i = 0; i < rowConfig.tertiaryTextIds.length; i++) {
					Integer id = rowConfig.tertiaryTextIds[i];
					if (id != null && id > 0) {
						holder.icons[i] = ((ImageView)convertView[0].findViewById(id));
					}
				}
			}
			
			if (rowConfig.thumbnailViewId >= 0) {
				holder.detailIcon = (ImageView)convertView[0].findViewById(rowConfig.thumbnailViewId);
				holder.detailIcon.setVisibility(View.VISIBLE);
				
				// The listener is attached only when the row has a thumbnail view, and the icon
				// then shares it.
				if (clickListener != null) {
					holder.detailIcon.setOnClickListener(clickListener);

					if (rowConfig.iconViewId >= 0) {
						holder.icon.setOnClickListener(clickListener);
					}
				}
			}
			
			convertView[0].setTag(holder);
		} else {
			// For a recycled row, the holder stored above is reused and no view lookups are
			// repeated.
			holder = (TileHolder)convertView[0].getTag();
		}
		
		return holder;
	}
	
	protected void bindItem(TileHolder holder, int position) {
		if (position >= 0 && getCount() > position) {
			ItemData item = (ItemData) getItem(position);
			if (item != null && holder != null) {
				holder.setIcon(getDefaultIcon(item.getDescription()), false);

				holder.updateInfo(item);

				if (holder.title != null) {
					holder.title.setText(item.getSummary());
				}

				// Column i is filled when the key list contains i; its texts, bitmap, color, size
				// and enabled flag are then read with keys.get(i).
				List<Integer> keys = item.getKeys();

				Bitmap icon1 = null;
				Bitmap icon2 = null;
				Bitmap icon3 = null;

				Bitmap[] bitmaps = new Bitmap[] { icon1, icon2, icon3 };

				final int maxColumns = 3;

				int maxHeight = 0;

				// The first pass finds the tallest column bitmap. For example, bitmaps 24 and 32
				// px high give maxHeight 32, which the value views in this row then share.
				for (int i = 0; i < maxColumns; i++) {
					if (keys.contains(i)) {
						bitmaps[i] = item.getIcon(keys.get(i));
						if (bitmaps[i] != null) {
							maxHeight = Math.max(maxHeight, bitmaps[i].getHeight());
						}
					}
				}

				for (int i = 0; i < maxColumns; i++) {
					if (keys.contains(i)) {
						TextView value = holder.descriptionViews.get(i);
						TextView title = holder.titleViews.get(i);
						ImageView icon = holder.icons[i];

						// A column needs a title view plus either a value view or an icon view;
						// otherwise it is left untouched.
						if (title != null && (value != null || icon != null)) {
							String titletext = item.getTitle(keys.get(i));
							String valuetext = item.getSubtitle(keys.get(i));

							// With no text and no bitmap, all of the column's views are hidden
							// with INVISIBLE, which keeps their space so the other columns don't
							// shift.
							if (titletext.isEmpty() && bitmaps[i] == null) {
								if (value != null) {
									value.setVisibility(View.INVISIBLE);
								}
								title.setVisibility(View.INVISIBLE);

								if (icon != null) {
									icon.setImageBitmap(null);
									icon.setVisibility(View.INVISIBLE);
								}
							} else {
								int titlecolor = item.getColor(keys.get(i));

								boolean enabled = item.getEnabled(keys.get(i));

								if (value != null) {
									ViewGroup.LayoutParams layouter = value.getLayoutParams();
									// Width starts as WRAP_CONTENT and is widened to
									// columnWidths[i] below, unless a bitmap sits in this column.
									layouter.width = ViewGroup.LayoutParams.WRAP_CONTENT;

									ViewGroup.LayoutParams titleparams = title.getLayoutParams();
									titleparams.width = columnWidths[i];
									title.setLayoutParams(titleparams);

									View column = (View) value.getParent();
									ViewGroup.LayoutParams columner = column.getLayoutParams();
									columner.width = columnWidths[i];
									column.setLayoutParams(columner);

									if (enabled && !titletext.isEmpty()) {
										value.setText(titletext);
										value.setTextColor(titlecolor);

										if (maxHeight > 0) {
											// Any bitmap in the row gives value views the bitmap
											// height so the texts line up. A value next to its own
											// bitmap keeps wrap width: column 0 is left-aligned,
											// column 2 right-aligns the title, and column 1 keeps
											// whatever gravity it had.
											layouter.height = maxHeight;

											if (bitmaps[i] != null) {
												if (i == 0) {
													title.setGravity(Gravity.LEFT | Gravity.BOTTOM);
													value.setGravity(Gravity.LEFT | Gravity.BOTTOM);
												} else if (i == 2) {
													title.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
													value.setGravity(Gravity.LEFT | Gravity.BOTTOM);
												}
											} else {
												layouter.width = columnWidths[i];

												if (i == 0) {
													title.setGravity(Gravity.LEFT | Gravity.BOTTOM);
													value.setGravity(Gravity.LEFT | Gravity.BOTTOM);
												} else if (i == 1 || i == 2) {
													title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
													value.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
												}
											}
										} else {
											// No bitmaps in the row: the text height wraps and the
											// value fills the column width.
											layouter.height = ViewGroup.LayoutParams.WRAP_CONTENT;
											layouter.width = columnWidths[i];

											if (i == 0) {
												title.setGravity(Gravity.LEFT | Gravity.BOTTOM);
												value.setGravity(Gravity.LEFT | Gravity.BOTTOM);
											} else if (i == 1 || i == 2) {
												title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
												value.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
											}
										}

										value.setVisibility(View.VISIBLE);
									} else {
										// Disabled or empty text hides the value, but the layout
										// params set above are still applied.
										value.setVisibility(View.INVISIBLE);
									}

									value.setLayoutParams(layouter);
								}

								if (icon != null) {
									RelativeLayout.LayoutParams iconer = (RelativeLayout.LayoutParams)icon.getLayoutParams();

									if (enabled && bitmaps[i] != null) {

										// With text beside it, the icon gets
										// listitem_column_offset of space toward the text, as a
										// right margin in column 0 and a left margin in column 2;
										// column 1 keeps its current margins.
										if (!titletext.isEmpty()) {
											if (i == 0) {
												iconer.setMargins(0,
														0,
														activity.getResources().getDimensionPixelOffset(R.dimen.listitem_column_offset),
														0);
											} else if (i == 2) {
												iconer.setMargins(activity.getResources().getDimensionPixelOffset(R.dimen.listitem_column_offset),
														0,
														0,
														0);
											}
										} else {
											// An icon without text gets no margins.
											iconer.setMargins(0,
													0,
													0,
													0);

											if (value != null) {
												View column = (View) value.getParent();
												ViewGroup.LayoutParams columner = column.getLayoutParams();
												columner.width = columnWidths[i];
												column.setLayoutParams(columner);
											}
										}

										icon.setImageBitmap(bitmaps[i]);
										icon.setVisibility(View.VISIBLE);
									} else {
										// Disabled or missing bitmap: margins are reset so a
										// recycled row carries no offset from an earlier item.
										iconer.setMargins(0,
												0,
												0,
												0);

										icon.setImageBitmap(null);
										icon.setVisibility(View.INVISIBLE);
									}

									icon.setLayoutParams(iconer);
								}

								// An empty subtitle clears the title view's text.
								if (!valuetext.isEmpty()) {
									title.setText(valuetext);
								} else {
									title.setText("");
								}

								title.setTextColor(item.getAccentColor(keys.get(i)));

								// A size of -1 keeps the view's current text size.
								float size = item.getSize(keys.get(i));
								if (size != -1.0f) {
									title.setTextSize(size);
								}

								if (item.getEnabled(keys.get(i))) {
									title.setVisibility(View.VISIBLE);
								} else {
									title.setVisibility(View.INVISIBLE);
								}
							}
						}
					}
				}

				keys.clear();
				
				// The tags carry the row position for the shared clickListener. They are set only
				// when the row has a detail icon, the same condition under which the listener was
				// attached.
				if (holder.detailIcon != null) {
					holder.detailIcon.setTag(position);

					if (holder.icon != null) {
						holder.icon.setTag(position);
					}
				}

				// The background shows selection: getColumns for a visible item, getRows
				// otherwise.
				if (holder.container != null) {
					if (item.getVisible()) {
						holder.container.setBackgroundColor(item.getColumns());
					} else {
						holder.container.setBackgroundColor(item.getRows());
					}
				}
			}
		}
	}
}
