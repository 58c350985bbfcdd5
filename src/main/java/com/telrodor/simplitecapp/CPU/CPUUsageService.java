package com.telrodor.simplitecapp.CPU;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.telrodor.simplitecapp.GUI.ParcelableObject;
import com.telrodor.simplitecapp.Tiles.AndroidSystemBooster.ParcelableProcessObject;
import com.telrodor.simplitecapp.Tiles.AndroidSystemBooster.SystemMonitor;
import com.telrodor.simplitecapp.task.TaskListener;
import com.telrodor.simplitecapp.util.ChargeTracker;
import com.telrodor.simplitecapp.util.DateFormatter;

import java.util.ArrayList;

/**
 * Service that runs CpuTask jobs and passes SystemMonitor readings to bound clients. The cleaning
 * and taskRunning flags act as a lock so only one job runs at a time.
 */
public class CPUUsageService extends Service {
	private static ChargeTracker chargeTracker = null;
	private static ChargeTracker usageTracker = null;

	CpuTask task = null;
	SystemMonitor monitor = null;
	
	private final IBinder binder = new CpuServiceBinder(this);
	private ArrayList processes = new ArrayList();
	
	// status booleans
	private boolean loading = false;
	private boolean refreshing = false;
	private boolean started = false;
	private boolean pending = false;
	
	// lock/ control the services by various activity handlers
	volatile boolean cleaning = false;
	/**
	 * Package-private so CpuTask and other classes in this package can read and clear it.
	 */
	volatile boolean taskRunning = false;
	private boolean appendMode = false;
	private volatile boolean scanning = false;
	
	// task cancellation state
	private volatile boolean cancelled = false;
	
	
	public CPUUsageService() {
		this.monitor = new SystemMonitor(this);
	}
	
	public CPUUsageService(Context context) {
		this.monitor = new SystemMonitor(context);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
	}

	// this is called whenever the service is required to start via startService
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// When busy, the start request is dropped, but START_STICKY is still returned.
		if (!this.cleaning && !this.taskRunning) {
			this.taskRunning = true;
			
			if (this.task == null) {
				this.task = new CpuTask(this, CpuTaskType.GETCPUANDRAM);
			} else if (this.started) {
				this.task.start(CpuTaskType.GETCPUANDRAM);
			}
			if (this.task.execute((TaskListener) null)) {
			}

			this.loading = false;
			this.refreshing = false;
			this.started = true;
			this.pending = false;
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	public static void scheduleUpdates(Context context) {
		// First alarm fires ten minutes from now: 10 * 1000 * 60 = 600000 ms.
		scheduleAlarm(context, System.currentTimeMillis() + 10 * 1000 * 60);
	}
	
	@Override
	public void onDestroy() {
		// Flag cancellation before stopping the monitor so the waiting loops and list walks in
		// this class stop at their next check.
		cancel();
		if (this.monitor != null) {
    		this.monitor.stop();
    	}
	}

	// flag any running tasks as cancelled
	public void cancel() {
		// Only sets a flag that the loops poll. Every request method clears it on entry, so it
		// affects only work already under way.
		this.cancelled = true;
	}
	
	/**
	 * get the restarted processes list
	 * @return array list of restarted processes
	 */
	public ArrayList getProcesses() {
		return this.processes;
	}
	
	/**
	 * get the total number of restarted processes
	 * @return total processes
	 */
	public int getProcessCount() {
		// Gives -1 only for a null list; an empty list gives 0.
		return (this.processes != null ? this.processes.size() : -1);
	}
	
	/**
	 * get the total ram size of the device
	 * @return RAM size
	 */
	public long getTotalRam() {
		// These monitor getters return 0 instead of throwing when no monitor exists.
		return  (this.monitor != null ? this.monitor.getTotalRam() : 0);
	}
	
	/**
	 * get the available free ram on the device
	 * @return available RAM
	 */
	public long getFreeRam() {
		return  (this.monitor != null ? this.monitor.getFreeRam() : 0);
	}
	
	/**
	 * get the number of cores the processor
	 * has
	 * @return number of cores
	 */
	public int getCoreCount() {
		return (this.monitor != null ? this.monitor.getCoreCount() : 0);
	}
	
	// scale the time to charge device with the elapsed charge minutes
	public int scaleForCharge(int timeToCharge) {
		// check if charging at moment
		if (isCharging()) {
			// get the time elapsed
			long elapsedMinutes = getChargeMinutes();
			int scaledTime = timeToCharge;
			
			// check if beyond initial time to calculate scale 
			if (elapsedMinutes < 60) {
				// Without a tracker, or once 60 minutes have passed, getChargeMinutes returns 60
				// and the time stays unscaled. Below that the factor grows from 40% at minute 0 to
				// 99% at minute 59. For example, 20 minutes and a timeToCharge of 90 give 60 * 90
				// / 100 = 54.
				long extraTime = elapsedMinutes + 40;
				// The cast binds to extraTime only, so the product is int and the division
				// truncates. At minute 0 a timeToCharge of 2 gives 80 / 100 = 0, and the next step
				// raises that to 1.
				scaledTime = (int) extraTime * timeToCharge / 100;
			}
			// keep at least 1 if the original time was positive
			timeToCharge = (scaledTime == 0 && timeToCharge > 0 ? 1 : scaledTime);
		}
		return timeToCharge;
	}
	
	/**
	 * get the CPU usage of a particular process 
	 * @param pid required app PID
	 * @return percentage of usage
	 */
	public float getUsageOf(String pid) {
		return (this.monitor != null ? this.monitor.getUsage(pid) : 0);
	}
	
	/**
	 * get the number of selected processes
	 * @return number of restarted processes selected
	 */
	public int getSelectedCount() {
		int selectedCount = 0;
		
		ArrayList processList = (ArrayList) this.processes;
		for (Object obj : processList) {
			ParcelableObject item = (ParcelableObject) obj;
			if (item.isSelected()) {
				selectedCount++;
			}
		}
		return selectedCount;
	}
	
	/**
	 * check if the CPU for this device device supports
	 * more details monitoring or not
	 * @return true for yes, false otherwise
	 */
	public boolean isSupported() {
		// Without a monitor, support is assumed rather than denied.
		return  (this.monitor != null ? this.monitor.isSupported() : true);
	}
	
	/**
	 * get the CPU usage percentage
	 * @return total percentage of CPU in use
	 */
	public float getCpuUsage() {
		return  (this.monitor != null ? this.monitor.getCpuUsage() : 0);
	}
	
	/**
	 * get the available RAM on the device
	 * @return amount of free ram
	 */
	public long getRamAvailable() {
		return  (this.monitor != null ? this.monitor.getRamAvailable() : 0);
	}
	
	/**
	 * get the current CPU temperature
	 * @return temperature
	 */
	public float getCpuTemp() {
		return  (this.monitor != null ? this.monitor.getCpuTemp() : 0);
	}

	/**
	 * get the total RAM size for this device
	 * @return total RAM
	 */
	public long getRamTotal() {
		return  (this.monitor != null ? this.monitor.getRamTotal() : 0);
	}
	
	/**
	 * get the CPU usage percentage
	 * @return total percentage of CPU in use
	 */
	public float getCpuPercent() {
		return  (this.monitor != null ? this.monitor.getCpuPercent() : 0);
	}

	/**
	 * get the RAM usage percentage
	 * @return percentage of RAM
	 */
	public float getRamPercent() {
		return  (this.monitor != null ? this.monitor.getRamPercent() : 0);
	}
	
	// starts the memory monitoring thread
	public void startMonitoring() {
		if (this.monitor != null) {
			this.monitor.startMonitoring();
		}
	}
	
	// stops the memory monitoring thread
	public void stopMonitoring() {
		if (this.monitor != null) {
			this.monitor.stopMonitoring();
		}
	}
	
	/**
	 * refresh the restarted processes list and get all
	 * the cpu and ram usage info as well
	 * @return true if task new or being executed, false otherwise 
	 */
	public boolean refreshAll() {
		boolean success = true;
		// Cleared on entry so a cancel issued before this call does not abort it.
		cancelled = false;
		
		// scanning flag
		if (!this.scanning) {
			// A second call made while one is scanning returns false at once instead of waiting.
			this.scanning = true;
			
			// wait for cleaning and scanning task to finish
			while (!cancelled && (cleaning || taskRunning)) {
				DateFormatter.pause(250, 125);
			}
			
			// check to see not cancelled
			if (!cancelled) {
				// Set before execute so onStartCommand and the request methods back off.
				this.taskRunning = true;
				
				// check task has been created
				if (this.task == null) {
					this.task = new CpuTask(this, CpuTaskType.GETALL);
				} else {
					this.task.start(CpuTaskType.GETALL);
				}

				// execute the 'get all' task and keep the successful boolean
	    	    success = this.task.execute((TaskListener) null);
			} else {
				success = false;
			}
			this.scanning = false;
		} else {
			success = false;
		}
		return success;
	}
	
	/**
	 * refresh the restarted processes list and get all
	 * the cpu and ram usage info as well
	 * @return true if task new or being executed, false otherwise 
	 */
	public synchronized boolean requestAll() {
		cancelled = false;
		
		// scanning flag
		if (!cleaning && !taskRunning) {
			this.taskRunning = true;
			
			// check task has been created
			if (this.task == null) {
				this.task = new CpuTask(this, CpuTaskType.GETALL);
			} else {
				this.task.start(CpuTaskType.GETALL);
			}

			// execute the 'get all' task and return successful boolean
    	    return (this.task.execute((TaskListener) null));
		}
		return false;
	}
	
	/**
	 * request the ram usage info
	 * @return true if task new or being executed, false otherwise 
	 */
	public synchronized boolean requestRam() {
		cancelled = false;
		
		// scanning flag
		if (!cleaning && !taskRunning) {
			this.taskRunning = true;
			
			// check task has been created
			if (this.task == null) {
				this.task = new CpuTask(this, CpuTaskType.GETRAM);
			} else {
				this.task.start(CpuTaskType.GETRAM);
			}

			// execute the 'get ram' task and return successful boolean
    	    return (this.task.execute((TaskListener) null));
		}
		return false;
	}
	
	/**
	 * method to save writing the charging values to a file
	 * and return the successful boolean of task being created 
	 * @return task being executed
	 */
	public synchronized boolean requestWriteCharging() {
		cancelled = false;
		
		// check if not loading & refreshing processes
		if (!cleaning && !taskRunning) {
			Log.d("cpu", "write cpu charging");
			// set status flags
			this.cleaning = true;
			
			// check if task created
			if (this.task == null) {
				this.task = new CpuTask(this, CpuTaskType.WRITECHARGINGVALUES);
			} else {
				this.task.start(CpuTaskType.WRITECHARGINGVALUES);
			}
			
			// execute the write task and return successful boolean
    	    return (this.task.execute((TaskListener) null));
		}
		return false;
	}

	/**
	 * method to save writing the restarted processes file
	 * from the ArrayList and return the successful boolean 
	 * of task being created 
	 * @return task being executed
	 */
	public synchronized boolean requestWriteRestartedProcesses() {
		cancelled = false;
		
		// check if not loading & refreshing processes
		if (!cleaning && !taskRunning) {
			Log.d("cpu", "write restart processes");
			// set status flags
			this.cleaning = true;
			
			// check if task created
			if (this.task == null) {
				this.task = new CpuTask(this, CpuTaskType.WRITERESTARTEDPROCESSES);
			} else {
				this.task.start(CpuTaskType.WRITERESTARTEDPROCESSES);
			}
			
			// execute the write task and return successful boolean
    	    return (this.task.execute((TaskListener) null));
		}
		return false;
	}
	
	/**
	 * clean the given process through the system monitor
	 * @return true if cleaned, false otherwise 
	 */
	public boolean cleanProcess(ParcelableProcessObject item) {
		boolean success = false;
		
		cancelled = false;
		
		// clean the process if the system monitor is available
		if (this.monitor != null) {
			Log.d("cpu", "service clean process");
			success =  this.monitor.clean(item);
		}
		return success;
	}

	/**
	 * lock the restarted processes ArrayList so it is
	 * neither cleared nor filled by added processes
	 */
	public void lockProcessList() {
		this.appendMode = true;
	}
	
	/**
	 * unlock the restarted processes ArrayList so 
	 * operations can be performed normally after 
	 * tasks have terminated
	 */
	public void unlockProcessList() {
		this.appendMode = false;
	}

	/**
	 * start the CPU cleaning and reset the charge tracker
	 */
	public void startCleaning() {
		cancelled = false;
		
		Log.d("cpu", "start cleaning");
		// Set before the wait so no new job can start while the running one finishes.
		this.cleaning = true;
		
		// wait for scanning to finish
		while (!cancelled && taskRunning) {
			DateFormatter.pause(250, 125); // wait for scan to finish
		}
		// The tracker is reset only after the wait ends, whether by completion or by cancel.
		resetChargeTracker(); // begin charge tracking
	}

	/**
	 * cleaning process has finished, either successfully
	 * or cancelled
	 * @param cancelled true if the cleaning was cancelled
	 */
	public void stopCleaning(final boolean cancelled) {
		Log.d("cpu", "stop cleaning");
		if (this.monitor != null) {
			// take over the monitor's processes if not cancelled
			if (!cancelled) {
				addProcesses(this.monitor.getProcesses());
			} else { // otherwise just write restarted processes
				// Must be cleared first, because requestWriteRestartedProcesses refuses to run
				// while cleaning is set.
				this.cleaning = false;
				requestWriteRestartedProcesses();
			}
		}
		if (this.monitor == null || !cancelled) {
			this.cleaning = false;
		}
	}

	/**
	 * set the selection states for restarted processes
	 * i.e dis/select all restarted processes
	 * @param isSelected true if selected, false otherwise
	 */
	public void setAllSelected(final boolean isSelected) {
		// iterate over the restarted processes ArrayList if exists
		for (Object item : this.processes) {
			// check not cancelled
			if (cancelled) {
				// Items visited before a cancel keep their new selection state.
				break;
			}
			
			ParcelableObject process = (ParcelableObject) item;
			// select/ deselect item if not same
			if (process != null && process.isSelected() != isSelected) {
				process.setSelected(isSelected);
			}
		}
	}
	
	private static void scheduleAlarm(Context context, long startTime) {
		// interval to repeat the alarm
		final long serviceInterval = 10 * 1000 * 60;
		
		// create intent for the trigger
		Intent intent = new Intent(context, CPUUsageService.class);
		// Request code 0 and flags 0 make every call yield the same PendingIntent, so a new alarm
		// replaces the earlier one instead of adding another.
		PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);
		
		// start the alarm
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device. Inexact repeating lets the system shift the ten-minute
		// interval to batch alarms.
		am.setInexactRepeating(AlarmManager.RTC, startTime, serviceInterval, sender);
	}

	/**
	 * reset the segment charge tracker state so fresh check
	 * can be performed on charge time
	 */
	public void resetChargeTracker() {
		// create the charge tracker object
		if (this.usageTracker == null) {
			// usageTracker is static, so all instances share it and it outlives one service
			// instance within the process.
			this.usageTracker = new ChargeTracker();
		}
		this.usageTracker.reset(); // reset just in case
	}
	
	// utility method to check if charging or not
	private boolean isCharging() {
		// Reports not charging until resetChargeTracker has created the tracker.
		return (this.usageTracker != null ? this.usageTracker.isCharging() : false);
	}

	
	/**
	 * get the elapsed charge minutes, capped at 60 minutes;
	 * tracking stops once that period has passed
	 * @return elapsed charge minutes
	 */
	private long getChargeMinutes() {
		// check if charging
		if (this.usageTracker != null && this.usageTracker.isCharging()) {
			// calculate current charge time
			long chargeMinutes = (this.usageTracker.getChargeTime() / 60000);
			
			// return if less than 1 hour - stop tracking charging otherwise
			if (chargeMinutes < 60) {
				// For example, a charge time of 150000 gives 150000 / 60000 = 2 minutes.
				return chargeMinutes;
			}
			// Tracking stops after an hour, so 60 stands both for not charging and for an hour or
			// more.
			this.usageTracker.stop();
		}

		return 60;
	}

	/**
	 * clear the restarted processes list unless locked and
	 * add the new items
	 * @param processList new ArrayList of item restarted processes 
	 */
	private void addProcesses(final ArrayList processList) {
		// clear if not in 'append' mode
		if (!this.appendMode) {
			// In append mode the list is neither cleared here nor filled below, because the loop
			// breaks on its first item.
			this.processes.clear();
		}
		
		// check item not null use/ append to processes list if exists 
		if (processList != null) {
			Log.d("cpu", "service add processes");
			
			// iterate over items in process restart list
			for (Object item : processList) {
				// check not cancelled & not in 'append' mode
				if (cancelled || appendMode) {
					break;
				}
				
				// add if exists
				ParcelableObject process = (ParcelableObject) item;
				if (process != null) {
					// Null entries are dropped. A cancel partway through leaves only the items
					// added so far.
					this.processes.add(process);
				}
			}
		}
	}
}
