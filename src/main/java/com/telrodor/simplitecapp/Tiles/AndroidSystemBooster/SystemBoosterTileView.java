/*
 * Shows memory pressure reported by a ProcessCleaner scanner on a tile, as one of a series of
 * icons, a good/normal/bad state and a "count (size)" text. refreshViews resets the per-scan flags
 * and calls findViews. Once the scanner reports a finished scan, findViews reads its figures
 * through updateUsage and, below API 24, queues the next scan. From API 24 on, refreshViews
 * requests a process-stats scan instead, and usage is derived from system memory figures. Clicking
 * the tile switches to the process list and freezes the icon until the flags are reset.
 */
package com.telrodor.simplitecapp.Tiles.AndroidSystemBooster;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.GUI.TileView;
import com.telrodor.simplitecapp.Tiles.ProcessCleaner;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;

import telrodor.com.app.SizeFormatter;
import telrodor.com.simplibooster.CPU.MemoryUtil;

public class SystemBoosterTileView extends TileView {

	protected ProcessCleaner scanner = null;

	protected int scanProgress = 0;
	private long memoryBytes = 0;
	private int processCount = 0;
	private int iconIndex = 0;
	private boolean listOpened = false;

	// Set once the scan for important processes has been requested
	private volatile boolean importantScanStarted = false;
	private volatile boolean ramScanStarted = false;

	/**
	 * Holds 31 icons. Indices 0 to 29 are chosen by level, and the last entry is kept for the
	 * cleaning case in showIconForLevel.
	 */
	private int[] tileIcons = { R.drawable.tile_booster_icon_01,
			R.drawable.tile_booster_icon_02, R.drawable.tile_booster_icon_03,
			R.drawable.tile_booster_icon_04, R.drawable.tile_booster_icon_05,
			R.drawable.tile_booster_icon_06, R.drawable.tile_booster_icon_07,
			R.drawable.tile_booster_icon_08, R.drawable.tile_booster_icon_09,
			R.drawable.tile_booster_icon_10, R.drawable.tile_booster_icon_11,
			R.drawable.tile_booster_icon_12, R.drawable.tile_booster_icon_13,
			R.drawable.tile_booster_icon_14, R.drawable.tile_booster_icon_15,
			R.drawable.tile_booster_icon_16, R.drawable.tile_booster_icon_17,
			R.drawable.tile_booster_icon_18, R.drawable.tile_booster_icon_19,
			R.drawable.tile_booster_icon_20, R.drawable.tile_booster_icon_21,
			R.drawable.tile_booster_icon_22, R.drawable.tile_booster_icon_23,
			R.drawable.tile_booster_icon_24, R.drawable.tile_booster_icon_25,
			R.drawable.tile_booster_icon_26, R.drawable.tile_booster_icon_27,
			R.drawable.tile_booster_icon_28, R.drawable.tile_booster_icon_29,
			R.drawable.tile_booster_icon_30, R.drawable.tile_booster_icon_00 };

	private String unitLabelSmall = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
	private String unitLabelMedium = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
	private String unitLabelLarge = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);

	/**
	 * Set in refreshViews on API 24 and above and never cleared. It switches updateUsage to system
	 * memory figures and stops findViews from queuing scans.
	 */
	private boolean useProcessStats = false;

	public SystemBoosterTileView(Context context) {
		super(context, null, TileFragmentManager.FragmentType.SYSTEMBOOSTERTILE, "SystemBooster");
	}

	public SystemBoosterTileView(Context context, AttributeSet attrs) {
		super(context, attrs, TileFragmentManager.FragmentType.SYSTEMBOOSTERTILE, "SystemBooster");
	}

	public SystemBoosterTileView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, TileFragmentManager.FragmentType.SYSTEMBOOSTERTILE, "SystemBooster");
	}

	private void resetScanFlags() {
		importantScanStarted = false;
		ramScanStarted = false;
		listOpened = false;
	}

	@Override
	public boolean allowsTileClick() {
		// Without a layoutHelper the click is refused and nothing changes.
		boolean success = true;
		if (layoutHelper != null) {
			BaseActivity.trackEvent(true, key, "Open_ProcessFragment", "Fragment");
			layoutHelper.onTypeChanged(model, TileFragmentManager.FragmentType.SYSTEMBOOSTERLIST);
			// While this is set, showIconForLevel leaves the icon alone.
			listOpened = true;
		} else {
			success = false;
		}
		return success;
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
	public void refreshViews() {
		super.refreshViews();
		// On API 24 and above the scanner is used here without a null check, so setScanner must be
		// called before this.
		if (android.os.Build.VERSION.SDK_INT >= 24) {
			useProcessStats = true;
			scanner.sendAction(ProcessCleaner.ProcessAction.SCANPROCESSSTATS);
		}
		setIcon(tileIcons[0]);

		// Resetting before findViews makes the next pre-24 cycle start with a RAM scan.
		resetScanFlags();

		findViews();
	}

	public void findViews() {
		if (scanner != null && scanner.isScanDone()) {
			scanProgress = 0;
			updateUsage();

			if (!useProcessStats) {
				// After a reset the first finished scan sends SCANPROCESSESRAM. The next one sends
				// IMPORTANTSCANPROCESSES, once per reset. Every later one falls back to a RAM
				// scan.
				if (!importantScanStarted && ramScanStarted) {
					importantScanStarted = true;
					scanner.sendAction(ProcessCleaner.ProcessAction.IMPORTANTSCANPROCESSES);
				} else {
					ramScanStarted = true;
					scanner.sendAction(ProcessCleaner.ProcessAction.SCANPROCESSESRAM);
				}
			}
		}
	}

	public void setScanner(ProcessCleaner scanner) {
		this.scanner = scanner;
	}

	private void updateUsage() {
		if (scanner != null) {

			processCount = scanner.getProcessCount();
			memoryBytes = scanner.getTotalMemory();

			long level;

			if (!useProcessStats) {
				// Without process stats the level comes from getCoreCount. With no processes or no
				// memory, the lowest icon is shown and the state and text are left unchanged.
				if (processCount > 0 && memoryBytes > 0) {
					level = scanner.getCoreCount();
				} else {
					showIconForLevel(0);
					return;
				}
			} else {
				// Used memory is total minus available, less the scanner's cached memory. For
				// example, with total 4000, available 1000 and cached 500, memoryBytes is 3000 for
				// display, used is 2500, and the level is round(62.5) = 63.
				long freeMemory = scanner.getCachedMemory();
				long totalMemoryLocal = MemoryUtil.getTotalMemory(this.activity);
				memoryBytes = totalMemoryLocal - MemoryUtil.getAvailableMemory(this.activity);
				long usedMemory = memoryBytes;
				if (usedMemory > freeMemory){
					usedMemory -= freeMemory;
				} else if(scanner.isCleanRunning()){
					usedMemory = 1;
				}
				level = Math.round((float) usedMemory * 100 / (float) totalMemoryLocal);
			}

			// The level is mapped through getEntryValue. The result is divided by 3.33 and
			// truncated, which gives the same icon index that showIconForLevel computes.
			int levelInMS = scanner.getEntryValue((int) level);
			int helpIconIndex= (int)((float)levelInMS/3.33f);
			showIconForLevel(levelInMS);

			// Update tiles info
			if (listener != null && appInfo != null) {
				// Mapped levels 0 to 29 give an index of 8 or less (GOOD), levels 30 to 66 give 9
				// to 19 (NORMAL), and 67 and above give BAD.
				if (helpIconIndex <= 8) {
					status = TileContainerFragment.TileState.GOOD;
				} else if (helpIconIndex <= 19) {
					status = TileContainerFragment.TileState.NORMAL;
				} else {
					status = TileContainerFragment.TileState.BAD;
				}

				appInfo.setTileState(TileFragmentManager.FragmentType.SYSTEMBOOSTERLIST, status);
				appInfo.updateTile(TileFragmentManager.FragmentType.SYSTEMBOOSTERTILE, status);
				listener.onReset();
			}

			// The text reads, for example, "12 (size)", or just the size with no process count. It
			// is empty when memoryBytes is 0.
			String contentMsg = "";
			if (memoryBytes > 0) {
				SizeFormatter formatter = new SizeFormatter(unitLabelSmall, unitLabelMedium, unitLabelLarge);
				String mbSizeAsString = formatter.formatWithBase(memoryBytes, 0, 1024);

				if (processCount > 0) {
					mbSizeAsString = " (" + mbSizeAsString + ")";
					contentMsg = Integer.toString(processCount) + mbSizeAsString;
				} else {
					contentMsg = mbSizeAsString;
				}
			}
			setContent(contentMsg);

			// The busy state ends at the first update that gets this far, and the description is
			// restored.
			if (isBusy()) {
				setDescription(TelrodorApp.getAppContext().getResources().getString(R.string.android_system_booster_fragment_description));
				setBusy(false);
			}
		}
	}


	private void showIconForLevel(long levelInMS) {
		// check if list is open
		if (!listOpened) {
			int arraySize = tileIcons.length;
			// The index is clamped to 0..29, so a level of 100 gives 30, which becomes 29, and the
			// last slot is never reached by level. During a clean, indices 0 and 1 (levels below
			// about 6.66) switch to that last slot.
			iconIndex=  (int)(levelInMS/3.33f);
			if (iconIndex > arraySize - 2) {
				iconIndex = arraySize - 2;
			} else if (iconIndex < 0) {
				iconIndex = 0;
			}

			// While cleaning, a very low level shows the last icon in the list
			if (scanner != null && scanner.isCleanRunning() && iconIndex < 2) {
				iconIndex = arraySize - 1;
			}

			setIcon(tileIcons[iconIndex]);
		}
	}
}
