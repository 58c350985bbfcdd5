/*
 * Shows one file picked in the storage cleaner as an image, video or audio clip, and offers
 * buttons to open it in an external viewer or to close the view. Once animationFinished is set and
 * a tile is present, onPageKindSet derives a health state from the tile's free-storage value,
 * pushes it to the cleaner's list pages, and then calls setupMedia. setupMedia reads the WasteItem
 * held as the tile's user data and matches its label against the image, video and audio extension
 * lists, in that order. Images are decoded by a PictureLoadTask whose report reaches
 * ImageReadyListener, which calls showImage. Videos go to a VideoView and audio to a MediaPlayer.
 * The handled flag records whether a media type matched, and it also switches the open button into
 * a close button.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseFragment;
import com.telrodor.simplitecapp.GUI.ButtonClickListener;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType;
import com.telrodor.simplitecapp.GUI.PopupManager;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.Tiles.StorageCleanController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;
import com.telrodor.simplitecapp.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import telrodor.com.app.BackgroundTask;
import telrodor.com.app.DeviceUtils;
import telrodor.com.dispatch.EventDispatcher;

import static com.telrodor.simplitecapp.GUI.BaseActivity.trackEvent;
import static com.telrodor.simplitecapp.FileTypes.audioExtensions;
import static com.telrodor.simplitecapp.FileTypes.imageExtensions;
import static com.telrodor.simplitecapp.FileTypes.videoExtensions;

public class MediaViewerFragment extends BaseFragment {

	/**
	 * Supplies the shown item through getUserData, and receives setBusy when the view closes; when
	 * it is null, no media is set up.
	 */
	protected StorageCleanController tile = null;
	private PopupManager presenter = null;
	/**
	 * Set by setupMedia once the label matches an extension list. openSystemFile then closes the
	 * fragment instead of opening the file.
	 */
	private boolean handled = false;
	private boolean busy = false;
	/**
	 * Written by decodeImage inside the load task, read by showImage, and recycled in
	 * onDestroyView.
	 */
	private Bitmap bitmap;
	/**
	 * Created on the first loadImage call and reused after that; only its path changes between
	 * runs.
	 */
	private PictureLoadTask pictureLoader = null;
	/**
	 * Created lazily by playAudio; onDestroyView releases it and sets it to null, so a later
	 * playAudio builds a fresh player.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Set in onDestroy and checked by ImageReadyListener, so a decode that finishes late does not
	 * touch the views.
	 */
	private boolean destroyed = false;

	/**
	 * parentName is used as the event category in every trackEvent call in this class.
	 */
	public MediaViewerFragment() {
		pageKind = FragmentType.MEDIAVIEWER;
		layoutResId = R.layout.fragment_mediaviewer;
		fragmentName = "MediaViewer";
		parentName = "StorageCleaner";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * The player is stopped and released before being set to null. A bitmap that is already
	 * recycled is skipped.
	 */
	public void onDestroyView() {
		if (null != presenter) {
			presenter.setShown(false);
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (null != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}

		System.gc();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	/**
	 * Nothing happens until both a tile is set and animationFinished is true. Used storage is
	 * computed as 100 minus the free value: 70 or less is GOOD, 71 to 90 is NORMAL, and above 90
	 * is BAD. For example, a free value of 25 gives 75 used, which is NORMAL. The same state goes
	 * to five list pages, this page, and the storage cleaner tile. The media is only loaded from
	 * this callback.
	 */
	@Override
	public void onPageKindSet(FragmentType arg) {
		if (null != tile && animationFinished) {
			long freeStorage = tile.getStorageFree();
			long usedStorage = 100 - freeStorage;
			if (usedStorage <= 70) {
				healthLevel = TileContainerFragment.TileState.GOOD;
			} else if (usedStorage <= 90) {
				healthLevel = TileContainerFragment.TileState.NORMAL;
			} else {
				healthLevel = TileContainerFragment.TileState.BAD;
			}
			if (null != statusSource) {
				statusSource.setTileState(pageKind, healthLevel);
				statusSource.setTileState(FragmentType.DOWNLOADLIST, healthLevel);
				statusSource.setTileState(FragmentType.WHATSAPPLIST, healthLevel);
				statusSource.setTileState(FragmentType.LARGEFILELIST, healthLevel);
				statusSource.setTileState(FragmentType.UNINSTALLLIST, healthLevel);
				statusSource.setTileState(FragmentType.STORAGECLEANERLIST, healthLevel);
				statusSource.updateTile(FragmentType.STORAGECLEANERTILE, healthLevel);
				showOverheadItem(1);
			}
			setupMedia();
		}

	}



	@Override
	public void onMessage(String aType, Object aArgs) {
	}

	/**
	 * This method sets the tile which is required for actions and dialogs.
	 *
	 * @param aSource Tile
	 */
	public void setStatusSource(StorageCleanController aSource) {
		// Each assignment resets the tile's busy flag to false; close sets it again when leaving.
		tile = aSource;
		if (null != tile) {
			tile.setBusy(false);
		}
	}

	/**
	 * The progress bar shown here is hidden again by showImage once the task reports back.
	 */
	public void loadImage(String aPath) {
		ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_progress);
		if (null != progressBar) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if (null == pictureLoader) {
			pictureLoader = new PictureLoadTask(LoadAction.GETPICTURE);
		}
		pictureLoader.setPath(aPath);
		pictureLoader.startWith(new ImageReadyListener());

	}

	/**
	 * If the EXIF data cannot be read, the unrotated bitmap is kept. If decoding returns null,
	 * bitmap stays null and showImage leaves the image unset.
	 */
	private void decodeImage(String aPath) {
		bitmap = ImageUtils.decodeBitmapAdaptive(null, aPath, null, null, null);
		if (null != bitmap && !bitmap.isRecycled()) {
			try {
				ExifInterface exif = new ExifInterface(aPath);
				String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				/* rotate bitmap according to the exif orientation */
				bitmap = ImageUtils.rotateByExifOrientation(bitmap, exifOrientation);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	public class ImageReadyListener extends EventDispatcher {

		@Override
		public void onMessage(String aStatus, Object aData) {
			// The status string and data are ignored; only the destroyed flag decides whether the
			// image is shown.
			if (!destroyed) {
				showImage();
			}
		}

	}


	/**
	 * The view is made 90% of the screen width, and its height keeps the bitmap's aspect ratio.
	 * For example, a 1080-pixel-wide screen and a 2000x1500 bitmap give a ratio of 0.75, a width
	 * of 972 and a height of 729. The progress bar is hidden whether or not a bitmap was shown.
	 */
	private void showImage() {
		ImageView img = (ImageView) rootView
				.findViewById(R.id.imageViewMediaViewer);
		ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_progress);
		img.setVisibility(View.VISIBLE);
		Point screenSize = DeviceUtils.getScreenSize(getActivity());
		if (null != img && screenSize.x > 0 && null != bitmap && !bitmap.isRecycled()) {

			/* apply 90% of screen width to the image view's layout parameters */
			ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
			float ratio = (float) ((bitmap.getHeight() * 1.0) / (bitmap.getWidth() * 1.0));
			img.setImageBitmap(bitmap);
			layoutParams.width = (int) (screenSize.x * 0.90);
			layoutParams.height = (int) (ratio * layoutParams.width);
			img.setLayoutParams(layoutParams);
			img.setImageBitmap(bitmap);
			img.setVisibility(View.VISIBLE);
		}
		if (null != progressBar) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	private void playVideo(String aPath) {
		Activity context = getActivity();
		VideoView video = (VideoView) rootView
				.findViewById(R.id.videoViewMediaViewer);
		// An activity, the video view and a non-empty path are all required; otherwise nothing
		// plays and no error text is shown.
		if (null != context && null != video && null != aPath && !aPath.isEmpty()) {
			Uri videoUri = Uri.parse(aPath);
			video.setVideoURI(videoUri);
			video.setMediaController(new MediaController(context));
			video.requestFocus();
			video.setVisibility(View.VISIBLE);
			video.start();
		}
	}

	/**
	 * A player that is already playing is released and replaced before the new source is set.
	 * Playback starts from onPrepared after the asynchronous prepare. Any exception while setting
	 * up shows the file-error text instead.
	 */
	private void playAudio(String aPath) {
		Uri audioUri = Uri.parse(aPath);
		Activity context = getActivity();
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		if (null != context && null != mediaPlayer) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
			}
			try {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(context.getApplicationContext(), audioUri);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				TextView error = (TextView) rootView.findViewById(R.id.textView_error);
				error.setText(getResources().getString(R.string.mediaviewer_fileError));
				error.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * This class handles loading of pictures in a background task.
	 *
	 */
	private class PictureLoadTask extends BackgroundTask {
		/**
		 * While the path is empty, onTaskDone skips decoding but still reports, so showImage runs
		 * and hides the progress bar.
		 */
		private String path = "";

		public PictureLoadTask(LoadAction aAction) {
			// The group id is the action's ordinal, which onTaskDone maps back through
			// LoadAction.values().
			super(aAction.ordinal());
		}

		@Override
		public void onTaskDone() {
			LoadAction taskGroup = LoadAction.values()[getGroup()];
			// A stopped task neither decodes nor reports, so showImage is not called for it.
			if (!isStopped()) {
				switch (taskGroup) {
					case GETPICTURE:
						if (null != path && !path.isEmpty()) {
							decodeImage(path);
						}
						report("GetPicture", null);
						break;
				}
			}
		}

		public void setPath (String aPath) {
			path = aPath;
		}
	}

	/**
	 * This enum defines required actions in background for this view.
	 *
	 */
	public enum LoadAction { GETPICTURE }

	/**
	 * Items labelled "obb" or "fsb" first get a dialog, where only the negative button closes with
	 * true. The positive button only records a cancel event. Every other label closes with true at
	 * once. An activity and user data are both required.
	 */
	private void confirmClose() {
		trackEvent(true, parentName, "CloseAndClean_" + "MediaViewer", "PopUpButton");
		Object userData = null;
		if (null != tile) {
			userData = tile.getUserData();
		}
		Activity context = getActivity();
		if (null != context && null != userData) {
			final String type = ((WasteItem)userData).getLabel();
			if (type.equals("obb") || type.equals("fsb")) {
				try {
					AlertDialog.Builder dlg = new AlertDialog.Builder(context);

					dlg.setTitle(getResources().getString(R.string.mediaviewer_popUpTitle));
					dlg.setMessage(getResources().getString(R.string.mediaviewer_popUpMessage));
					dlg.setNegativeButton(
							getResources().getString(R.string.mediaviewer_popUpNegativeButton),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									trackEvent(true, parentName, "Start_CloseMediaViewer" + "AndCleanObbFsb", "PopUpButton");
									close(true);
								}
							});
					dlg.setPositiveButton(
							getResources().getString(R.string.mediaviewer_popUpPositiveButton),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									trackEvent(true, parentName, "Cancel_CloseMediaViewer" + "AndCleanObbFsb", "PopUpButton");
								}
							});
					dlg.show();
				} catch (Exception exes) {
					exes.printStackTrace();
				}
			} else {
				close(true);
			}
		}
	}

	/**
	 *  Opens the selected file with a system viewer, or closes the fragment if the file is already shown
	 *
	 */
	private void openSystemFile() {
		if (!handled) {
			trackEvent(true, parentName, "Open_" + "SystemFileOpen" + "_Dialog", fragmentName + "Button");
			Object userData = null;
			if (null != tile) {
				userData = tile.getUserData();
			}
			// Nothing is opened while the activity is finishing or the app is paused.
			if (null != userData && !(getActivity()).isFinishing() && null != statusSource && !statusSource.isSelected()) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				File file = new File(((WasteItem)userData).getPath());
				int sdkVersion = Build.VERSION.SDK_INT;

				if (sdkVersion < Build.VERSION_CODES.N) {
					intent.setDataAndType(Uri.fromFile(file), "*/*");
				} else {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Uri apkURI = FileProvider.getUriForFile(
							TelrodorApp.getAppContext(), TelrodorApp.getApplicationInstance().getPackageName() + ".provider", file);
					intent.setDataAndType(apkURI, "*/*");
				}
				try {
					startActivity(intent);
				} catch (Exception ex) {
				}
			}
		} else {
			trackEvent(true, parentName, "Close_Fragment_" + fragmentName, "Button");
			close(false);
		}
	}

	/**
	 * The flag passed here becomes the tile's busy state before the back press leaves this
	 * fragment.
	 */
	private void close(boolean aActionParam) {
		if (null != tile) {
			tile.setBusy(aActionParam);
		}
		Activity activity = getActivity();
		if (null != activity) {
			activity.onBackPressed();
		}
	}

	/**
	 * This sets up the displayed file and registers the button actions.
	 */
	private void setupMedia() {
		Object userData = null;
		if (null != tile) {
			userData = tile.getUserData();
		}
		if (null != userData) {

			ButtonView actionBtn = (ButtonView)rootView.findViewById(R.id.buttonview_openFile_btn);
			if (null != actionBtn) {
				actionBtn.setClickListener(new ButtonClickListener() {
					@Override
					public void onClick() {
						openSystemFile();
					} /* void onClick */
				});
			}

			ButtonView cancelBtn = (ButtonView)rootView.findViewById(R.id.buttonview_delete_btn);
			if (null != cancelBtn) {
				// Only the button text depends on the user data being a StorageCategory; the click
				// still calls confirmClose.
				if (userData.getClass().equals(StorageCategory.class)) {
					cancelBtn.setText(TelrodorApp.getAppContext().getResources().getString(R.string.shrinkfilelist_cleanall1));
				}
				cancelBtn.setClickListener(new ButtonClickListener() {
					@Override
					public void onClick() {
						confirmClose();
					} /* void onClick */
				});
			}

			TextView filePath = (TextView)rootView.findViewById(R.id.textView_Path);
			String label = ((WasteItem)userData).getLabel();
			String path = ((WasteItem)userData).getPath();
			filePath.setText(path);
			/* try each media type, the first one that matches prevents the others */
			// Load image, decode it to Bitmap and show it
			if (!handled) for (String suffix : imageExtensions) {
				if (label.equals(suffix)) {
					handled = true;
					loadImage(path);
					break;
				}
			}
			// Play video
			if (!handled) for (String suffix : videoExtensions) {
				if (label.equals(suffix)) {
					handled = true;
					playVideo(path);
					break;
				}
			}
			// Play audio
			if (!handled) for (String suffix : audioExtensions) {
				if (label.equals(suffix)) {
					handled = true;
					playAudio(path);
					break;
				}
			}

			// After a match, the open button shows the cancel text, and openSystemFile now closes
			// instead of opening. If nothing matches, the button keeps opening the file
			// externally.
			if (null != actionBtn && handled) {
				handled = true;
				actionBtn.setText(getResources().getString(R.string.android_cleaner_sort_popup_cancel2));
			}
		}
	}

} /* end class MediaViewerFragment */
