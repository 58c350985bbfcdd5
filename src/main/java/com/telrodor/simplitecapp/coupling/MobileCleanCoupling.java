/*
 * Couples this device with remote peers over UDP multicast and answers their storage check and
 * clean requests. initialize starts two background listener tasks, one for IPv4 and one for IPv6.
 * Each incoming NetworkMessage reaches handleMessage through ResultListener, and replies leave
 * through sendMessage, which runs a one-shot task around the shared UdpSender. Unknown peers are
 * asked about through a popup or a system overlay, and the answer is stored as a ScanOptions row
 * in the MOBILECLEAN table and cached in coupledDevices or rejectedDevices. Check and solve
 * requests from coupled peers run buildCategory or cleanCategory on a background task, while
 * scannedCategories and cleanedCategories mark categories already in progress so repeated requests
 * get a BUSY reply; initialize must run before requests arrive, and release stops the listeners
 * and clears the caches.
 */
package com.telrodor.simplitecapp.coupling;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.ButtonClickListener;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.KeyguardAwareLayout;
import com.telrodor.simplitecapp.GUI.PopupManager;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.MainActivity;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCleaner;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCleanerItem;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.WasteItem;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment.TileState;
import com.telrodor.simplitecapp.util.DatabaseHelper;
import com.telrodor.simplitecapp.util.DeviceInfo;
import com.telrodor.simplitecapp.util.RatingUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telrodor.com.app.BackgroundTask;
import telrodor.com.app.ItemData;
import telrodor.com.dispatch.EventDispatcher;
import telrodor.com.storage.StorageStats;

/**
 * Holds all coupling state in instance fields that the listener callbacks, the background tasks
 * and the popup buttons read and write in turn.
 */
public class MobileCleanCoupling {

    /**
     * Routes every named event from tasks, UDP listeners and popups back to this instance; a new
     * ResultListener is created for each listener, task or popup, but all of them act on the same
     * outer fields.
     */
    private class ResultListener extends EventDispatcher {

        @Override
        public void onMessage(String message, Object object) {
            // Scan results arrive here after a SCAN task finishes: the same message object is
            // turned into the reply, and then the scanned categories are released.
            if (message.equals("Scan")) {
                // The exact class check means a subclass of NetworkMessage is ignored, just as a
                // null object is.
                if (object != null && object.getClass().equals(NetworkMessage.class)) {
                    String summary = "";
                    NetworkMessage result = (NetworkMessage)object;
                    if (result != null && result.subResult != null) {
                        result.getDeviceId();
                        // The request object is reused as the reply, so its subResult, filled by
                        // the SCAN task, travels back with this device's id in place of the
                        // requester's.
                        result.type = MessageType.DELIVERSCANRESULTS;
                        result.deviceId = MobileCleanCoupling.this.deviceId;
                        sendMessage(result);

                        // Releasing the categories after the reply lets the next check request for
                        // them start a new scan instead of getting BUSY from buildLevel.
                        FeatureId channel = result.subResult.getChannel();
                        if (channel == FeatureId.STORAGECLEANER) {
                            List<SubResult> children = result.subResult.getChildren();
                            if (children != null && !children.isEmpty()) {
                                for (SubResult child : children) {
                                    summary += child.getChannel() + ": " + child.getRestoreCount() + ",";
                                }
                            }
                            // For STORAGECLEANER, removeCategory also drops the six sub-categories
                            // that addCategory added with it.
                            removeCategory(scannedCategories, channel);
                        } else {
                            List<SubResult> children = result.subResult.getChildren();
                            if (children != null && !children.isEmpty()) {
                                for (SubResult child : children) {
                                    FeatureId subChannel = child.getChannel();
                                    // buildLevel never adds a STORAGECLEANER child, so only the
                                    // other children are released here.
                                    if (subChannel != FeatureId.STORAGECLEANER) {
                                        summary += child.getChannel() + ": " + child.getRestoreCount() + ",";
                                        removeCategory(scannedCategories, subChannel);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (message.equals("Clean")) {
                // Clean results follow the same path as scans but use cleanedCategories and end
                // with a local notification.
                if (object != null && object.getClass().equals(NetworkMessage.class)) {
                    NetworkMessage result = (NetworkMessage)object;
                    if (result != null && result.subResult != null) {
                        // The requester's id is read before it is overwritten, because the
                        // notification text names the peer that asked for the clean.
                        String deviceId = result.deviceId;
                        result.type = MessageType.DELIVERSOLVERESULTS;
                        result.deviceId = MobileCleanCoupling.this.deviceId;
                        sendMessage(result);

                        String summary = "";
                        FeatureId channel = result.subResult.getChannel();
                        if (channel == FeatureId.STORAGECLEANER) {
                            List<SubResult> children = result.subResult.getChildren();
                            if (children != null && !children.isEmpty()) {
                                for (SubResult child : children) {
                                    summary += child.getChannel() + ": " + child.getRestoreCount() + ",";
                                }
                            }
                            // Releasing here ends the BUSY window that cleanLevel opened for these
                            // categories; the separate 30 second limit in handleMessage still
                            // applies.
                            removeCategory(cleanedCategories, channel);
                        } else {
                            List<SubResult> children = result.subResult.getChildren();
                            if (children != null && !children.isEmpty()) {
                                for (SubResult child : children) {
                                    FeatureId subChannel = child.getChannel();
                                    if (subChannel != FeatureId.STORAGECLEANER) {
                                        summary += child.getChannel() + ": " + child.getRestoreCount() + ",";
                                        removeCategory(cleanedCategories, subChannel);
                                    }
                                }
                            }
                        }

                        // The text is built by String.format with the requester's id;
                        // showNotification always uses id 0, so this replaces any earlier clean
                        // notification.
                        showNotification(RatingUtils.resolveAppString(TelrodorApp.getAppContext(),R.string.mobileclean_notification_title), String.format(TelrodorApp.getAppContext().getResources().getString(R.string.mobileclean_notification_text), deviceId));
                    }
                }

                // Counted even when the object was not a usable message, since this call sits
                // outside the type check.
                BaseActivity.trackEvent(true,"StorageCleaner","Clean_MobileClean","PowerSuiteEvent");
            } else if (message.equals("InterpretMessage")) {
                if (object != null && object.getClass().equals(NetworkMessage.class)) {
                    NetworkMessage result = (NetworkMessage) object;
                    if (result != null) {
                        handleMessage(result);
                    }
                }
            } else if (message.equals("MessageReceived")) {
                if (object != null && object.getClass().equals(NetworkMessage.class)) {
                    NetworkMessage result = (NetworkMessage) object;
                    if (result != null) {
                        handleMessage(result);
                    }
                }
            } else if (message.equals("InitPopUp")) {
                // Fills the in-app popup for the device stored by showCouplingPopup; the event
                // itself carries no device id.
                updatePopup(true, MobileCleanCoupling.this.popupDeviceId);
            } else if (message.equals("ClickPopUpItem")) {
                // Stamping the request time before rejectCoupling clears requestPending keeps the
                // 40 second block in handleMessage running, so dismissing the popup makes unknown
                // peers get BUSY for that time.
                MobileCleanCoupling.this.lastCouplingRequestTime = System.currentTimeMillis();
                rejectCoupling();
                BaseActivity.trackEvent(true, "StorageCleaner", "Close_Coupling_TopLevelPopUp", "XPopUpButton");
                // Passing false hides and drops the popup, so the next showCouplingPopup builds a
                // new one.
                updatePopup(false, "");
            }
        }
    }

    /**
     * Categories with a check in progress; buildLevel adds them and the "Scan" branch removes
     * them, so a listed category makes a new check request answer BUSY.
     */
    public List<FeatureId> scannedCategories = new ArrayList<>();
    /**
     * Same role as scannedCategories for clean requests, filled by cleanLevel and emptied by the
     * "Clean" branch.
     */
    public List<FeatureId> cleanedCategories = new ArrayList<>();
    /**
     * Ids of peers allowed to couple, mirroring table rows with the hidden flag set; filled by
     * initialize, handleMessage and allowCoupling. Entries can repeat, but the list is only added
     * to, searched with contains and cleared.
     */
    public List<String> coupledDevices = new ArrayList<>();
    /**
     * Ids of refused peers, mirroring rows that are neither hidden nor enabled; a hidden row
     * counts as coupled even if it is disabled.
     */
    public List<String> rejectedDevices = new ArrayList<>();

    /**
     * Tasks whose completion starts IPv4 and IPv6 multicast listening; null means not started or
     * released, which initialize and isBusy test.
     */
    private CouplingTask listenerV4 = null;
    private CouplingTask listenerV6 = null;

    /**
     * UDP receivers for incoming requests, each created with its own ResultListener so received
     * messages reach onMessage.
     */
    private UdpListener multicastV4 = null;
    private UdpListener multicastV6 = null;
    /**
     * Shared sender used by every SENDMESSAGE task; once release sets it to null, sends are
     * skipped.
     */
    private UdpSender messenger = null;
    /**
     * Does the scanning and deleting; its item lists persist between calls, which lets
     * cleanCategory delete what the last scan found.
     */
    private StorageCleaner storageCleaner = null;

    /**
     * Access to the MOBILECLEAN table of ScanOptions rows that store each peer's allow or refuse
     * decision; created by whichever method needs it first, and kept across release.
     */
    private DatabaseHelper taskQueue = null;

    /**
     * Created on the first notification and reused; the builder keeps the icon and intent, and
     * only the title and text change per call.
     */
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;

    private PowerManager powerManager = null;

    /**
     * In-app popup shown by showCouplingPopup; updatePopup with false removes it and sets it to
     * null.
     */
    private PopupManager popup = null;
    /**
     * System overlay used below Lollipop; each button or key handler removes it and sets it to
     * null, and a new overlay first removes any old one.
     */
    private KeyguardAwareLayout overlayView = null;


    /**
     * This device's id, set from DeviceInfo when a listener task completes; it is sent as deviceId
     * in every reply and stays empty until then.
     */
    private String deviceId = "";
    /**
     * Holds this device's name from DeviceInfo, not a peer address; handleMessage copies it into
     * each incoming message's deviceName.
     */
    private String peerAddress = "";

    /**
     * True while an unknown peer waits for the user's answer; allowCoupling, disableCoupling and
     * rejectCoupling clear it.
     */
    private boolean requestPending = false;
    /**
     * Id of the peer the in-app popup is about; popupAddress below is where allow and reject
     * replies are sent.
     */
    private String popupDeviceId = "";
    private String popupAddress = "";

    /**
     * Start times of the 40 second coupling block and the 30 second solve limit, in milliseconds
     * since the epoch; -1 means no limit is running.
     */
    private long lastCouplingRequestTime = -1;
    private long lastSolveTime = -1;



    /**
     * Each constant's ordinal is used as the BackgroundTask group, and onTaskDone maps the group
     * back with values(), so the group given to super must stay the ordinal.
     */
    private enum TaskType {
        LISTENER, LISTENERV6, SCAN, CLEAN, INTERPRETMESSAGE, SENDMESSAGE
    }

    /**
     * One-shot background task carrying an optional message; what it does once finished depends on
     * its TaskType.
     */
    private class CouplingTask extends BackgroundTask {

        private NetworkMessage message = null;

        /**
         * The message may be null for the two listener types, which never read it.
         */
        public CouplingTask(TaskType type, NetworkMessage aMessage) {
            super(type.ordinal());
            message = aMessage;
        }

        @Override
        public void onTaskDone() {
            // Stopped tasks skip all work, so nothing is scanned, cleaned or sent after a stop.
            if (!isStopped()) {
                TaskType mode = TaskType.values()[getGroup()];
                switch (mode) {
                    // Both listener cases set deviceId and the device name before listening, so
                    // any reply to a received message carries this device's id.
                    case LISTENER:
                        if (multicastV4 != null) {
                            DeviceInfo info = new DeviceInfo(TelrodorApp.getAppContext());
                            deviceId = info.getSafeId();
                            peerAddress = info.deviceName;
                            // Joins the IPv4 group address from resources on port 18209; the last
                            // argument is a separate tag for each protocol.
                            multicastV4.listen(TelrodorApp.getAppContext().getString(R.string.multicast_address_ipv4), 18209, "mobileCleanV4Lock");
                        }
                        break;
                    // Same as LISTENER for IPv6; it reads the same DeviceInfo values again, so
                    // whichever task finishes last sets them.
                    case LISTENERV6:
                        if (multicastV6 != null) {
                            DeviceInfo info = new DeviceInfo(TelrodorApp.getAppContext());
                            deviceId = info.getSafeId();
                            peerAddress = info.deviceName;
                            multicastV6.listen(TelrodorApp.getAppContext().getString(R.string.multicast_address_ipv6), 18209, "mobileCleanV6Lock");
                        }
                        break;
                    // A STORAGECLEANER request has its whole tree rebuilt; any other request has
                    // only its listed children refreshed.
                    case SCAN:
                        if (message != null && message.subResult != null) {
                            FeatureId channel = message.subResult.getChannel();
                            if (channel == FeatureId.STORAGECLEANER) {
                                // The storage level is measured separately and copied onto the top
                                // result, so its restoreCount holds the used-storage percent, not
                                // bytes: with 85 percent used, restoreCount and storageLevel
                                // become 85 and restoreLevel becomes the ordinal of NORMAL.
                                SubResult sub = buildCategory(FeatureId.STORAGELEVEL);
                                SubResult results = buildCategory(channel);
                                results.setRestoreLevel(sub.getRestoreLevel());
                                results.setStorageLevel(sub.getStorageLevel());
                                results.setRestoreCount(sub.getRestoreCount());

                                // Replacing subResult discards whatever the requester sent under
                                // it; the reply carries the four children built by buildCategory.
                                message.subResult = results;
                            } else {
                                SubResult sub = buildCategory(FeatureId.STORAGELEVEL);
                                message.subResult.setRestoreLevel(sub.getRestoreLevel());
                                message.subResult.setStorageLevel(sub.getStorageLevel());
                                message.subResult.setRestoreCount(sub.getRestoreCount());

                                // Each child keeps its channel and its other fields, and only
                                // issueCount and restoreCount are updated.
                                List<SubResult> children = message.subResult.getChildren();
                                if (children != null && !children.isEmpty()) {
                                    for (SubResult child : children) {
                                        channel = child.getChannel();
                                        // Children without a channel and STORAGECLEANER children
                                        // are left as sent; buildCategory switches on the channel,
                                        // and a switch on a null enum throws.
                                        if (channel != null && channel != FeatureId.STORAGECLEANER) {
                                            SubResult child_sub = buildCategory(channel);
                                            child.setIssueCount(child_sub.getIssueCount());
                                            child.setRestoreCount(child_sub.getRestoreCount());
                                        }
                                    }
                                }
                            }
                        }
                        // Reported even when message or subResult was null; the "Scan" branch then
                        // ignores it.
                        report("Scan", message);
                        break;
                    // Cleaning mirrors SCAN, but for child requests the children are cleaned first
                    // and the storage level is measured afterwards, so the level reflects the
                    // space just freed.
                    case CLEAN:
                        if (message != null && message.subResult != null) {
                            FeatureId channel = message.subResult.getChannel();
                            if (channel == FeatureId.STORAGECLEANER) {
                                // cleanCategory deletes and then rescans, so the children hold
                                // what is left after cleaning.
                                SubResult results = cleanCategory(channel);
                                SubResult sub = buildCategory(FeatureId.STORAGELEVEL);
                                results.setRestoreLevel(sub.getRestoreLevel());
                                results.setStorageLevel(sub.getStorageLevel());
                                results.setRestoreCount(sub.getRestoreCount());

                                message.subResult = results;
                            } else {
                                List<SubResult> children = message.subResult.getChildren();
                                if (children != null && !children.isEmpty()) {
                                    for (SubResult child : children) {
                                        channel = child.getChannel();
                                        if (channel != null && channel != FeatureId.STORAGECLEANER) {
                                            SubResult child_results = cleanCategory(channel);
                                            child.setIssueCount(child_results.getIssueCount());
                                            child.setRestoreCount(child_results.getRestoreCount());
                                        }
                                    }
                                }

                                SubResult sub = buildCategory(FeatureId.STORAGELEVEL);
                                message.subResult.setRestoreLevel(sub.getRestoreLevel());
                                message.subResult.setStorageLevel(sub.getStorageLevel());
                                message.subResult.setRestoreCount(sub.getRestoreCount());
                            }
                        }
                        // The cleaned message goes to the "Clean" branch, which replies and
                        // releases cleanedCategories.
                        report("Clean", message);
                        break;
                    case INTERPRETMESSAGE:
                        // Hands the message to handleMessage through the "InterpretMessage"
                        // branch.
                        report("InterpretMessage" ,message);
                        break;
                    case SENDMESSAGE:
                        // Without a messenger, as after release, the reply is dropped without
                        // notice.
                        if (message != null && messenger != null) {
                            messenger.send(message);
                        }
                        break;
                }
            }
        }

    }

    /**
     * Does no work; nothing listens or sends until initialize is called.
     */
    public MobileCleanCoupling() {

    }

    /**
     * Each resource is created only when it is null, so calling this again after release rebuilds
     * what release dropped and reuses the rest.
     */
    public void initialize() {
        if (multicastV4 == null) {
            multicastV4 = new UdpListener(TelrodorApp.getAppContext(), new ResultListener());
        }
        if (multicastV6 == null) {
            multicastV6 = new UdpListener(TelrodorApp.getAppContext(), new ResultListener());
        }
        if (listenerV4 == null) {
            // Listening begins in onTaskDone once this task finishes, not here.
            listenerV4 = new CouplingTask(TaskType.LISTENER, null);
            listenerV4.startWith(null);
        }
        if (listenerV6 == null) {
            listenerV6 = new CouplingTask(TaskType.LISTENERV6, null);
            listenerV6.startWith(null);
        }
        if (messenger == null) {
            messenger = new UdpSender();
        }
        if (storageCleaner == null) {
            storageCleaner = new StorageCleaner(TelrodorApp.getAppContext());
        }
        if (taskQueue == null) {
            taskQueue = new DatabaseHelper(TelrodorApp.getAppContext());
            // The MOBILECLEAN table is set up with the same second argument that every later table
            // call passes.
            taskQueue.initTable(DatabaseHelper.TableType.MOBILECLEAN, 5);
        }

        // Runs on every call and adds the stored decisions to the device lists without clearing
        // them first; repeated entries only duplicate ids that contains already finds.
        taskQueue.loadAllObjects(new EventDispatcher() {
            @Override
            public void onMessage(String message, Object object) {
                ArrayList<ScanOptions> optionsList = (ArrayList<ScanOptions>)object;
                if (optionsList != null && !optionsList.isEmpty()) {
                    for (ScanOptions options : optionsList) {
                        // A hidden row means allowed, and a row that is neither hidden nor enabled
                        // means refused; any other row is ignored, and that peer is asked again.
                        if (options.isHidden()) {
                            coupledDevices.add(options.getTitle());
                        } else if (!options.isEnabled()) {
                            rejectedDevices.add(options.getTitle());
                        }
                    }
                }
            }
        }, DatabaseHelper.TableType.MOBILECLEAN, 5);
    }

    /**
     * Stops listening and forgets the coupled and refused peers and both timers; storageCleaner,
     * taskQueue, the popups and the category lists stay and are reused by the next initialize.
     */
    public void release()
    {
        if (listenerV4 != null) {
            // Tasks are terminated before the listeners stop, and the fields are nulled so that
            // initialize creates new ones.
            listenerV4.terminate();
            listenerV4 = null;
        }
        if (listenerV6 != null) {
            listenerV6.terminate();
            listenerV6 = null;
        }
        if (multicastV6 != null) {
            multicastV6.stop();
            multicastV6 = null;
        }
        if (multicastV4 != null) {
            multicastV4.stop();
            multicastV4 = null;
        }

        if (messenger != null) {
            messenger = null;
        }

        if (coupledDevices != null) {
            coupledDevices.clear();
        }
        if (rejectedDevices != null) {
            rejectedDevices.clear();
        }

        // Clearing both timers lets the first coupling and solve requests after a restart go
        // through without waiting.
        lastCouplingRequestTime = -1;
        lastSolveTime = -1;
        requestPending = false;
    }

    /**
     * Starts a background scan of the requested categories unless every one of them is already
     * being scanned, in which case a BUSY reply is sent.
     */
    public void buildLevel(NetworkMessage message) {
        // Stays true only if no category was newly added; addCategory returns true just for new
        // entries.
        boolean categoryExists = true;
        if (message != null && message.subResult != null) {
            FeatureId channel = message.subResult.getChannel();
            if (channel == FeatureId.STORAGECLEANER) {
                // A STORAGECLEANER request is BUSY only if STORAGECLEANER itself is listed, even
                // if some of its sub-categories are already being scanned.
                categoryExists = !addCategory(scannedCategories, channel);
            } else {
                List<SubResult> children = message.subResult.getChildren();
                if (children != null && !children.isEmpty()) {
                    for (SubResult child : children) {
                        channel = child.getChannel();
                        // One newly added child is enough to start a scan, and the SCAN task then
                        // scans every child in the request, including ones already in progress:
                        // with CACHE listed, a request for CACHE and WASTE adds WASTE and scans
                        // both. A request with no usable children stays BUSY.
                        if (channel != null && channel != FeatureId.STORAGECLEANER && addCategory(scannedCategories, channel) && categoryExists)
                        {
                            categoryExists = false;
                        }
                    }
                }
            }
        }

        if (categoryExists) {
            // The BUSY reply reuses the request object with this device's id.
            message.type = MessageType.BUSY;
            message.deviceId = deviceId;
            sendMessage(message);
        } else {
            // A new task is created for each request, and its ResultListener receives the "Scan"
            // report.
            CouplingTask socketer = new CouplingTask(TaskType.SCAN, message);
            socketer.startWith(new ResultListener());
        }
    }

    /**
     * Clean counterpart of buildLevel, using cleanedCategories and a CLEAN task with the same
     * per-category BUSY rule.
     */
    public void cleanLevel(NetworkMessage message) {
        boolean categoryExists = true;
        if (message != null && message.subResult != null) {
            FeatureId channel = message.subResult.getChannel();
            if (channel == FeatureId.STORAGECLEANER) {
                categoryExists = !addCategory(cleanedCategories, channel);
            } else {
                List<SubResult> children = message.subResult.getChildren();
                if (children != null && !children.isEmpty()) {
                    for (SubResult child : children) {
                        channel = child.getChannel();
                        if (channel != null && channel != FeatureId.STORAGECLEANER && addCategory(cleanedCategories, channel) && categoryExists)
                        {
                            categoryExists = false;
                        }
                    }
                }
            }
        }

        if (categoryExists) {
            message.type = MessageType.BUSY;
            message.deviceId = deviceId;
            sendMessage(message);
        } else {
            CouplingTask socketer = new CouplingTask(TaskType.CLEAN, message);
            socketer.startWith(new ResultListener());
        }
    }

    /**
     * Each send runs as its own SENDMESSAGE task and is sent when that task finishes; no
     * dispatcher is attached.
     */
    public void sendMessage(NetworkMessage message) {
        CouplingTask socketer = new CouplingTask(TaskType.SENDMESSAGE, message);
        socketer.startWith(null);
    }

    /**
     * Maps a used-storage percent to a tile state: up to 70 is GOOD, 71 to 90 is NORMAL and above
     * 90 is BAD, so 85 gives NORMAL and 95 gives BAD.
     */
    public static TileState toStorageLevel(long percent) {
        TileState state = TileState.BAD;
        if (percent <= 70) {
            state = TileState.GOOD;
        } else if (percent <= 90) {
            state = TileState.NORMAL;
        }
        return state;
    }

    /**
     * Narrowing cast; storageLevelScore yields 0 to 100 here, so nothing is lost.
     */
    public static int scoreToInt(long percent) {
        return (int)percent;
    }

    // True while one of the listener tasks is still running
    public boolean isBusy() {
        // Only one protocol is checked: when the IPv4 task is live, its listener decides and IPv6
        // is not looked at. A live task whose listener is null counts as busy, and with neither
        // task live the result is false.
        boolean busy = true;
        if (listenerV4 != null && !listenerV4.isFinished() && !listenerV4.isStopped()) {
            if (multicastV4 != null) {
                busy = multicastV4.isListening();
            }
        } else if (listenerV6 != null && !listenerV6.isFinished() && !listenerV6.isStopped()) {
            if (multicastV6 != null) {
                busy = multicastV6.isListening();
            }
        } else {
            busy = false;
        }
        return busy;
    }

    /**
     * Public entry to the in-app coupling popup for one device id.
     */
    public void showPopup(Context context, String deviceId) {
        showCouplingPopup(context, deviceId);
    }

    /**
     * Builds one SubResult for a channel by running the matching scan; issueCount is the number of
     * items found and restoreCount is their total size.
     */
    private SubResult buildCategory(FeatureId channel) {
        SubResult result = new SubResult();
        result.setChannel(channel);

        switch (channel)
        {
            // The used-storage percent goes into restoreCount and storageLevel, and the ordinal of
            // its tile state goes into restoreLevel.
            case STORAGELEVEL:
                long percent = storageLevelScore();
                result.setRestoreCount((int)percent);
                result.setRestoreLevel(toStorageLevel(percent).ordinal());
                result.setStorageLevel(scoreToInt(percent));
                break;
            // Runs the four sub-scans in order and nests them; LARGEFILES and UNINSTALLER are
            // tracked by addCategory but are not scanned.
            case STORAGECLEANER:
                result.addChild(buildCategory(FeatureId.WASTE));
                result.addChild(buildCategory(FeatureId.CACHE));
                result.addChild(buildCategory(FeatureId.DOWNLOADS));
                result.addChild(buildCategory(FeatureId.WHATSAPP));
                break;
            case WASTE:
                if (storageCleaner != null) {
                    // The scan refills the cleaner's waste list, which cleanCategory later deletes
                    // from; the list must hold WasteItem objects or the cast fails.
                    storageCleaner.scanJunkFiles();
                    ArrayList<ItemData> items = storageCleaner.getWasteItems();
                    result.setIssueCount(items.size());
                    long total = 0;
                    for (ItemData data : items) {
                        WasteItem item = (WasteItem) data;
                        total += item.getSize();
                    }
                    result.setRestoreCount(total);
                }
                break;
            case CACHE:
                if (storageCleaner != null) {
                    PackageManager packageMgr = TelrodorApp.getAppContext().getPackageManager();
                    if (packageMgr != null) {
                        // Cache sizes are read for each installed application; with no package
                        // manager or no packages, the result keeps only its channel.
                        List<ApplicationInfo> packages = packageMgr.getInstalledApplications(PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
                        if (packages != null && !packages.isEmpty()) {
                            storageCleaner.loadAppCacheSizes(packages);
                            ArrayList<ItemData> items = storageCleaner.getCacheItems();
                            result.setIssueCount(items.size());
                            long total = 0;
                            for (ItemData data : items) {
                                StorageCleanerItem item = (StorageCleanerItem)data;
                                // getSubtotal1 of each item is summed as the reclaimable cache
                                // size.
                                total += item.getSubtotal1();
                            }
                            result.setRestoreCount(total);
                        }
                    }
                }
                break;
            case DOWNLOADS:
                if (storageCleaner != null) {
                    // Same as WASTE, over the cleaner's download list.
                    storageCleaner.scanDownloads();
                    ArrayList<ItemData> items = storageCleaner.getDownloadItems();
                    result.setIssueCount(items.size());
                    long total = 0;
                    for (ItemData data : items) {
                        WasteItem item = (WasteItem) data;
                        total += item.getSize();
                    }
                    result.setRestoreCount(total);
                }
                break;
            case WHATSAPP:
                if (storageCleaner != null) {
                    // Same as WASTE, over the WHATSAPP list.
                    storageCleaner.scanWhatsapp();
                    ArrayList<ItemData> items = storageCleaner.getWhatsappItems();
                    result.setIssueCount(items.size());
                    long total = 0;
                    for (ItemData data : items) {
                        WasteItem item = (WasteItem) data;
                        total += item.getSize();
                    }
                    result.setRestoreCount(total);
                }
                break;
            // Any other channel returns a SubResult with only its channel set.
            default:
                break;
        }

        return result;
    }


    /**
     * Deletes the items the last scan listed for a channel and returns a fresh scan of what
     * remains, so the counts reflect the state after cleaning.
     */
    private SubResult cleanCategory(FeatureId channel) {
        SubResult result = new SubResult();
        result.setChannel(channel);

        switch (channel)
        {
            case STORAGECLEANER:
                // Cleans the four sub-categories in order; each child comes from its own rescan.
                result.addChild(cleanCategory(FeatureId.WASTE));
                result.addChild(cleanCategory(FeatureId.CACHE));
                result.addChild(cleanCategory(FeatureId.DOWNLOADS));
                result.addChild(cleanCategory(FeatureId.WHATSAPP));
                break;
            case WASTE:
                if (storageCleaner != null) {
                    // A solve before any check scans first, so the list is filled
                    if (storageCleaner.getWasteItems() == null) {
                        buildCategory(channel);
                    }
                    ArrayList<ItemData> items = storageCleaner.getWasteItems();
                    for (ItemData data : items) {
                        WasteItem item = (WasteItem) data;
                        // Deletes each listed file by path; the following rescan shows anything
                        // that could not be removed.
                        StorageCleaner.deleteFile(TelrodorApp.getAppContext(), item.getPath());
                    }
                    result = buildCategory(channel);
                }
                break;
            case CACHE:
                if (storageCleaner != null) {
                    // A solve before any check scans first, so the list is filled
                    if (storageCleaner.getCacheItems() == null) {
                        buildCategory(channel);
                    }
                    ArrayList<ItemData> items = storageCleaner.getCacheItems();
                    for (ItemData data : items) {
                        StorageCleanerItem item = (StorageCleanerItem)data;
                        // For cache items, the labels are used as folder paths, and each non-empty
                        // one is deleted whole.
                        String[] paths = item.getLabels();
                        if (paths != null) {
                            for (String path : paths) {
                                if (path != null && !path.isEmpty()) {
                                    File file = new File(path);
                                    StorageCleaner.deleteFolder(file);
                                }
                            }
                        }
                    }

                    // After the folders are deleted, tryFreeStorage is asked to free more space
                    // before the rescan.
                    StorageCleaner.tryFreeStorage(TelrodorApp.getAppContext());

                    // The rescan replaces result, so the channel and counts come from the new
                    // scan.
                    result = buildCategory(channel);
                }
                break;
            case DOWNLOADS:
                if (storageCleaner != null) {
                    // A solve before any check scans first, so the list is filled
                    if (storageCleaner.getDownloadItems() == null) {
                        buildCategory(channel);
                    }
                    ArrayList<ItemData> items = storageCleaner.getDownloadItems();
                    for (ItemData data : items) {
                        WasteItem item = (WasteItem) data;
                        StorageCleaner.deleteFile(TelrodorApp.getAppContext(), item.getPath());
                    }
                    result = buildCategory(channel);
                }
                break;
            case WHATSAPP:
                if (storageCleaner != null) {
                    // A solve before any check scans first, so the list is filled
                    if (storageCleaner.getWhatsappItems() == null) {
                        buildCategory(channel);
                    }
                    ArrayList<ItemData> items = storageCleaner.getWhatsappItems();
                    for (ItemData data : items) {
                        WasteItem item = (WasteItem) data;
                        StorageCleaner.deleteFile(TelrodorApp.getAppContext(), item.getPath());
                    }
                    result = buildCategory(channel);
                }
                break;
            // Other channels, STORAGELEVEL among them, delete nothing and return a result with
            // only the channel.
            default:
                break;
        }

        return result;
    }

    /**
     * Answers one incoming request; replies reuse the request object, overwrite its type and
     * deviceId, and keep its other fields, such as address.
     */
    private void handleMessage(final NetworkMessage message) {
        if (message != null) {
            // Every message, whatever its type, gets this device's name before any reply is built.
            message.deviceName = peerAddress;
            switch (message.type)
            {
                case REQUESTIDENTIFICATION:
                    // Identification is answered for any peer, coupled or not.
                    message.type = MessageType.DELIVERIDENTIFICATION;
                    message.deviceId = deviceId;
                    sendMessage(message);
                    break;
                case REQUESTCOUPLING:
                    // Coupled peers are permitted straight away, with this instance's Firebase
                    // token placed in deviceType.
                    if (coupledDevices.contains(message.deviceId)) {
                        message.type = MessageType.PERMITCOUPLINGREQUEST;
                        message.deviceId = deviceId;
                        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                        if (instanceId != null) {
                            message.deviceType = instanceId.getToken();
                        }
                        sendMessage(message);
                    }
                    else if (rejectedDevices.contains(message.deviceId)) {
                        message.type = MessageType.REJECTCOUPLINGREQUEST;
                        message.deviceId = deviceId;
                        sendMessage(message);
                    }
                    else {
                        // A pending request blocks new ones for 40 seconds
                        if (lastCouplingRequestTime > 0) {
                            // Example: a request at 0 s shows the popup; another at 25 s finds
                            // 25000 ms, sets requestPending and gets BUSY; one at 41 s clears the
                            // timer and is handled.
                            long difference = System.currentTimeMillis() - lastCouplingRequestTime;
                            if (difference > (40 * 1000)) {
                                requestPending = false;
                                lastCouplingRequestTime = -1;
                            } else {
                                requestPending = true;
                            }
                        }

                        if (!requestPending) {
                            requestPending = true;
                            lastCouplingRequestTime = System.currentTimeMillis();

                            // The table may not exist yet if this runs before initialize, so it is
                            // created the same way.
                            if (taskQueue == null) {
                                taskQueue = new DatabaseHelper(TelrodorApp.getAppContext());
                                taskQueue.initTable(DatabaseHelper.TableType.MOBILECLEAN, 5);
                            }

                            // The table is read again before the user is asked; a matching row
                            // answers the request and its id is added to the matching cached list.
                            taskQueue.loadAllObjects(new EventDispatcher() {
                                @Override
                                public void onMessage(String event, Object object) {
                                    ArrayList<ScanOptions> optionsList = (ArrayList<ScanOptions>) object;
                                    boolean allOthers = true;
                                    if (optionsList != null && !optionsList.isEmpty()) {
                                        for (ScanOptions options : optionsList) {
                                            // Only the first row with this title is used; a row
                                            // that is neither hidden nor disabled leaves allOthers
                                            // true, so the user is asked.
                                            if (options.getTitle().equals(message.deviceId)) {
                                                if (options.isHidden()) {
                                                    allOthers = false;
                                                    coupledDevices.add(message.deviceId);
                                                    message.type = MessageType.PERMITCOUPLINGREQUEST;
                                                    message.deviceId = deviceId;
                                                    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                                                    if (instanceId != null) {
                                                        message.deviceType = instanceId.getToken();
                                                    }
                                                    sendMessage(message);
                                                } else if (!options.isEnabled()) {
                                                    allOthers = false;
                                                    rejectedDevices.add(message.deviceId);
                                                    message.type = MessageType.REJECTCOUPLINGREQUEST;
                                                    message.deviceId = deviceId;
                                                    sendMessage(message);
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    // Unknown devices have to be confirmed by the user
                                    if (allOthers) {
                                        // The address is kept so that allowCoupling and
                                        // rejectCoupling can reply to this peer; requestPending
                                        // stays true until one of them runs.
                                        popupAddress = message.address;
                                        showTopLevelPopup(message.deviceId);
                                    } else {
                                        // Answered from the table: nothing stays pending, so the
                                        // 40 second block ends too
                                        requestPending = false;
                                        lastCouplingRequestTime = -1;
                                    }
                                }
                            }, DatabaseHelper.TableType.MOBILECLEAN, 5);
                        } else {
                            // During the block, a second unknown peer gets BUSY, and so does the
                            // same peer asking again.
                            message.type = MessageType.BUSY;
                            message.deviceId = deviceId;
                            sendMessage(message);
                        }
                    }
                    break;
                case REQUESTCHECK:
                    // Only coupled peers may request a check; any other peer gets a reject.
                    if (coupledDevices.contains(message.deviceId)) {
                        MobileCleanCoupling.this.buildLevel(message);
                    } else {
                        message.type = MessageType.REJECTCOUPLINGREQUEST;
                        message.deviceId = deviceId;
                        sendMessage(message);
                    }
                    break;
                case REQUESTSOLVE:
                    if (coupledDevices.contains(message.deviceId)) {
                        // Only one clean run per 30 seconds
                        if (lastSolveTime > 0) {
                            long difference = System.currentTimeMillis() - lastSolveTime;
                            if (difference > (30 * 1000)) {
                                lastSolveTime = -1;
                            }
                        }

                        // The timer is set before cleanLevel runs, so even a request that
                        // cleanLevel answers BUSY opens a new 30 second window: a solve at 0 s
                        // runs, one at 10 s gets BUSY, and one at 31 s runs.
                        if (lastSolveTime <= 0) {
                            lastSolveTime = System.currentTimeMillis();
                            MobileCleanCoupling.this.cleanLevel(message);
                        } else {
                            message.type = MessageType.BUSY;
                            message.deviceId = deviceId;
                            sendMessage(message);
                        }
                    } else {
                        // A solve from a peer that is not coupled is rejected, like a check.
                        message.type = MessageType.REJECTCOUPLINGREQUEST;
                        message.deviceId = deviceId;
                        sendMessage(message);
                    }
                    break;
                // Any other message type is ignored without a reply.
                default:
                    break;
            }
        }
    }

    /**
     * Adds the channel if it is absent and reports whether it did; adding STORAGECLEANER also adds
     * whichever of its six sub-categories are missing, so later requests for any of them count as
     * already in progress.
     */
    private boolean addCategory(List<FeatureId> list, FeatureId channel) {
        boolean changeDetected = false;
        if (!list.contains(channel) && !list.contains(channel)) {
            list.add(channel);
            changeDetected = true;

            switch (channel) {
                case STORAGECLEANER:
                    if (!list.contains(FeatureId.WASTE)) {
                        list.add(FeatureId.WASTE);
                    }
                    if (!list.contains(FeatureId.CACHE)) {
                        list.add(FeatureId.CACHE);
                    }
                    if (!list.contains(FeatureId.DOWNLOADS)) {
                        list.add(FeatureId.DOWNLOADS);
                    }
                    if (!list.contains(FeatureId.WHATSAPP)) {
                        list.add(FeatureId.WHATSAPP);
                    }
                    if (!list.contains(FeatureId.LARGEFILES)) {
                        list.add(FeatureId.LARGEFILES);
                    }
                    if (!list.contains(FeatureId.UNINSTALLER)) {
                        list.add(FeatureId.UNINSTALLER);
                    }
                    break;
            }
        }
        return changeDetected;
    }

    /**
     * Removes the channel if listed. Removing a sub-category also removes STORAGECLEANER unless
     * all five other sub-categories are still listed, and removing STORAGECLEANER removes all six.
     * Example: with the full set listed, removing WASTE keeps STORAGECLEANER, and removing CACHE
     * next drops it because WASTE is gone.
     */
    private void removeCategory(List<FeatureId> list, FeatureId channel) {
        if (list.contains(channel)) {
            switch (channel) {
                case WASTE:
                    if (!list.contains(FeatureId.CACHE) || !list.contains(FeatureId.DOWNLOADS) ||
                            !list.contains(FeatureId.WHATSAPP) || !list.contains(FeatureId.LARGEFILES) ||
                            !list.contains(FeatureId.UNINSTALLER)) {
                        list.remove(FeatureId.STORAGECLEANER);
                    }

                    break;
                case CACHE:
                    if (!list.contains(FeatureId.WASTE) || !list.contains(FeatureId.DOWNLOADS) ||
                            !list.contains(FeatureId.WHATSAPP) || !list.contains(FeatureId.LARGEFILES) ||
                            !list.contains(FeatureId.UNINSTALLER)) {
                        list.remove(FeatureId.STORAGECLEANER);
                    }
                    break;
                case DOWNLOADS:
                    if (!list.contains(FeatureId.WASTE) || !list.contains(FeatureId.CACHE) ||
                            !list.contains(FeatureId.WHATSAPP) || !list.contains(FeatureId.LARGEFILES) ||
                            !list.contains(FeatureId.UNINSTALLER)) {
                        list.remove(FeatureId.STORAGECLEANER);
                    }
                    break;
                case WHATSAPP:
                    if (!list.contains(FeatureId.WASTE) || !list.contains(FeatureId.CACHE) ||
                            !list.contains(FeatureId.DOWNLOADS) || !list.contains(FeatureId.LARGEFILES) ||
                            !list.contains(FeatureId.UNINSTALLER)) {
                        list.remove(FeatureId.STORAGECLEANER);
                    }
                    break;
                case LARGEFILES:
                    if (!list.contains(FeatureId.WASTE) || !list.contains(FeatureId.CACHE) ||
                            !list.contains(FeatureId.DOWNLOADS) || !list.contains(FeatureId.WHATSAPP) ||
                            !list.contains(FeatureId.UNINSTALLER)) {
                        list.remove(FeatureId.STORAGECLEANER);
                    }
                    break;
                case UNINSTALLER:
                    if (!list.contains(FeatureId.WASTE) || !list.contains(FeatureId.CACHE) ||
                            !list.contains(FeatureId.DOWNLOADS) || !list.contains(FeatureId.WHATSAPP) ||
                            !list.contains(FeatureId.LARGEFILES)) {
                        list.remove(FeatureId.STORAGECLEANER);
                    }
                    break;
                case STORAGECLEANER:
                    list.remove(FeatureId.WASTE);
                    list.remove(FeatureId.CACHE);
                    list.remove(FeatureId.DOWNLOADS);
                    list.remove(FeatureId.WHATSAPP);
                    list.remove(FeatureId.LARGEFILES);
                    list.remove(FeatureId.UNINSTALLER);
                    break;
            }

            list.remove(channel);
        }
    }

    /**
     * Shows this class's single local notification; the manager and builder are created on first
     * use and reused.
     */
    private void showNotification(String title, String msg) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) TelrodorApp.getAppContext().getSystemService(TelrodorApp.getAppContext().NOTIFICATION_SERVICE);
        }

        if (notificationBuilder == null) {
            Intent resultIntent = new Intent(TelrodorApp.getAppContext(), MainActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(TelrodorApp.getAppContext());
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // Tapping opens MainActivity with its declared parent stack; request code 0 with
            // FLAG_UPDATE_CURRENT reuses one pending intent.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap largeIcon = BitmapFactory.decodeResource(TelrodorApp.getAppContext().getResources(),R.drawable.app_icon_notification);
            final int largeIconHeight = (int)TelrodorApp.getAppContext().getResources().getDimension(android.R.dimen.notification_large_icon_height);
            final int largeIconWidth = (int)TelrodorApp.getAppContext().getResources().getDimension(android.R.dimen.notification_large_icon_width);
            // The large icon is scaled to the platform's large-icon size without filtering.
            largeIcon = Bitmap.createScaledBitmap(largeIcon, largeIconWidth, largeIconHeight, false);

            // Auto-cancel removes the notification once it is tapped.
            notificationBuilder = new NotificationCompat.Builder(TelrodorApp.getAppContext())
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.app_icon_small)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent);
        }

        notificationBuilder.setContentTitle(title).setContentText(msg);
        // Id 0 is used for every call, so a new notification replaces the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Replaces any current in-app popup with a new one for deviceId, so at most one exists.
     */
    private void showCouplingPopup(final Context context, final String deviceId) {
        if (popup != null) {
            popup.removeFromHost();
            popup = null;
        }

        if (popup == null) {
            // Stored for the InitPopUp event, which fills the texts later.
            popupDeviceId = deviceId;

            // ResultListener has the InitPopUp and ClickPopUpItem branches that fill and dismiss
            // this popup.
            popup = new PopupManager(context, R.id.relLayout_popup_container, R.layout.popup_toplevel_intern, new ResultListener(),
                    new ArrayList<>(Arrays.asList(PopupManager.PopupPart.POPUP_HEADERLEFT, PopupManager.PopupPart.POPUP_HEADERMIDDLE,
                            PopupManager.PopupPart.POPUP_HEADERRIGHT, PopupManager.PopupPart.POPUP_CONTENTTOP,
                            PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, PopupManager.PopupPart.POPUP_CONTENTBOTTOM1)));

            View view = popup.getView();

            if (view != null) {
                ButtonView button = (ButtonView) view.findViewById(R.id.buttonview_popup_deltoplevelbutton);
                if (button != null) {
                    button.setText(context.getResources().getString(R.string.allow_text));
                    button.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick() {
                            // Allow saves the decision and permits the peer, then closes the
                            // popup.
                            MobileCleanCoupling.this.allowCoupling(context, deviceId);
                            updatePopup(false, "");
                        }
                    });
                }
                button = (ButtonView) view.findViewById(R.id.buttonview_disabletoplevel_btn);
                if (button != null) {
                    button.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick() {
                            // Disable saves a refusal and replies with a reject, then closes the
                            // popup.
                            MobileCleanCoupling.this.disableCoupling(context, deviceId);
                            updatePopup(false, "");
                        }
                    });
                }
            }
        } else {
            updatePopup(true, deviceId);
        }
    }

    /**
     * Asks the user about an unknown peer: from Lollipop on, the device id is saved and the app is
     * launched; below Lollipop, a system overlay window is shown directly.
     */
    private void showTopLevelPopup(final String deviceId) {
        final Context context = TelrodorApp.getAppContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The id goes into the SHOWPOPUP preferences under deviceId, and commit writes it
            // before the app is started.
            SharedPreferences settings = context.getSharedPreferences("SHOWPOPUP",0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("deviceId", deviceId);
            editor.commit();

            // Launches this app's own launch activity from the application context.
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage("com.nero.tuneitup"));
        } else {
            // TYPE_PHONE places the window above other apps, centered, with a translucent format
            // and outside touches reported.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;

            final WindowManager windowManager = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);

            // An overlay still on screen is removed first, so only one exists.
            if (overlayView != null) {
                windowManager.removeViewImmediate(overlayView);
                overlayView = null;
            }
            overlayView = new KeyguardAwareLayout(context);

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.popup_toplevel, null);

            RelativeLayout relLayout = (RelativeLayout)view.findViewById(R.id.POPUP_CONTENT);
            if (relLayout != null) {
                ViewGroup.LayoutParams layoutParams = relLayout.getLayoutParams();
                if (layoutParams != null) {
                    // The content area's height is taken from the popup_content2 dimension.
                    layoutParams.height = context.getResources().getDimensionPixelOffset(R.dimen.popup_content2);
                }
            }

            ButtonView toplevelCouplingBtn = (ButtonView) view.findViewById(R.id.buttonview_popup_deltoplevelbutton);
            if (toplevelCouplingBtn != null) {
                toplevelCouplingBtn.setText(context.getResources().getString(R.string.allow_text));
                toplevelCouplingBtn.setClickListener(new ButtonClickListener() {
                    @Override
                    public void onClick() {
                        // Each handler removes the overlay and nulls the field before acting, so
                        // no later handler or new overlay removes it again.
                        windowManager.removeViewImmediate(overlayView);
                        overlayView = null;
                        MobileCleanCoupling.this.allowCoupling(context, deviceId);
                    }
                });
            }

            ButtonView disabletoplevelBtn = (ButtonView) view.findViewById(R.id.buttonview_disabletoplevel_btn);
            if (disabletoplevelBtn != null) {
                disabletoplevelBtn.setClickListener(new ButtonClickListener() {
                    @Override
                    public void onClick() {
                        windowManager.removeViewImmediate(overlayView);
                        overlayView = null;
                        disableCoupling(context, deviceId);
                    }
                });
            }

            RelativeLayout closeLayout = (RelativeLayout)view.findViewById(R.id.relLayout_closebtn);
            if (closeLayout != null) {
                closeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // As in the ClickPopUpItem branch, stamping the time before rejectCoupling
                        // makes handleMessage answer BUSY to unknown peers for 40 seconds after
                        // closing.
                        MobileCleanCoupling.this.lastCouplingRequestTime = System.currentTimeMillis();
                        windowManager.removeViewImmediate(overlayView);
                        overlayView = null;
                        rejectCoupling();
                        BaseActivity.trackEvent(true, "StorageCleaner", "Close_Coupling_TopLevelPopUp", "XPopUpButton");
                    }
                });
            }

            TextView tv = (TextView) view.findViewById(R.id.textView_popup_headertext2);
            if (tv != null) {
                tv.setText(RatingUtils.resolveAppString(context, R.string.mobileclean_popup_header));
            }

            tv = (TextView) view.findViewById(R.id.POPUP_CONTENTTOPMIDDLE);
            if (tv != null) {
                // The message text is formatted with the peer's id.
                tv.setText(String.format(context.getResources().getString(R.string.mobileclean_popup_content), deviceId));
            }

            if (!"examplebrand".equals("examplebrand")) {
                RelativeLayout touchCollector = (RelativeLayout) view.findViewById(R.id.relLayout_transparent);
                if (touchCollector != null) {
                    touchCollector.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            windowManager.removeViewImmediate(overlayView);
                            overlayView = null;
                            rejectCoupling();
                            BaseActivity.trackEvent(true, "StorageCleaner", "Close_Coupling_TopLevelPopUp", "OutSideTouch");
                            return false;
                        }
                    });
                }
            }

            overlayView.addView(view);
            // Focus in touch mode lets the overlay receive the back key.
            overlayView.setFocusableInTouchMode(true);
            overlayView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = true;
                    switch (keyCode) {
                        // Back counts as a close: the overlay goes and the peer gets a reject, but
                        // unlike the close button the request time is not renewed, so the 40
                        // second block runs from the original request.
                        case KeyEvent.KEYCODE_BACK:
                            windowManager.removeViewImmediate(overlayView);
                            overlayView = null;
                            rejectCoupling();
                            BaseActivity.trackEvent(true, "StorageCleaner", "Close_Coupling_TopLevelPopUp", "BackButton");
                            break;
                        default:
                            // Other keys are passed on unhandled.
                            handled = false;
                    }
                    return handled;
                }
            });

            // The window is added only after all handlers are set, and then the device vibrates
            // for one second.
            windowManager.addView(overlayView, params);

            Vibrator vibrator = (Vibrator)context.getSystemService(context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(1000);
            }
        }
    }

    /**
     * With show true, a visible popup is hidden, its header and body texts are set for deviceId,
     * and it is shown again; with false it is hidden, removed from its host and dropped.
     */
    private void updatePopup(boolean show, String deviceId) {
        if (popup != null) {
            if (show) {
                if (popup.isShown()) {
                    popup.setShown(false);
                }

                String headertext = RatingUtils.resolveAppString(TelrodorApp.getAppContext(), R.string.mobileclean_popup_header);
                popup.setPartText(PopupManager.PopupPart.POPUP_HEADERMIDDLE, headertext);
                String bodytext =  String.format(TelrodorApp.getAppContext().getResources().getString(R.string.mobileclean_popup_content), deviceId);
                popup.setPartText(PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, bodytext);
            }
            popup.setShown(show);
        }

        // Because a closed popup is removed, an InitPopUp event after a close finds no popup and
        // does nothing.
        if (!show && popup != null) {
            popup.removeFromHost();
            popup = null;
        }
    }

    /**
     * Returns the used share of primary storage in whole percent, or 0 when there is no cleaner,
     * no stats or a non-positive total.
     */
    private long storageLevelScore() {
        long percent = 0;

        StorageStats stats = null;
        if (storageCleaner != null) {
            stats = storageCleaner.getStorageStats();
            if (stats != null) {
                if (stats.primaryTotalBytes > 0 && stats.primaryAvailableBytes >= 0) {
                    // The long division truncates before Math.round sees it: a total of 64000 and
                    // 10000 available give 1000000 / 64000 = 15, so the score is 85.
                    percent = 100 - Math.round((stats.primaryAvailableBytes * 100) / stats.primaryTotalBytes);
                }
                long used = stats.primaryTotalBytes - stats.primaryAvailableBytes;
            }
        }

        return percent;
    }

    /**
     * Sends a reject to the peer at popupAddress and ends the pending state;
     * lastCouplingRequestTime is left unchanged, so a running 40 second block continues.
     */
    private void rejectCoupling() {
        NetworkMessage message = new NetworkMessage();
        message.type = MessageType.REJECTCOUPLINGREQUEST;
        message.deviceId = deviceId;
        message.address = popupAddress;
        MobileCleanCoupling.this.sendMessage(message);
        requestPending = false;
    }

    /**
     * Stores the peer as allowed, caches it and sends a permit; with a null context nothing is
     * stored, no reply is sent and only requestPending is cleared.
     */
    private void allowCoupling(final Context context, final String deviceId) {
        if (context != null) {
            if (taskQueue == null) {
                taskQueue = new DatabaseHelper(context);
                taskQueue.initTable(DatabaseHelper.TableType.MOBILECLEAN, 5);
            }

            taskQueue.loadAllObjects(new EventDispatcher() {
                @Override
                public void onMessage(String message, Object object) {
                    ArrayList<ScanOptions> optionsList = (ArrayList<ScanOptions>) object;
                    // An empty table loads as null; the device then becomes its first row
                    if (optionsList == null) {
                        optionsList = new ArrayList<>();
                    }
                    {
                        boolean found = false;
                        for (ScanOptions options : optionsList) {
                            if (options.getTitle().equals(deviceId)) {
                                options.setHidden(true);
                                options.setEnabled(true);
                                // An existing row for the peer is updated to hidden and enabled,
                                // the flags that initialize reads as coupled.
                                taskQueue.updateObject(options, DatabaseHelper.TableType.MOBILECLEAN, 5);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // A peer without a row gets a new one with the same flags set.
                            ScanOptions options = new ScanOptions(-1, deviceId, true, true);
                            taskQueue.insertObject(null, options, DatabaseHelper.TableType.MOBILECLEAN, 5);
                        }

                        // The id is cached only after the table write, inside the load callback.
                        coupledDevices.add(deviceId);

                        NetworkMessage message1 = new NetworkMessage();
                        message1.type = MessageType.PERMITCOUPLINGREQUEST;
                        message1.deviceId = MobileCleanCoupling.this.deviceId;
                        // The permit goes to the address saved when the popup was shown and
                        // carries this instance's Firebase token.
                        message1.address = popupAddress;
                        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                        if (instanceId != null) {
                            message1.deviceType = instanceId.getToken();
                        }
                        MobileCleanCoupling.this.sendMessage(message1);

                        requestPending = false;
                    }
                }
            }, DatabaseHelper.TableType.MOBILECLEAN, 5);

            BaseActivity.trackEvent(true, "StorageCleaner", "Allow_MobileClean_Coupling", "PopUpButton");
        } else {
            requestPending = false;
        }
    }

    /**
     * Stores the peer as refused and caches it; rejectCoupling runs afterwards in every case, even
     * with a null context.
     */
    private void disableCoupling(final Context context, final String deviceId) {
        if (context != null) {
            if (taskQueue == null) {
                taskQueue = new DatabaseHelper(context);
                taskQueue.initTable(DatabaseHelper.TableType.MOBILECLEAN, 5);
            }

            taskQueue.loadAllObjects(new EventDispatcher() {
                @Override
                public void onMessage(String message, Object object) {
                    ArrayList<ScanOptions> optionsList = (ArrayList<ScanOptions>) object;
                    // An empty table loads as null; the device then becomes its first row
                    if (optionsList == null) {
                        optionsList = new ArrayList<>();
                    }
                    {
                        boolean found = false;
                        for (ScanOptions options : optionsList) {
                            if (options.getTitle().equals(deviceId)) {
                                // Both flags false is the state that initialize and handleMessage
                                // read as refused.
                                options.setHidden(false);
                                options.setEnabled(false);
                                taskQueue.updateObject(options, DatabaseHelper.TableType.MOBILECLEAN, 5);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ScanOptions options = new ScanOptions(-1, deviceId, false, false);
                            taskQueue.insertObject(null, options, DatabaseHelper.TableType.MOBILECLEAN, 5);
                        }

                        rejectedDevices.add(deviceId);
                    }
                }
            }, DatabaseHelper.TableType.MOBILECLEAN, 5);

            BaseActivity.trackEvent(true, "StorageCleaner", "CloseAndDisable_Coupling_TopLevelPopUp", "PopUpButton");
        }

        // Sends the reject and clears requestPending whether or not a context was given.
        rejectCoupling();
    }

}
