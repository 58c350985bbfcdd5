/*
 * Plain holder of a row layout id and its child view ids, passed to AppListAdapter, which treats a
 * negative icon, overlay, action button, progress bar or thumbnail id as absent.
 */
package com.telrodor.simplitecapp.GUI;

public class ItemViewConfig
{
	public int layoutId;
	public int titleViewId;
	public int iconViewId;
	public int extraViewId;
	public Integer[] primaryTextIds = new Integer[3];
	public Integer[] secondaryTextIds = new Integer[3];
	public Integer[] tertiaryTextIds = new Integer[3];
	public int overlayLayoutId;
	public int actionButtonId;
	public int progressBarId;
	public int thumbnailViewId;

	/**
	 * The text id arrays are kept as given, replacing the default three-element arrays;
	 * AppListAdapter reads text views only when the primary and secondary arrays have equal,
	 * non-zero length.
	 */
	public ItemViewConfig(int layout, int titleView, int iconView, int extraView,
	                      Integer[] primaryTextViews, Integer[] secondaryTextViews, Integer[] tertiaryTextViews,
			              int overlayLayout, int actionButton, int progressBarView, int thumbnailView)
	{
		layoutId = layout;
		titleViewId = titleView;
		iconViewId = iconView;
		extraViewId = extraView;

		primaryTextIds = primaryTextViews;
		secondaryTextIds = secondaryTextViews;
		tertiaryTextIds = tertiaryTextViews;

		overlayLayoutId = overlayLayout;
		actionButtonId = actionButton;
		progressBarId = progressBarView;
		thumbnailViewId = thumbnailView;
	}
}
