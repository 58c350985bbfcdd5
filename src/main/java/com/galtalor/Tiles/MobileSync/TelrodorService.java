/*
 * Runs as an Android service that keeps a sync link to a host over Wi-Fi. Settings live in one
 * SyncOptions row that is loaded lazily from DatabaseHelper. runSyncCheck decides whether to
 * start, and startSync either starts folder enumeration or creates a SyncClient and runs it on a
 * CONNECT task. That task's 'Connected' report reaches onConnectionChanged through
 * ServiceListener, which starts a CHECK loop for progress updates. The service is passed to
 * SyncManager for both constructor arguments and implements the overridden callbacks below.
 */
package com.galtalor.Tiles.MobileSync;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.MainActivity;
import com.telrodor.simplitecapp.coupling.MobileCleanCoupling;
import com.telrodor.simplitecapp.util.DatabaseHelper;
import com.telrodor.simplitecapp.util.DeviceInfo;
import com.telrodor.simplitecapp.util.RatingUtils;

import telrodor.com.app.BackgroundTask;
import telrodor.com.dispatch.EventDispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Set;

public class TelrodorService extends Service implements TransferCallbacks, PacketChannel, Resettable {
    /**
     * onBind returns this binder, so a bound client in the same process can call getService and
     * reach this instance directly.
     */
    private final IBinder binder;
    private SyncClient connection;
    private SyncManager syncEngine;

    private BroadcastReceiver connectivityReceiver;
    private DatabaseHelper settingsStore;
    private SyncOptions settings;
    private MobileCleanCoupling monitor;
    private NetworkChecker wifiChecker;
    private EventDispatcher callback;
    /**
     * One reusable task per ActionType, each created the first time it is needed and restarted
     * afterwards.
     */
    private ActionTask connectTask;
    private ActionTask checkTask;
    private ActionTask sendTask;
    /**
     * 60000 ms after setFastPolling and 1800000 ms (30 minutes) after setSlowPolling;
     * onStartCommand's elapsed-time check and onConnectionChanged compare against it.
     */
    private long pollIntervalMs;
    private DeviceInfo deviceInfo;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Re-entry guard for runSyncCheck: set for the length of one check and cleared at its end.
     */
    private boolean syncRunning;
    private long lastPollTime;

    /**
     * Passed to every ActionTask.startWith call; its onMessage turns a 'Connected' report into
     * onConnectionChanged.
     */
    private final EventDispatcher listener;

    public TelrodorService() {
        this.binder = new TelrodorService.LocalBinder();

        this.connection = null;
        this.syncEngine = null;

        // The service fills both constructor arguments because it implements both
        // TransferCallbacks and PacketChannel.
        this.syncEngine = new SyncManager(this, this);

        this.connectivityReceiver = null;
        this.settingsStore = null;
        this.settings = null;
        this.monitor = null;
        this.wifiChecker = null;
        this.callback = null;
        this.connectTask = null;
        this.checkTask = null;
        this.sendTask = null;
        this.listener = new TelrodorService.ServiceListener();
        this.pollIntervalMs = 60000L;
        this.deviceInfo = null;
        this.notificationManager = null;
        this.notificationBuilder = null;
        this.syncRunning = false;
        this.lastPollTime = 0L;

        // Created here but registered only in onCreate and removed in onDestroy. On each
        // connectivity change it drops the current connection when a Wi-Fi network is connected;
        // otherwise it drops a live connection and switches to fast polling.
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    if (wifiChecker == null) {
                        wifiChecker = new NetworkChecker();
                    }

                    if (wifiChecker.isWifiConnected(TelrodorApp.getAppContext())) {
                        stopConnection();
                    } else if (connection != null && connection.isConnected()) {
                        stopConnection();
                        setFastPolling();
                    }
                }

            }
        };
        // Backdates the last poll by 60001 ms, so the first elapsed-time check already exceeds the
        // 60000 ms interval: now - (now - 60001) = 60001 > 60000.
        this.lastPollTime = System.currentTimeMillis() - 1L - 60000L;
    }

    /**
     * Reschedules the repeating alarm to fire first sync ms from now and switches to fast polling,
     * unless SyncManager reports a transfer in progress, in which case nothing changes.
     */
    public void scheduleSync(long sync) {
        boolean transferring = false;
        if (this.syncEngine != null && this.syncEngine.isTransferring()) {
            transferring = true;
        }

        if (!transferring) {
            setFastPolling();
            scheduleAlarm(this, sync);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return this.binder;
    }

    /**
     * Runs on every start, including each alarm firing. Unless the monitor reports busy, it is
     * released and reinitialized, or created on first use. Returning 1 (START_STICKY) asks Android
     * to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean connected = false;
        if (this.monitor != null && this.monitor.isBusy()) {
            connected = true;
        }

        if (!connected) {
            if (this.monitor != null) {
                this.monitor.release();
            } else {
                this.monitor = new MobileCleanCoupling();
            }

            this.monitor.initialize();
        }

        // Build-flavor check; the two constants never match, so this block stays inactive
        if("brandone".equals("brandtwo")) {
            boolean connected1 = false;
            if (System.currentTimeMillis() - this.lastPollTime > this.pollIntervalMs) {
                connected1 = true;
            }

            if (connected1) {
                this.runSyncCheck();
                this.lastPollTime = System.currentTimeMillis();
            }
        }

        return 1;
    }

    @Override
    public void onCreate() {
        // Connectivity broadcasts are received only while the service exists; onDestroy
        // unregisters the same receiver.
        IntentFilter syncStatusFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(this.connectivityReceiver, syncStatusFilter);
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first, so no new connectivity events arrive while discovery
        // stops, the notification is cancelled and the CHECK loop is stopped.
        if (this.connectivityReceiver != null) {
            this.unregisterReceiver(this.connectivityReceiver);
        }

        if (this.syncEngine != null) {
            this.syncEngine.stopDiscovery();
        }

        this.cancelNotification();
        this.stopCheck();
    }

    /**
     * Ready means a Wi-Fi network is connected, not only that Wi-Fi is switched on; startSync
     * checks both this and hasWifi.
     */
    @Override
    public boolean isReady() {
        if (this.wifiChecker == null) {
            this.wifiChecker = new NetworkChecker();
        }

        return this.wifiChecker.isWifiConnected(this);
    }

    /**
     * Reads the stored blob under key 5 from the settings store; any exception is printed and
     * yields null.
     */
    @Override
    public byte[] readBytes() {
        byte[] blob = null;

        try {
            blob = this.settingsStore.loadEncBlob(5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return blob;
    }

    /**
     * Stores the blob under key 5 and returns false only when the write throws. With no existing
     * row, a null blob writes nothing and still returns true. With a row, the blob, null included,
     * is passed to updateEncBlob; stopSync passes null here.
     */
    @Override
    public boolean verify(byte[] blob) {
        boolean persisted = true;

        try {
            if (!this.settingsStore.hasRows("mobilesync_enc_blob", 5)) {
                if (blob != null) {
                    this.settingsStore.saveEncBlob(blob, 5);
                }
            } else {
                this.settingsStore.updateEncBlob(blob, 5);
            }
        } catch (Exception e) {
            persisted = false;
            e.printStackTrace();
        }

        return persisted;
    }

    /**
     * Once SyncManager has path keys, marks the settings to delete after transfer, saves them and
     * posts 'ServersFound' with that flag. Settings are loaded only inside the first branch, so if
     * they were never loaded, no event is posted.
     */
    @Override
    public void reset() {
        if (this.syncEngine != null && this.syncEngine.getPathKeys() != null) {
            this.getSettings();
            if (this.settings != null) {
                this.settings.setDeleteAfter(true);
                this.saveSettings(this.settings);
            }
        }

        if (this.callback != null && this.settings != null) {
            this.callback.postWithPayload("ServersFound", this.settings.isDeleteAfter());
        }

    }

    /**
     * Posts 'FilesEnumerated', then runs runSyncCheck to attempt a connection.
     */
    @Override
    public void onStart() {
        if (this.callback != null) {
            this.callback.post("FilesEnumerated");
        }

        this.runSyncCheck();
    }

    /**
     * The CHECK loop is stopped first. reportTransferFinished then shows the final notification or
     * cancels it, and 'TransferFinished' is posted last.
     */
    @Override
    public void onStop() {
        this.stopCheck();
        this.reportTransferFinished();
        if (this.callback != null) {
            this.callback.post("TransferFinished");
        }

    }

    /**
     * Does nothing while syncEngine is null. The builder, with its back-stack intent to
     * MainActivity and its icons, is made once and reused; notify id 0 means each call replaces
     * the same notification.
     */
    public void showNotification(String message) {
        if (this.syncEngine != null) {
            if (this.notificationBuilder == null) {
                Intent intent = new Intent(this, MainActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(intent);
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                Bitmap largeBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon_notification);
                // Scales the large icon to the platform's notification large-icon size.
                int largeBmpH = (int)this.getResources().getDimension(android.R.dimen.notification_large_icon_height);
                int largeBmpW = (int)this.getResources().getDimension(android.R.dimen.notification_large_icon_width);
                Bitmap scaleLargeIcon = Bitmap.createScaledBitmap(largeBmp, largeBmpW, largeBmpH, false);
                this.notificationBuilder = (new NotificationCompat.Builder(this)).setLargeIcon(scaleLargeIcon).setSmallIcon(R.drawable.app_icon_small).setAutoCancel(true).setContentIntent(pendingIntent);
            }

            if (this.notificationManager == null) {
                this.notificationManager = (NotificationManager)this.getSystemService("notification");
            }

            String title = message;
            String content = "";
            int progressMax = 0;
            int progress = 0;
            // An empty message means the text is built from SyncManager state; a non-empty message
            // becomes the title, with empty content and no progress bar.
            if (message.isEmpty()) {
                title = RatingUtils.resolveAppString(this, R.string.mobilesync_file_transfer_notification_title);
                // When paused, the formatted text takes getSpeed's value; a value of 0 or less
                // cancels all notifications and returns.
                if (syncEngine.isPaused()) {
                    long speed = syncEngine.getSpeed();
                    if (speed > 1L) {
                        content = String.format(getString(R.string.mobilesync_files_transfered_to_pc), String.valueOf(speed));
                    } else if (speed > 0L) {
                        content = String.format(getString(R.string.mobilesync_files_transfered_to_pc), String.valueOf(speed));
                    } else {
                        cancelNotification();
                        return;
                    }
                } else {
                    // Progress is drawn against a maximum of 100 using getFileCount; an empty
                    // current-file name returns early and leaves the shown notification unchanged.
                    progressMax = 100;
                    progress = this.syncEngine.getFileCount();
                    content = this.syncEngine.getCurrentFile();
                    if (content.isEmpty()) {
                        return;
                    }
                }
            }

            this.notificationBuilder.setContentTitle(title).setContentText(content).setProgress(progressMax, progress, false);
            this.notificationManager.notify(0, this.notificationBuilder.build());
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only id 0.
     */
    public void cancelNotification() {
        if (this.notificationManager != null) {
            this.notificationManager.cancelAll();
        }

    }

    /**
     * Receives the named events this service posts; each post first checks for null, so null turns
     * posting off.
     */
    public void setListener(EventDispatcher callback) {
        this.callback = callback;
    }

    public void pauseSync() {
        if (this.syncEngine != null) {
            this.syncEngine.startDiscovery();
        }

    }

    public void resumeSync() {
        if (this.syncEngine != null) {
            this.syncEngine.startDiscovery();
        }

    }

    /**
     * True when the Wi-Fi radio is enabled, even when no network is joined.
     */
    public boolean hasWifi() {
        if (this.wifiChecker == null) {
            this.wifiChecker = new NetworkChecker();
        }

        return this.wifiChecker.isWifiEnabled(this);
    }

    /**
     * Loads the settings if needed and passes the four stored flags to configureScan, in the same
     * order startSync uses.
     */
    public void pushSettings() {
        this.getSettings();
        if (this.syncEngine != null && this.settings != null) {
            this.syncEngine.configureScan(this.settings.isNotifications(), this.settings.isVerbose(), this.settings.isRecursive(), this.settings.isAutoStart());
        }

    }

    /**
     * Acts only on settings that are already loaded; it does not call getSettings, so before the
     * first load it does nothing.
     */
    public void enableSync() {
        if (this.settings != null && !this.settings.isEnabled()) {
            this.settings.setEnabled(true);
            this.saveSettings(this.settings);
        }

    }

    /**
     * Returns false unless Wi-Fi is both enabled and connected, and any old connection is reset.
     * With no saved label, sync is disabled and false is returned. If enumeration is done and
     * bytes were transmitted, a new client is pointed at the saved location and key and the
     * CONNECT task is started. If no enumeration has run, the scan is configured and true is
     * returned. While enumeration runs, true is returned. Enumeration done with 0 transmitted
     * bytes returns false.
     */
    public boolean startSync() {
        boolean succeeded = false;
        if (this.hasWifi() && this.isReady()) {
            if (this.connection != null) {
                this.connection.reset();
            }


            // True only when settings exist and the label is non-empty; a label of "" counts as
            // missing.
            boolean hasSetting = (this.settings == null || this.settings.getLabel().isEmpty()) == false;
            if (!hasSetting) {
                succeeded = false;
                this.settings.setEnabled(false);
                this.saveSettings(this.settings);
            } else {
                boolean readyToTransfer = this.syncEngine.isEnumerationDone();
                if (this.syncEngine != null && readyToTransfer && this.syncEngine.getTransmittedBytes() > 0L) {

                    if (this.deviceInfo == null) {
                        this.deviceInfo = new DeviceInfo(this);
                    }

                    // A fresh client is made for each attempt; syncEngine receives it later in
                    // onConnectionChanged.
                    this.connection = new SyncClient(this, this.deviceInfo);
                    this.connection.setHost(this.settings.getLocation());
                    this.connection.setKey(this.settings.getLabel());
                    succeeded = this.startConnect();
                } else if (this.syncEngine != null && this.syncEngine.isEnumeratingFolders() == false && readyToTransfer == false) {
                    succeeded = true;
                    this.syncEngine.configureScan(this.settings.isNotifications(), this.settings.isVerbose(), this.settings.isRecursive(), this.settings.isAutoStart());
                } else if (this.syncEngine != null && this.syncEngine.isEnumeratingFolders()) {
                    succeeded = true;
                }
            }
        }

        return succeeded;
    }

    /**
     * If sync was enabled, disables it, clears the label and location, saves, and passes null to
     * verify for the stored blob; the connection is stopped either way.
     */
    public void stopSync() {
        this.getSettings();
        if (this.settings != null && this.settings.isEnabled()) {
            this.settings.setEnabled(false);
            this.settings.setLabel("");
            this.settings.setLocation("");
            this.saveSettings(this.settings);
            this.verify(null);
        }

        this.stopConnection();
    }

    /**
     * Resets the client, calls SyncManager.resume and stops the CHECK loop; the client object
     * stays assigned.
     */
    public void stopConnection() {
        if (this.connection != null) {
            this.connection.reset();
        }

        if (this.syncEngine != null) {
            this.syncEngine.resume();
        }

        this.stopCheck();
    }

    public void setFastPolling() {
        this.pollIntervalMs = 60000L;
    }

    /**
     * Used after a failed start, after a lost connection and while sync is disabled.
     */
    public void setSlowPolling() {
        this.pollIntervalMs = 1800000L;
    }

    /**
     * Returns SyncManager's path key set, or null when there is no engine.
     */
    public Set<String> getConnectedDevices() {
        return this.syncEngine != null ? this.syncEngine.getPathKeys() : null;
    }

    /**
     * Sets the label and looks up its location through SyncManager.getPath. It does not save, so
     * the change stays in memory until a later saveSettings call.
     */
    public void setDeviceName(String name) {
        this.getSettings();
        this.settings.setLabel(name);
        if (this.syncEngine != null) {
            String location = this.syncEngine.getPath(name);
            this.settings.setLocation(location);
        }

    }

    /**
     * Each of the four toggles stores one SyncOptions flag, passes it to one SyncManager setter
     * and switches to fast polling when turned on; here the notifications flag maps to
     * setPicturesEnabled.
     */
    public void setMusicSync(boolean enabled) {
        this.getSettings();
        this.settings.setNotifications(enabled);
        this.saveSettings(this.settings);
        if (this.syncEngine != null) {
            this.syncEngine.setPicturesEnabled(enabled);
            if (enabled) {
                this.setFastPolling();
            }
        }

    }

    public void setVideoSync(boolean enabled) {
        this.getSettings();
        this.settings.setVerbose(enabled);
        this.saveSettings(this.settings);
        if (this.syncEngine != null) {
            this.syncEngine.setMusicEnabled(enabled);
            if (enabled) {
                this.setFastPolling();
            }
        }

    }

    public void setPhotoSync(boolean enabled) {
        this.getSettings();
        this.settings.setRecursive(enabled);
        this.saveSettings(this.settings);
        if (this.syncEngine != null) {
            this.syncEngine.setVideosEnabled(enabled);
            if (enabled) {
                this.setFastPolling();
            }
        }

    }

    public void setDocumentSync(boolean enabled) {
        this.getSettings();
        this.settings.setAutoStart(enabled);
        this.saveSettings(this.settings);
        if (this.syncEngine != null) {
            this.syncEngine.setExternalEnabled(enabled);
            if (enabled) {
                this.setFastPolling();
            }
        }

    }

    /**
     * Loads lazily, and can still return null if a stored row exists but the query returns no
     * entry.
     */
    public SyncOptions getSettings() {
        if (this.settings == null) {
            this.loadSettings();
        }

        return this.settings;
    }

    public long getTransferredCount() {
        return this.syncEngine != null ? this.syncEngine.getTransmittedBytes() : 0L;
    }

    /**
     * Returns SyncManager's snapshot, or an empty status when there is no engine.
     */
    public SyncStatus getStatus() {
        return this.syncEngine != null ? this.syncEngine.getSnapshot() : new SyncStatus();
    }

    /**
     * Builds a new SyncStatus from the three enumeration counters: files as bytes sent, folders as
     * bytes received and enumerated bytes as pending.
     */
    public SyncStatus getStatusCopy() {
        SyncStatus status = new SyncStatus();
        status.setBytesSent(this.getBytesSent());
        status.setBytesReceived(this.getBytesReceived());
        status.setBytesPending(this.getBytesPending());
        return status;
    }

    public long getBytesSent() {
        return this.syncEngine != null ? this.syncEngine.getEnumeratedFiles() : 0L;
    }

    public long getBytesReceived() {
        return this.syncEngine != null ? this.syncEngine.getEnumeratedFolders() : 0L;
    }

    public long getBytesPending() {
        return this.syncEngine != null ? this.syncEngine.getEnumeratedBytes() : 0L;
    }

    public boolean isSyncActive() {
        return this.syncEngine != null ? this.syncEngine.isTransferring() : false;
    }

    /**
     * Does nothing while a check is already running. With sync enabled and SyncManager not paused,
     * a missing or disconnected client triggers startSync; if that returns false, the connection
     * is stopped, polling slows and 'StartFailed' is posted. With sync disabled, polling only
     * slows.
     */
    public void runSyncCheck() {
        if (!this.syncRunning) {
            this.syncRunning = true;
            this.getSettings();
            if (this.settings != null && this.settings.isEnabled()) {
                boolean isPaused = this.syncEngine != null && this.syncEngine.isPaused();
                if (!isPaused && (this.connection == null || !this.connection.isConnected()) && !this.startSync()) {
                    this.stopConnection();
                    this.setSlowPolling();
                    if (this.callback != null) {
                        this.callback.post("StartFailed");
                    }
                }
            } else {
                this.setSlowPolling();
            }

            this.syncRunning = false;
        }
    }

    /**
     * Shows a popup through the monitor, which exists only after onStartCommand or scheduleAlarm
     * has created it.
     */
    public void forwardMessage(Context context, String message) {
        if (monitor != null) {
            monitor.showPopup(context, message);
        }
    }

    /**
     * Creating the helper also creates the settings table when it is missing, so the first load
     * after that finds no entry and stores defaults.
     */
    private void loadSettings() {
        if (this.settingsStore == null) {
            this.settingsStore = new DatabaseHelper(this);
            this.settingsStore.initTable(DatabaseHelper.TableType.MOBILESYNCSETTINGS, 5);
        }

        if (this.settingsStore != null) {
            // With no row, defaults are written at once, so later loads find one; otherwise the
            // first object returned is used.
            if (!this.settingsStore.hasRows("mobilesync_settings", 5)) {
                this.settings = new SyncOptions();
                this.saveSettings(this.settings);
            } else {
                ArrayList<Object> settingsList = this.settingsStore.queryAllObjects(DatabaseHelper.TableType.MOBILESYNCSETTINGS, 5);
                if (settingsList != null && !settingsList.isEmpty()) {
                    this.settings = (SyncOptions)settingsList.get(0);
                }
            }
        }

    }

    private void saveSettings(SyncOptions settings) {
        if (this.settingsStore == null) {
            this.settingsStore = new DatabaseHelper(this);
            this.settingsStore.initTable(DatabaseHelper.TableType.MOBILESYNCSETTINGS, 5);
        }

        if (this.settingsStore != null) {
            // updateObject handles both the first write of defaults and every later change.
            this.settingsStore.updateObject(settings, DatabaseHelper.TableType.MOBILESYNCSETTINGS, 5);
        }

    }

    /**
     * Cancels any existing alarm first, so only one repeating alarm targets the service, then
     * resets the monitor as onStartCommand does. The alarm repeats about every 60000 ms, and each
     * firing starts the service again through onStartCommand.
     */
    private void scheduleAlarm(Context context, long firstTime) {
        cancelAlarm(context);
        if (this.monitor != null) {
            this.monitor.release();
        } else {
            this.monitor = new MobileCleanCoupling();
        }

        this.monitor.initialize();
        long intervalTime = 60000L;
        Intent intent = new Intent(context, TelrodorService.class);
        PendingIntent pending = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager)context.getSystemService("alarm");
        // Type 1 is AlarmManager.RTC: the first alarm comes firstTime ms from now, and the alarm
        // does not wake the device.
        alarm.setInexactRepeating(1, System.currentTimeMillis() + firstTime, intervalTime, pending);
    }

    /**
     * Rebuilds a PendingIntent with the same target and request code 0 that scheduleAlarm uses, so
     * it matches the scheduled one; it is cancelled itself and also removed from AlarmManager.
     */
    private static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, TelrodorService.class);
        PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);
        sender.cancel();
        AlarmManager alarm = (AlarmManager)context.getSystemService("alarm");
        alarm.cancel(sender);
    }

    /**
     * Runs after the CONNECT task reports, and SyncManager gets the current client even when it is
     * null. A client that is done leads to sync being disabled and 'ConnectionRefused' posted. A
     * disconnected client leads to cleanup, slow polling and 'ConnectionLost'. A connected client
     * whose transfer SyncManager can start launches the CHECK loop, restores fast polling and
     * posts 'ConnectionEstablishedLost'.
     */
    private void onConnectionChanged() {
        if (this.syncEngine != null) {
            this.syncEngine.setClient(this.connection);
        }

        if (this.connection != null && this.connection.isDone()) {
            this.getSettings();
            this.settings.setEnabled(false);
            this.saveSettings(this.settings);
            if (this.callback != null) {
                this.callback.post("ConnectionRefused");
            }
        } else {
            if (this.connection != null && !this.connection.isConnected()) {
                this.stopConnection();
                this.setSlowPolling();
                if (this.callback != null) {
                    this.callback.post("ConnectionLost");
                }
            } else if (this.syncEngine != null && this.connection != null && this.connection.isConnected() && this.syncEngine.startTransferIfReady()) {
                this.startCheck();
                if (this.pollIntervalMs > '\uea60') {
                    this.setFastPolling();
                }

                if (this.callback != null) {
                    this.callback.post("ConnectionEstablishedLost");
                }
            }
        }

    }

    /**
     * Reuses one SENDMESSAGE task, sets its text and returns whether startWith started it.
     */
    private boolean sendMessage(String message) {
        boolean started = false;
        if (this.sendTask == null) {
            this.sendTask = new ActionTask(ActionType.SENDMESSAGE);
        }

        if (this.sendTask != null) {
            this.sendTask.setMessage(message);
            started = this.sendTask.startWith(this.listener);
        }

        return started;
    }

    /**
     * Like sendMessage and startCheck, it keeps one task for its action and returns startWith's
     * result.
     */
    private boolean startConnect() {
        boolean started = false;
        if (this.connectTask == null) {
            this.connectTask = new ActionTask(ActionType.CONNECT);
        }

        if (this.connectTask != null) {
            started = this.connectTask.startWith(this.listener);
        }

        return started;
    }

    private boolean startCheck() {
        boolean started = false;
        if (this.checkTask == null) {
            this.checkTask = new ActionTask(ActionType.CHECK);
        }

        if (this.checkTask != null) {
            started = this.checkTask.startWith(this.listener);
        }

        return started;
    }

    /**
     * Only the CHECK task is stopped here.
     */
    private void stopCheck() {
        if (this.checkTask != null) {
            this.checkTask.stop();
        }

    }

    /**
     * When SyncManager is paused, sends the host a message with getSpeed's value and the device
     * model (empty when unknown), then refreshes the notification. A speed of 0 or less gives an
     * empty message, which the SENDMESSAGE task skips before it stops the connection. When not
     * paused, the notification is cancelled and, if Wi-Fi is connected, the connection is stopped.
     */
    private void reportTransferFinished() {
        if (this.syncEngine != null && syncEngine.isPaused()) {
            if (this.deviceInfo == null) {
                this.deviceInfo = new DeviceInfo(this);
            }

            String tablet = "";
            if (this.deviceInfo.model != null && !this.deviceInfo.model.isEmpty()) {
                tablet = this.deviceInfo.model;
            }

            long speed = this.syncEngine.getSpeed();
            String message;
            if (speed > 1L) {
                message = String.format(this.getString(R.string.mobilesync_files_transfered_from_device), String.valueOf(speed), tablet);
            } else if (speed > 0L) {
                message = String.format(this.getString(R.string.mobilesync_files_transfered_from_device), String.valueOf(speed), tablet);
            } else {
                message = "";
            }

            this.sendMessage(message);
            this.showNotification("");
        } else {
            this.cancelNotification();
            if (this.isReady()) {
                this.stopConnection();
            }
        }
    }

    /**
     * Gives a client in the same process the service object through the binder that onBind
     * returns.
     */
    public class LocalBinder extends Binder {
        public TelrodorService getService() {
            return TelrodorService.this;
        }
    }

    private enum ActionType {
        CONNECT,
        CHECK,
        SENDMESSAGE
    }

    /**
     * Each task stores its ActionType ordinal as its group, and onTaskDone maps it back with
     * values(); a stopped task does nothing.
     */
    private class ActionTask extends BackgroundTask {
        private String message = "";

        public ActionTask(ActionType type) {
            super(type.ordinal());
        }

        public void setMessage(String content) {
            this.message = content;
        }

        @Override
        public void onTaskDone() {
            if (!this.isStopped()) {
                ActionType action = ActionType.values()[this.getGroup()];
                boolean isConnected = false;
                switch(action) {
                    case CONNECT:
                        if (connection != null) {
                            // runSyncLoop finishes before 'Connected' is reported, so
                            // onConnectionChanged sees the client's state after it returns.
                            connection.runSyncLoop();
                        }

                        this.report("Connected", (Object)null);
                        break;
                    case CHECK:
                        isConnected = true;

                        // Repeats while waitFor(200L, 25L) returns true, posting
                        // 'UpdateTransferState' and refreshing the notification on each pass that
                        // finds a transfer and a listener.
                        while(isConnected) {
                            if (syncEngine != null && syncEngine.isTransferring() && callback != null) {
                                callback.post("UpdateTransferState");
                                showNotification("");
                            }

                            isConnected = this.waitFor(200L, 25L);
                        }
                        break;
                    case SENDMESSAGE:
                        // Builds a ShowMessage SyncMessage titled with the transfer notification
                        // string, encodes it and writes it over TCP to the client's host on port
                        // 10200 with a 500 ms connect timeout; the finally block closes the socket
                        // whatever happens.
                        if (this.message != null && !this.message.isEmpty()) {
                            SyncMessageCodec codec = new SyncMessageCodec();
                            SyncMessage msg = new SyncMessage();
                            msg.messageHeader = RatingUtils.resolveAppString(TelrodorApp.getAppContext(), R.string.mobilesync_file_transfer_notification_title);
                            msg.message = this.message;
                            msg.moduleRequest = MessageType.ShowMessage;
                            byte[] buffer = codec.encode(msg);
                            Socket socket = new Socket();

                            try {
                                socket.connect(new InetSocketAddress(TelrodorService.this.connection.getHost(), 10200), 500);
                                OutputStream writer = socket.getOutputStream();
                                socket.getInputStream();
                                writer.write(buffer);
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Runs whether or not a message was sent, so every SENDMESSAGE run ends by
                        // stopping the connection.
                        TelrodorService.this.stopConnection();
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Only 'Connected' is handled; every other event name is ignored.
     */
    public class ServiceListener extends EventDispatcher {
        @Override
        public void onMessage(String name, Object object) {
            if (name.equals("Connected")) {
                TelrodorService.this.onConnectionChanged();
            }

        }
    }
}
