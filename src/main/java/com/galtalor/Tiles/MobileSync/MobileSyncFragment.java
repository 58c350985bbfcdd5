/*
 * Runs a details page for a sync feature. The page mirrors four media toggles and an on/off switch
 * from the controller's status, and shows per-media sizes and a health state. Nothing happens
 * until setController has supplied a controller and onPageKindSet runs after the base class sets
 * animationFinished; that call builds the popup once, seeds the toggles once, then refreshes
 * status and the footer. Turning the switch on opens a popup that searches for servers, then lists
 * them for a connect, or shows an e-mail form for a download link when none are found. Popup and
 * data messages arrive through EventForwarder into onMessage. The flags sendingMail and
 * syncStopping and the measured footerHeight are shared across these paths.
 */
package com.galtalor.Tiles.MobileSync;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.ButtonClickListener;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.ListViewItem;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType;
import com.telrodor.simplitecapp.GUI.PopupManager;
import com.telrodor.simplitecapp.GUI.PopupManager.PopupPart;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment.TileState;
import com.telrodor.simplitecapp.util.RatingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import telrodor.com.app.DeviceUtils;
import telrodor.com.app.SizeFormatter;
import telrodor.com.dispatch.EventDispatcher;

/**
 * Details page for the MobileSync settings.
 */
public class MobileSyncFragment extends com.telrodor.simplitecapp.GUI.BaseFragment {
	// logic controller
	protected com.galtalor.Tiles.MobileSyncManager controller = null;

	/**
	 * Snapshot of the controller status, refreshed only in onPageKindSet. It decides the initial
	 * toggle states, which server's sizes updateStatus shows, and which analytics event the click
	 * listeners send.
	 */
	private SyncOptions syncSettings = null;
	
	// Data events get routed here.
	private EventForwarder eventListener = new EventForwarder();
	
	/**
	 * Created lazily, once, in onPageKindSet, and only when an activity is available. Every helper
	 * that touches it checks for null first, so those helpers do nothing before it exists.
	 */
	private com.telrodor.simplitecapp.GUI.PopupManager popup = null;
	
	/**
	 * Set by sendDownloadLink and cleared by the "SendMailFinished" message. While it is set, the
	 * popup buttons ignore clicks, a second send is refused, and a popup close does not reset the
	 * switch.
	 */
	private boolean sendingMail = false;
	/**
	 * Zero means the footer height has not been measured yet. setSwitchState fills it once, and
	 * showFooter does nothing while it is still zero.
	 */
	private int footerHeight = 0;
	/**
	 * Holds the text of the spinner row picked last. The connect button passes it to the
	 * controller as the user name.
	 */
	private String selectedServer = "";
	/**
	 * The cached views below are each looked up and wired only once, in bindPopupViews. Their null
	 * checks there keep a repeated call from attaching a second listener.
	 */
	private Switch startSyncSwitch = null;
	private ButtonView sendLinkButton = null;
	private ButtonView connectButton = null;
	private Spinner serverSpinner = null;
	private RelativeLayout comboboxLayout = null;
	private ButtonView refreshButton = null;
	/**
	 * Last known checked state per media type. While the map is empty, onPageKindSet seeds the
	 * toggles from the status; once setMediaSelected has stored entries, that seeding is skipped
	 * on later refreshes.
	 */
	private HashMap<MediaType, Boolean> selectedMedia = new HashMap<MediaType, Boolean>();
	/**
	 * Set when the switch starts a server search and cleared when "ServersFound" arrives. While it
	 * is set, a further switch-on does not call flush and halt again.
	 */
	private boolean syncStopping = false;
	/**
	 * The three unit labels passed to SizeFormatter in updateStatus. They are read from the
	 * application context during construction, so they exist before the fragment is attached.
	 */
	private String unitSmall = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
	private String unitMedium = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
	private String unitLarge = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);
	/**
	 * onResume reads this to choose between asking for the permission and only checking its
	 * result.
	 */
	private boolean permissionRequested = false; // set once the external storage write permission has been requested
	
	/**
	 * Fills base-class fields for the page kind, the layout and the names. parentName is also the
	 * category of every trackEvent call in this page.
	 */
	public MobileSyncFragment() {
		pageKind = FragmentType.MOBILESYNCDETAILS;
		layoutResId = R.layout.fragment_mobilesync;
		fragmentName = "MobileSyncDetails";
		parentName = "MobileSync";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base call runs first. rootView, which initOverhead reads and which is returned
		// below, is a base-class field.
		super.onCreateView(inflater, container, savedInstanceState);
				
		// Keep the soft keyboard hidden when the page opens.
		Activity activity = getActivity();
		if (activity != null) {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
						
		// Needs rootView in place, because it looks up the overhead view inside it.
		initOverhead();

		return rootView;
	}
	
	@Override
	public void onResume() {
		// check the external storage write permission once it has been requested.
		if (this.permissionRequested) {
			// The second argument false only checks the permission, while true (below) asks for
			// it. A true result is counted as granted and logged with the matching event.
			if (host.requestPermissions(new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, false)) {			
				// permission was granted after the request
				host.setTitleAndType(Manifest.permission.WRITE_EXTERNAL_STORAGE, pageKind);
				com.telrodor.simplitecapp.GUI.BaseActivity.trackEvent(true, parentName, "Allow_Write_ExternalStorage", null);
			}
			else {
				// permission still denied
				com.telrodor.simplitecapp.GUI.BaseActivity.trackEvent(true, parentName, "Deny_Write_ExternalStorage", null);
			}
		}
		else if (host != null) {
			// request the permission and remember that it was asked for.
			if (!host.requestPermissions(new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, true)) {			
				// Marked only when the asking call returns false. If it already returns true, the
				// flag stays false and the next resume asks again. Once set, the flag is not
				// cleared in this class, so every later resume logs either the allow or the deny
				// event.
				permissionRequested = true;
			}
		}
		// The base resume runs after the permission handling, not before it.
		super.onResume();
	}
	
    @Override
    public void onDestroyView() {
    	// The popup's views sit in an activity-level container, so they are taken out when this
    	// fragment's view goes away.
    	if (popup != null) {
			popup.removeFromHost();
    	}
    	super.onDestroyView();
    }	
	
	@Override
	public void onPause() {
		super.onPause();		
	}
	
    @Override
	public void onDestroy() {
		// After the base teardown, the popup is hidden as well if it exists.
		super.onDestroy();
		
		if (popup != null) {
			popup.setShown(false);
		}
	}

	@Override
	public void onPageKindSet(FragmentType pageKind) {
		// Central refresh. The pageKind argument is not read, and onMessage calls this with NONE
		// just to redraw. It does nothing until both a controller and the finished animation are
		// present.
		if (controller != null && animationFinished) {
			// Takes a fresh status on each refresh, so updateStatus and the click listeners see
			// current values.
			syncSettings = controller.getStatus();
			
			Activity activity = getActivity();
			// Register popup.
			if (activity != null && popup == null) {
				// The list names every popup part the manager controls. The popup is built only
				// once, because popup stays non-null afterwards.
				popup = new PopupManager(
						activity, R.id.relLayout_popup_container, R.layout.popup_mobilesync_dialog, eventListener,
    					new ArrayList<PopupManager.PopupPart>(Arrays.asList(
    							PopupPart.POPUP_HEADERLEFT, PopupPart.POPUP_HEADERMIDDLE, PopupPart.POPUP_HEADERRIGHT, PopupPart.POPUP_CONTENTTOP, 
    							PopupPart.POPUP_CONTENTTOPMIDDLE, PopupPart.POPUP_CONTENTTOPLEFT1, PopupPart.POPUP_CONTENTTOPRIGTH1,
    							PopupPart.POPUP_CONTENTTOPLEFT2, PopupPart.POPUP_CONTENTTOPRIGTH2,
    							PopupPart.POPUP_CONTENTBOTTOM1, PopupPart.POPUP_CONTENTBOTTOM2)
    							)
    					);
				
				// initial header and content text
				popup.setPartText(PopupPart.POPUP_HEADERMIDDLE, R.string.mobilesync_popup_header3);
				// Starts with the same header that setServerSearching(true) sets while searching.
				popup.setPartText(PopupPart.POPUP_CONTENTTOPMIDDLE, R.string.mobilesync_popup_content_text3);
				
				// Wire up the switch and the popup views.
				bindPopupViews();
			}
			
			// Seeding runs only while the map is empty. If syncSettings is null or any of the four
			// items is missing, no entry is stored, so seeding is tried again on the next call.
			if (selectedMedia.isEmpty()) {
				ListViewItem pictureItem = (ListViewItem) rootView.findViewById(R.id.listViewItem_picture);
				ListViewItem movieItem = (ListViewItem) rootView.findViewById(R.id.listViewItem_movie);
				ListViewItem musicItem = (ListViewItem) rootView.findViewById(R.id.listViewItem_music);
				ListViewItem sdItem = (ListViewItem) rootView.findViewById(R.id.listViewItem_sd);
				
				if (syncSettings != null) {					
					if (pictureItem != null && movieItem != null && musicItem != null && sdItem != null) {
						// ensure we have a valid selected media list
						setMediaSelected(MediaType.PICTURE, syncSettings.isNotifications(), false);
						setMediaSelected(MediaType.MOVIE, syncSettings.isRecursive(), false);
						setMediaSelected(MediaType.MUSIC, syncSettings.isVerbose(), false);
						setMediaSelected(MediaType.SD, syncSettings.isAutoStart(), false);

						// activate media toggles based on synced state.
						pictureItem.setChecked(syncSettings.isNotifications());
						movieItem.setChecked(syncSettings.isRecursive());
						musicItem.setChecked(syncSettings.isVerbose());
						sdItem.setChecked(syncSettings.isAutoStart());
						
						// give them a listener to notify us about state changes.
						pictureItem.setCheckListener(new PictureCheckListener());
						// The check listeners are attached only after the initial setChecked
						// calls, so those calls cannot reach setMediaSelected with propagate true.
						movieItem.setCheckListener(new MovieCheckListener());
						musicItem.setCheckListener(new MusicCheckListener());
						sdItem.setCheckListener(new SdCheckListener());
						
						// The click listeners only send analytics events. The actual state change
						// comes through the check listeners.
						pictureItem.setClickListener(imageClickListener);
						movieItem.setClickListener(videoClickListener);
						musicItem.setClickListener(musicClickListener);
						sdItem.setClickListener(sdClickListener);							
					}
					
					// set the switch from the stored state
					boolean isMobileSyncEnabled = syncSettings.isEnabled();
					// Passing changeToggle true makes the switch match the stored flag. When the
					// flag is true, the switch listener sees isChecked equal to
					// syncSettings.isEnabled() and skips opening the popup. The label offers the
					// opposite action.
					if (isMobileSyncEnabled) {
						setSwitchState(true, isMobileSyncEnabled, getResources().getString(R.string.mobilesync_deactivate_mobilesync));
					}
					else {
						setSwitchState(true, isMobileSyncEnabled, getResources().getString(R.string.mobilesync_activate_mobilesync));
					}
				}
			}				
			// Sizes and health are refreshed on every call, even when the seeding above was
			// skipped. showFooter follows and only shows the footer once setSwitchState has
			// measured a height.
			updateStatus();
			
			// enable footer
			showFooter();
		}

	}
	
	@Override
	public void onMessage(String message, Object data) {
		// A popup item click. When no mail is being sent, the switch is turned off with
		// changeToggle true. If it was on, this fires the switch listener's off branch, which
		// hides the popup and resumes the controller.
		if (message.equals("ClickPopUpItem")) {
			if (!sendingMail) {
				BaseActivity.trackEvent(true, parentName, "Close_MobileSync_PopUp", "XPopUpButton");
				setSwitchState(true, false, getResources().getString(R.string.mobilesync_activate_mobilesync));
			}
		}
		else if (message.equals("SendMailFinished")) {
			Activity activity = getActivity();
			if (activity != null)
            {
				Context context = activity.getApplicationContext();
				
				if (context != null)
                {
                    String message2 = "";
                    // data is compared by reference against the three result constants. Any other
                    // value, including null, leaves the text empty, so no toast is shown.
                    if (data == com.galtalor.Tiles.MobileSyncManager.EmailSendResult.SEND) {
                    	message2 = getResources().getString(R.string.mobilesync_popup_content_text7);
                    }
                    else if (data == com.galtalor.Tiles.MobileSyncManager.EmailSendResult.NOTSEND) {
                    	message2 = getResources().getString(R.string.mobilesync_popup_content_text9);
                    }
                    else if (data == com.galtalor.Tiles.MobileSyncManager.EmailSendResult.WRONGEMAIL) {
                    	message2 = getResources().getString(R.string.mobilesync_email);
                    }
                    
                    if (!message2.isEmpty()) {
						Toast toast = Toast.makeText(context, message2, Toast.LENGTH_SHORT);
						toast.show();
                    }
                }
            }
			// The progress state and sendingMail are reset whatever the result was, which turns
			// the popup buttons back on.
			setSendingProgress(false);
			this.sendingMail = false;
		}
		else if (message.equals("ServersFound")) {
			// The search spinner is hidden before the list is rebuilt, so updateServerList starts
			// from the content view.
			setServerSearching(false);
			updateServerList();
			
			// now ready for re-connect to server
			this.syncStopping = false;
		}
		else {
			// Any other message is treated as a request to redraw the page with current controller
			// data.
			onPageKindSet(FragmentType.NONE);
		}
	}

	/**
	 * Also called from updateStatus when overheadView is still null. showOverheadItem runs even if
	 * the overhead view was not found.
	 */
	public void initOverhead() {
		// set default state in overhead
		overheadView = (OverheadActionView) rootView.findViewById(R.id.overHeadAction_state);
		if (overheadView != null) {
			overheadView.setMessages(
					getResources().getString(R.string.overhead_state13), 
					getResources().getString(R.string.overhead_state14), 
					getResources().getString(R.string.overhead_state15));
			// host receives this view's status events.
			overheadView.setStatusListener(host);
	    	overheadView.setRefreshVisible(false);
		}
		showOverheadItem(1);
	}
	
	// sets the controller this page talks to
	public void setController(com.galtalor.Tiles.MobileSyncManager controller) {
		this.controller = controller;
	}
	
	/**
	 * true shows the whole popup and false hides it. Both calls are skipped before the popup
	 * exists.
	 */
	private void setPopupLoading(boolean loading) {
		if (popup != null) {
			popup.setShown(loading);
		}
	}
	
	/**
	 * Swaps the progress bar and the content helper. Starting a search also resets the header,
	 * while stopping leaves the header for updateServerList to set. Nothing changes unless both
	 * views are found.
	 */
	private void setServerSearching(boolean searching) {
		if (popup != null) {	
			View view = popup.getView();
			if (view != null) {
				ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBar_popup_find_server);
				RelativeLayout content = (RelativeLayout) view.findViewById(R.id.POPUP_CONTENT_HELPER);
				if (progress != null && content != null) {
					if (searching) {
						progress.setVisibility(View.VISIBLE);
						content.setVisibility(View.GONE);
						popup.setPartText(PopupPart.POPUP_HEADERMIDDLE, R.string.mobilesync_popup_header3);
					}
					else {
						progress.setVisibility(View.GONE);
						content.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Acts only while the popup is shown. A non-empty server set shows the spinner and connect
	 * button; otherwise it shows the e-mail form with the download link and the refresh button.
	 * Both paths end by showing the popup.
	 */
	private void updateServerList() {
		if (popup != null && popup.isShown()) {	
			View view = popup.getView();
			if (view != null) {
				RelativeLayout spinnerLayout = (RelativeLayout) view.findViewById(R.id.relLayout_combobox_checkbox_container);
				ButtonView connectButton = (ButtonView) view.findViewById(R.id.buttonview_content_btn);
				RelativeLayout editLayout = (RelativeLayout) view.findViewById(R.id.relLayout_edit_btn_container);
				RelativeLayout sendLinkLayout = (RelativeLayout) view.findViewById(R.id.relLayout_content1_container);
				ButtonView refreshBtn = (ButtonView) view.findViewById(R.id.buttonview_refresh_btn);
				
				// All five views must be found, or the popup is left unchanged.
				if (
						spinnerLayout != null && connectButton != null && 
						editLayout != null && sendLinkLayout != null &&
						refreshBtn != null) {				
					
					Set<String> serverSet = null;
					
					if (controller != null) {
						serverSet = controller.getServerNames();
					}
					
					Activity activity = getActivity();
					
					if (activity != null)
                    {
                        // A null set, which happens when there is no controller, is handled the
                        // same way as an empty one and leads to the e-mail form.
                        if (serverSet != null && serverSet.size() > 0)
                        {
							spinnerLayout.setVisibility(View.VISIBLE);
							connectButton.setVisibility(View.VISIBLE);
							editLayout.setVisibility(View.GONE);
							sendLinkLayout.setVisibility(View.GONE);
							refreshBtn.setVisibility(View.GONE);
							
							popup.setItemsVisible(true, true, false, false, false, false);
							popup.setPartText(PopupPart.POPUP_HEADERMIDDLE, getResources().getString(R.string.mobilesync_popup_header1));	
							
							// show the popup
							setPopupLoading(true);
							
							// The set is copied into a list for the adapter, so the row order
							// follows the set's iteration order.
							ArrayList<String> sL = new ArrayList<String>(serverSet);
							
							// setup combobox
							Spinner spinner = (Spinner) view.findViewById(R.id.spinner_popup_combobox);
							
							// A new adapter replaces the old one each time. The item-selected
							// listener attached in bindPopupViews stays on the spinner across
							// these replacements.
							if (spinner != null) {
								// define adapter
								ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
										activity, android.R.layout.simple_spinner_item, sL);
								
								dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinner.setAdapter(dataAdapter);
							}
	                    }
	                    else {
	                    	spinnerLayout.setVisibility(View.INVISIBLE);
	                    	connectButton.setVisibility(View.GONE);
	                    	editLayout.setVisibility(View.VISIBLE);
	                    	sendLinkLayout.setVisibility(View.VISIBLE);
	                    	refreshBtn.setVisibility(View.VISIBLE);
	                    	popup.setItemsVisible(true, false, true, true, true, true);
	                    	
	    					// The URL is read from a resource and placed into the content text
	    					// through String.format, filling that text's placeholder.
	    					String sDShareAppUrl = RatingUtils.resolveAppString(activity, R.string.product_website_http_download_mobilesync);
	    					
	    					String sentToText = String.format(RatingUtils.resolveAppString(activity, R.string.mobilesync_popup_content_text2), sDShareAppUrl);
	                            	                    	
	                    	popup.setPartText(PopupPart.POPUP_HEADERMIDDLE, getResources().getString(R.string.mobilesync_popup_header2));
	                    	
	                    	popup.setPartText(PopupPart.POPUP_CONTENTTOPRIGTH2, sentToText);
	                    	
	                    	// show the popup
	                    	setPopupLoading(true);
	                    }
					}
				}		    			
			}
		}
	}
	
	/**
	 * Called once, right after the popup is created. The switch is bound from rootView, and the
	 * other controls from the popup view. Each is cached in a field, so a repeated call attaches
	 * no duplicate listener.
	 */
	private void bindPopupViews() {
        // Ask user what server to connect to.
        if (startSyncSwitch == null) {
			startSyncSwitch = (Switch) rootView.findViewById(R.id.switch_mobilesync_start_sync);
			
			if (startSyncSwitch != null) {
				startSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The popup opens only on a switch-on that differs from the stored flag,
						// or when no status is known. For example, a stored enabled=true applied
						// by setSwitchState does not open it.
						if (isChecked) {
							if (syncSettings == null || syncSettings.isEnabled() != isChecked) {
								BaseActivity.trackEvent(true, parentName, "Open_MobileSync_PopUp", "SwitchButton");
								setPopupLoading(true);
								setServerSearching(true);
								
								// changeToggle false leaves the switch checked and only changes
								// its label, which avoids calling this listener again.
								setSwitchState(false, false, getResources().getString(R.string.mobilesync_deactivate_mobilesync));
								
								Activity activity = getActivity();
								if (activity != null) {
									RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.relLayout_popup_container);
									
									if (rl != null) {
										// Posted to the popup container so it runs after the
										// current UI work. It empties any old server list, then
										// starts one search through flush and halt, guarded by
										// syncStopping until "ServersFound" arrives.
										rl.post(new Runnable() {
				                        	@Override
				                            public void run() {
				        	                    if (popup != null) {
				        	        				View view = popup.getView();
				        	        				if (view != null) {
				        	                    		Spinner spinner = (Spinner) view.findViewById(R.id.spinner_popup_combobox);
				        	                    		if (spinner != null) {				        	                    		
				        	                    			ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
				        	                    			
				        	                    			// Clearing the adapter empties the spinner, so no
				        	                    			// stale server can be picked while the search runs.
				        	                    			if (adapter != null && adapter.getCount() > 0) {
				        	                    				// clear spinner
				        	                    				adapter.clear();
				        	                    			}
				        	                    		}
				        	                    	}	        	                    	
				        	    				}
				        	                    
				        	                    // start the server search only once at a time.
				        	                    if (controller != null && !syncStopping) {
				        	                    	syncStopping = true;
				        	                    	controller.flush();
				        	    					controller.halt();
				        	                    }
				                            }
				        				});
									}
								}	            	
							}
						}
						else {
							// The off path hides the popup, relabels without touching the toggle,
							// resumes the controller and redraws the status.
							BaseActivity.trackEvent(true, parentName, "Close_MobileSync_PopUp", "SwitchButton");
							
							setPopupLoading(false);
							setSwitchState(false, false, getResources().getString(R.string.mobilesync_activate_mobilesync));
							
						    if (controller != null) {
				        		controller.resume();
						    }
				        	updateStatus();
						}
					}
				});
			}
        }
		
		if (popup != null) {
			View view = popup.getView();
			if (view != null) {
				final EditText editText = (EditText) view.findViewById(R.id.editText_content1_edit_text);
		        if (editText != null) {
	            	// Clear the placeholder e-mail text when the field is touched or clicked
		        	editText.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// The field is cleared only while it still holds the placeholder
							// resource text, so an address the user typed is kept. Returning false
							// lets normal touch handling, such as focus and cursor placement,
							// continue.
							if (editText.getText().toString().equals(getResources().getString(R.string.mobilesync_email2))) {
								TextKeyListener.clear(editText.getText());
							}
							
							return false;
						}
					});
		        	
		        	// Repeats the placeholder clearing for click events, which can arrive without
		        	// a touch, for example from a keyboard.
		        	editText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (editText.getText().toString().equals(getResources().getString(R.string.mobilesync_email2))) {
								TextKeyListener.clear(editText.getText());
							}
						}
					});
		        	
		        	// A tap on the surrounding layout acts like a tap on the field: it clears the
		        	// placeholder, focuses the field and asks the input method to show the
		        	// keyboard.
		        	RelativeLayout clickable = (RelativeLayout) view.findViewById(R.id.relLayout_content1_edit);
		        	if (clickable != null) {
		        		clickable.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (editText.getText().toString().equals(getResources().getString(R.string.mobilesync_email2))) {
									TextKeyListener.clear(editText.getText());
								}
								
								editText.requestFocus();
								Activity activity = getActivity();
								if (activity != null) {
									InputMethodManager inputMethodManager;
									inputMethodManager= (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
									if (inputMethodManager != null) {
										inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);	
									}
								}
							}
						});	        		
		        	}
		        }
				
				// A tap on the combobox text area opens the spinner's dropdown through
				// performClick.
				if (comboboxLayout == null) {
					comboboxLayout = (RelativeLayout) view.findViewById(R.id.relLayout_popup_content2_combobox);
					
					if (comboboxLayout != null) {
						comboboxLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// when the combobox's text area is pressed, open the dropdown.
								Spinner spinner = (Spinner) view.findViewById(R.id.spinner_popup_combobox);
								if (spinner != null) {
									spinner.performClick();
								}
							}
						});
					}
				}

				if (serverSpinner == null) {
					serverSpinner = (Spinner) view.findViewById(R.id.spinner_popup_combobox);
					if (serverSpinner != null) {
						// The selected row's text is stored only while a controller is set. The
						// cast to TextView relies on the simple_spinner_item row layout used by
						// updateServerList, and a null row is ignored.
						serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
								if (controller != null) {
									TextView sp = (TextView) itemView;
									if (sp != null) {										
										selectedServer = sp.getText().toString();
										
										// show selected server name in combobox text-area
										TextView catText = (TextView) view.findViewById(R.id.textView_popup_combobox_text);
										if (catText != null) {
											catText.setText(selectedServer);
										}
									}
								}
							}
							
							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
					}
				}
				
				// Sends the link only when no send is already running.
				if (sendLinkButton == null) {
					sendLinkButton = (ButtonView) view.findViewById(R.id.buttonview_content1_btn);
	
					if (sendLinkButton != null) {				
						sendLinkButton.setClickListener(new ButtonClickListener () {
							@Override
							public void onClick() {
								if (!sendingMail) {
									BaseActivity.trackEvent(true, parentName, "Send_DownloadLink", "PopUpButton");
									sendDownloadLink();
								}
							}				
						});
					}    					
				}
				
				// Connects only when a controller exists and the selected text matches neither of
				// two string resources. It then hides the popup, passes the name to setUserName,
				// and after that calls pause.
				if (connectButton == null) {
					connectButton = (ButtonView) view.findViewById(R.id.buttonview_content_btn);
	
					if (connectButton != null) {				
						connectButton.setClickListener(new ButtonClickListener () {
							@Override
							public void onClick() {
								if (!sendingMail) {
									BaseActivity.trackEvent(true, parentName, "Connect_To_Server", "PopUpButton");
									
									// connect to server user selected
									if (
											controller != null &&
											!selectedServer.equals(getResources().getString(R.string.mobilesync_popup_content_text5)) &&
											!selectedServer.equals(getResources().getString(R.string.mobilesync_popup_content_text6))
											) {
										setPopupLoading(false);
										
										controller.setUserName(selectedServer);
										controller.pause();
									}
								}
							}				
						});
					}    					
				}
				
				// Shows the searching state and the popup again, then asks the controller to
				// search through halt.
				if (refreshButton == null) {
					refreshButton = (ButtonView) view.findViewById(R.id.buttonview_refresh_btn);
	
					if (refreshButton != null) {				
						refreshButton.setClickListener(new ButtonClickListener () {
							@Override
							public void onClick() {
								if (!sendingMail) {
									BaseActivity.trackEvent(true, parentName, "Refresh_MobileSync_ServerList", "PopUpButton");
									
									// show loading spinner
									setServerSearching(true);
									setPopupLoading(true);
	
									// search for servers again
									if (controller != null) {
										controller.halt();
									}
								}
							}				
						});
					}
				}
			}
		}
	}
	
	// helper class to retrieve media button events.
    public class MovieCheckListener implements CompoundButton.OnCheckedChangeListener {
    	/**
    	 * Each of the four listener classes passes its item's change into setMediaSelected with
    	 * propagate true, so a user toggle reaches the controller. They differ only in the
    	 * MediaType they pass.
    	 */
    	@Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           setMediaSelected(MediaType.MOVIE, isChecked, true);
        }    		
    }

    public class MusicCheckListener implements CompoundButton.OnCheckedChangeListener {
    	@Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           setMediaSelected(MediaType.MUSIC, isChecked, true);
        }    		
    }

    public class SdCheckListener implements CompoundButton.OnCheckedChangeListener {
    	@Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           setMediaSelected(MediaType.SD, isChecked, true);
        }    		
    }
    
    public class PictureCheckListener implements CompoundButton.OnCheckedChangeListener {
    	@Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           setMediaSelected(MediaType.PICTURE, isChecked, true);
        }    		
    }
    

    /**
     * Keys for selectedMedia. In setMediaSelected, each constant selects one list item, its two
     * icons and one controller setter.
     */
    enum MediaType {
    	MOVIE,
    	MUSIC,
    	PICTURE,
    	SD;
    }
    
    /**
     * Returns without doing anything when the map already holds the same value; for example, a
     * second call with (MUSIC, true) finds true and stops. The containsKey test comes first
     * because get returns null for a missing key, and comparing that null with a boolean would
     * unbox it and throw.
     */
    private void setMediaSelected(MediaType media, boolean val, boolean propagate) {
    	// only act when the state of the media changes
    	if (!selectedMedia.containsKey(media) || selectedMedia.get(media) != val) {
	    	selectedMedia.put(media, val);
	    	
	    	// For each type, propagate decides only whether the controller setter runs, while the
	    	// list item is always redrawn. PICTURE goes to setBackgroundMode, MOVIE to
	    	// setWifiOnly, MUSIC to setAutoSync and SD to setVerbose.
	    	if (media == MediaType.PICTURE) {
	    		if (controller != null && propagate) {
		    		controller.setBackgroundMode(val);
	    		}
	    		
	    		// A checked item gets header1 and its normal icon, and an unchecked item gets
	    		// header2 and the matching unselected icon. The same pattern repeats for every
	    		// type.
	    		if (val) {
	    			setListItem(val, R.id.listViewItem_picture, getResources().getString(R.string.mobilesync_header1), R.drawable.icon_picture);
	    		}
	    		else {
	    			setListItem(val, R.id.listViewItem_picture, getResources().getString(R.string.mobilesync_header2), R.drawable.icon_picture_unselected);
	    		}
	    	}
	    	if (media == MediaType.MOVIE) {
	    		if (controller != null && propagate) {
		    		controller.setWifiOnly(val);
	    		}
	
	    		if (val) {
	    			setListItem(val, R.id.listViewItem_movie, getResources().getString(R.string.mobilesync_header1), R.drawable.icon_movie);
	    		}
	    		else {
	    			setListItem(val, R.id.listViewItem_movie, getResources().getString(R.string.mobilesync_header2), R.drawable.icon_movie_unselected);
	    		}
	    	}
	    	if (media == MediaType.MUSIC) {
	    		if (controller != null && propagate) {
		    		controller.setAutoSync(val);
	    		}
	
	    		if (val) {
	    			setListItem(val, R.id.listViewItem_music, getResources().getString(R.string.mobilesync_header1), R.drawable.icon_music);
	    		}
	    		else {
	    			setListItem(val, R.id.listViewItem_music, getResources().getString(R.string.mobilesync_header2), R.drawable.icon_music_unselected);
	    		}
	    	}
	    	if (media == MediaType.SD) {
	    		if (controller != null && propagate) {
		    		controller.setVerbose(val);
	    		}
	
	    		if (val) {
	    			setListItem(val, R.id.listViewItem_sd, getResources().getString(R.string.mobilesync_header1), R.drawable.icon_sd);
	    		}
	    		else {
	    			setListItem(val, R.id.listViewItem_sd, getResources().getString(R.string.mobilesync_header2), R.drawable.icon_sd_unselected);
	    		}
	    	}	    	
    	}
    }

    /**
     * The disabled flag is always set to the opposite of checked. An item that is not found is
     * skipped without notice.
     */
    private void setListItem(boolean val, int listItemId, String headerText, int imageId) 
    {
		ListViewItem lvi = (ListViewItem) rootView.findViewById(listItemId);
		
		if (lvi != null) {
			lvi.setChecked(val);
			lvi.setDisabled(!val);
			lvi.setImage(imageId);
			lvi.setHeader(headerText);
		}
	}

	// e-mail the download link to the entered address
	private void sendDownloadLink() {
		// Sends only when no send is running and the field is not empty. sendingMail is set before
		// anything else, so further clicks are ignored until "SendMailFinished" arrives. A toast
		// and the progress bar are shown before the controller call.
		if (popup != null) {        
			View view = popup.getView();
			if (view != null) {
				
				final EditText email = (EditText) view.findViewById(R.id.editText_content1_edit_text);        		
				if (email != null) {
					String recipient = email.getText().toString();
						            		
					if (!sendingMail && !recipient.isEmpty()) {
						sendingMail = true;
						
						Activity activity = getActivity();
						
						if (activity != null) {
							Toast toast = Toast.makeText(activity, getResources().getString(R.string.mobilesync_popup_content_text6), Toast.LENGTH_SHORT);
							toast.show();		
						}
						
						setSendingProgress(true);
						
						if (controller != null) {
							controller.sendMail(recipient);
						}
					}
				}						
			}			
		}
	}
	
	// Control visibility of send progress bar.
	private void setSendingProgress(boolean sending) {
		// While sending, the button is swapped for a progress bar and the container narrows to
		// list_progress_size. Afterwards the button returns and the container is set back to
		// button_width. The layout params cast needs the container's parent to be a
		// RelativeLayout.
		if (popup != null) {        
			View view = popup.getView();
			if (view != null) {
				RelativeLayout content1 = (RelativeLayout) view.findViewById(R.id.relLayout_content1_container);
				ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBar_sendmail);
				ButtonView sendmailBtn = (ButtonView) view.findViewById(R.id.buttonview_content1_btn);
				
				if (sending) {        					
					if (progress != null) {
						progress.setVisibility(View.VISIBLE);
					}
					if (sendmailBtn != null) {
						sendmailBtn.setVisibility(View.GONE);
					}
					if (content1 != null) {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) content1.getLayoutParams();
						lp.width = getResources().getDimensionPixelSize(R.dimen.list_progress_size);
						content1.setLayoutParams(lp);
					}
				}
				else {
					if (progress != null) {
						progress.setVisibility(View.GONE);
					}
					if (sendmailBtn != null) {
						sendmailBtn.setVisibility(View.VISIBLE);
					}
					if (content1 != null) {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) content1.getLayoutParams();
						lp.width = getResources().getDimensionPixelSize(R.dimen.button_width);
						content1.setLayoutParams(lp);
					}
				}
			}
		}
	}	
	    
	/**
	 * An inner class, so it can call the enclosing fragment's onMessage.
	 */
	public class EventForwarder extends EventDispatcher {
		@Override
		public void onMessage(String message, Object data) {
			MobileSyncFragment.this.onMessage(message, data);
		}    	
	}
	
	/**
	 * Runs only when the controller reports ready. Each size comes from the primary server when
	 * sync is enabled and that type's flag is set, and otherwise from the secondary server. For
	 * example, with sync enabled, isRecursive true and isVerbose false, the movie size comes from
	 * primary and the music size from secondary. The SD item gets no size.
	 */
	private void updateStatus() {
		if (controller != null && controller.isReady()) {
			SyncStatus primary = controller.getPrimaryServer();
			SyncStatus secondary = controller.getSecondaryServer();
			
			ListViewItem movie = null, music = null, picture = null;
			
			if (primary != null && secondary != null) {
				movie = (ListViewItem) rootView.findViewById(R.id.listViewItem_movie);
				music = (ListViewItem) rootView.findViewById(R.id.listViewItem_music);
				picture = (ListViewItem) rootView.findViewById(R.id.listViewItem_picture);
				
				if (movie != null && music != null && picture !=null) {
					// show server stats
					SizeFormatter formatter = new SizeFormatter(this.unitSmall, this.unitMedium, this.unitLarge);
					
			        // configure base and precision of the formatter
			        formatter.formatWithBase(1024f, 1, 1024);
					
					if (syncSettings != null && syncSettings.isEnabled()) {
						if (syncSettings.isRecursive()) {
							movie.setDescription(formatter.format(primary.getMovieSize()));
						}
						else {
							movie.setDescription(formatter.format(secondary.getMovieSize()));
						}
						
						if (syncSettings.isVerbose()) {
							music.setDescription(formatter.format(primary.getMusicSize()));
						}
						else {
							music.setDescription(formatter.format(secondary.getMusicSize()));
						}
						
						if (syncSettings.isNotifications()) {
							picture.setDescription(formatter.format(primary.getPictureSize()));
						}
						else {
							picture.setDescription(formatter.format(secondary.getPictureSize()));
						}
					}
					else {
						movie.setDescription(formatter.format(secondary.getMovieSize()));
						music.setDescription(formatter.format(secondary.getMusicSize()));
						picture.setDescription(formatter.format(secondary.getPictureSize()));						
					}
				}
			}
			
			// Rebuilds the overhead view if it is missing, so showOverheadItem below has a view to
			// act on.
			if (overheadView == null) {
				this.initOverhead();
			}
			
			// update health level in status bar and tile
	    	TileState healthState = TileState.BAD;
	    	// Health starts as BAD and stays so unless sync is complete. When complete, any
	    	// pending size above zero gives NORMAL, and a pending size of zero gives GOOD.
	    	if (controller.isSyncComplete()) {
		    	if (primary.getPendingSize() > 0) {
		    		healthState = TileState.NORMAL;
		    	}
		    	else {
		    		healthState = TileState.GOOD;
		    	}
	    	}
	    	
	    	// update the tile and details with newly decided Tile state.    	
	    	if (healthLevel != healthState) {
	    		// The base healthLevel field and the tiles change only when the state really
	    		// changes. The details page and the tile both get the same state so they stay in
	    		// step.
	    		healthLevel = healthState;
				showOverheadItem(1);
				
				// update tile state
				if (statusSource != null) {
					statusSource.setTileState(FragmentType.MOBILESYNCDETAILS, healthLevel);
					statusSource.setTileState(FragmentType.MOBILESYNCTILE, healthLevel);
				}
	    	}
		}
	}
		
	/**
	 * changeToggle false only relabels the switch, which the switch listener relies on to avoid
	 * firing itself again. The first call also measures the footer height and pads the switch
	 * text, and the switch stays hidden until it is first made visible here.
	 */
	private void setSwitchState(boolean changeToggle, boolean enabled, String text) {
        Switch swtch = (Switch) rootView.findViewById(R.id.switch_mobilesync_start_sync);
        if (swtch != null) {
            // toggle state
            if (changeToggle) {
                swtch.setChecked(enabled);
            }

            // text
            swtch.setText(text);

            if (this.footerHeight == 0) {
                // the footer takes the height of the switch thumb
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Drawable thumb = swtch.getThumbDrawable();

                    if (thumb != null) {
                        this.footerHeight = thumb.getIntrinsicHeight();

                        int thumbWidth = thumb.getIntrinsicWidth();

                        // Guards against a drawable with no intrinsic width, which reports -1. For
                        // example, a width of 60 gives 30 plus round(2.1) = 2, so the padding is
                        // 32.
                        if (thumbWidth > 1) {
                            // pad the text by half the thumb width plus a small share of it
                            int thumbOffs = thumbWidth / 2;

                            int adhoc = Math.round(thumbWidth * 0.035f);

                            swtch.setThumbTextPadding(thumbOffs + adhoc);
                        }
                    }
                }
                else {
                    // fixed height on older Android versions
                    this.footerHeight = Math.round(DeviceUtils.dpToPx(100, TelrodorApp.getAppContext()));
                }

                // show the switch once it is set up
                swtch.setVisibility(View.VISIBLE);
            }
		}
	}
	
	/**
	 * Does nothing until setSwitchState has stored a positive height. It then sizes the footer to
	 * that height and shows the footer along with its bottom shadow.
	 */
	private void showFooter() {
		if (this.footerHeight > 0) {
			RelativeLayout footer = (RelativeLayout) rootView.findViewById(R.id.relLayout_footer);
	        if (footer != null) {
	        	// give the footer the height of the switch
                ViewGroup.LayoutParams params = footer.getLayoutParams();
                params.height = this.footerHeight;
                footer.setLayoutParams(params);

                footer.setVisibility(View.VISIBLE);
	        }

			ImageView shadow = (ImageView) rootView.findViewById(R.id.imageView_shadow_bottom);
	        if (shadow != null) {
	        	shadow.setVisibility(View.VISIBLE);
	        }
		}
	}	
	
	// track toggling of video sync
	public View.OnClickListener videoClickListener =
	  	      new View.OnClickListener() {
		    	// The event name depends on the syncSettings snapshot from the last onPageKindSet,
		    	// not on the item's current check state. The same holds for the three listeners
		    	// below.
		    	@Override
		    	public void onClick(final View v)
		    	{
		    		if ((syncSettings != null) && (syncSettings.isRecursive()))
                    {
						BaseActivity.trackEvent(true, parentName, "Activate_MobileSync_Video", "CheckBox");
					}
					else
                    {
						BaseActivity.trackEvent(true, parentName, "DeActivate_MobileSync_Video", "CheckBox");
					}
		    	}
	  	};
	  	
	  	// track toggling of music sync
	  	public View.OnClickListener musicClickListener =
	  	    new View.OnClickListener() {
		    	// Reads isVerbose, the flag that onPageKindSet pairs with the music item.
		    	@Override
		    	public void onClick(final View v)
		    	{
		    		if ((syncSettings != null) && (syncSettings.isVerbose()))
                    {
						BaseActivity.trackEvent(true, parentName, "Activate_MobileSync_Music", "CheckBox");
					}
					else
                    {
						BaseActivity.trackEvent(true, parentName, "DeActivate_MobileSync_Music", "CheckBox");
					}
		    	}
	  	};

	  	// track toggling of image sync
	  	public View.OnClickListener imageClickListener =
		      new View.OnClickListener() {
	  			// Reads isNotifications, the flag that onPageKindSet pairs with the picture item.
	  			@Override
			    public void onClick(final View v)
			    {
		    		if ((syncSettings != null) && (syncSettings.isNotifications()))
                    {
						BaseActivity.trackEvent(true, parentName, "Activate_MobileSync_Image", "CheckBox");
					}
					else
                    {
						BaseActivity.trackEvent(true, parentName, "DeActivate_MobileSync_Image", "CheckBox");
					}
		    	}
	  	};
	  	
	  	// track toggling of sd card sync
	  	public View.OnClickListener sdClickListener =
		    new View.OnClickListener() {
	  			// Reads isAutoStart, the flag that onPageKindSet pairs with the SD item.
	  			@Override
		    	public void onClick(final View v)
		    	{
		    		if ((syncSettings != null) && (syncSettings.isAutoStart()))
                    {
						BaseActivity.trackEvent(true, parentName, "Activate_MobileSync_SDCard", "CheckBox");
					}
					else
                    {
						BaseActivity.trackEvent(true, parentName, "DeActivate_MobileSync_SDCard", "CheckBox");
					}
		    	}
	  	};
}
