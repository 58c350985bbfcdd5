/*
 * Frees memory by ending unlisted processes and posts a text summary under the event name
 * "BoostDone". Before API 24 the number of closed processes is the drop in running processes
 * measured around the kill call. From API 24 it comes from the usage service's foreground count,
 * falling back to its total process count. The summary text is built only when the kill call
 * returns true, and the service's finishWrite(false) runs last when a service was given.
 */
package com.telrodor.simplitecapp.util;

import android.content.Context;
import android.os.Build;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TelrodorApp;


import telrodor.com.app.SizeFormatter;
import telrodor.com.dispatch.EventDispatcher;
import telrodor.com.simplibooster.ProcessCleaner;
import telrodor.com.simplibooster.CPU.CPUUsageService;
import telrodor.com.simplibooster.CPU.MemoryUtil;

/**
 * Runs a memory boost and reports the result text as "BoostDone".
 */
public class CpuBoostTask implements Runnable {
    //region Members.
    private Context context = null;
    private CPUUsageService cpuUsageService = null;
    /**
     * The unit labels are read once, when the task is built, and are later passed to the
     * SizeFormatter.
     */
    private String unitLabelOne = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
    private String unitLabelTwo = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
    private String unitLabelThree = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);
    private EventDispatcher resultListener;
    //endregion

    //region Constructors.
    public CpuBoostTask(
            Context context,
            CPUUsageService usage,
            EventDispatcher resultListener) {

        this.context = context;
        this.cpuUsageService = usage;
        this.resultListener = resultListener;
    }
    //endregion

    //region Overrides.
    @Override
    public void run() {
        Context appContext = context.getApplicationContext();
        int closedProcesses = 0;
        boolean isPermittedToCleanAppMemory = false;

        if (Build.VERSION.SDK_INT < 24) {
            //Count the processes before and after cleaning.
            int processCountBefore = 0;

            if (cpuUsageService != null) {
                cpuUsageService.flushPending();

                // This count has to be taken before killUnlisted, or the drop in processes cannot
                // be measured.
                processCountBefore = ProcessCleaner.countRunningProcesses(appContext);

                isPermittedToCleanAppMemory = ProcessCleaner.killUnlisted(appContext);

                cpuUsageService.resetMonitor();
            }

            // This also runs without a service, where the before count stays 0 and the difference
            // is zero or negative, but the permission flag then stays false.
            int processCountAfter = ProcessCleaner.countRunningProcesses(appContext);
            // For example, 40 processes before and 33 after gives 7 closed.
            closedProcesses = processCountBefore - processCountAfter;
        } else {
            if (cpuUsageService != null) {
                cpuUsageService.flushPending();

                closedProcesses = cpuUsageService.countForegroundProcesses();

                if (closedProcesses <= 0) {
                    // If no foreground processes are counted, the total process count is reported
                    // instead.
                    closedProcesses = cpuUsageService.getProcessCount();
                }

                cpuUsageService.setAllForeground(true);

                cpuUsageService.resetMonitor();

                isPermittedToCleanAppMemory = ProcessCleaner.killUnlisted(appContext);
            }
        }

        //Read the available memory after the boost.
        long availableMemory = MemoryUtil.getAvailableMemory(TelrodorApp.getAppContext());

        String boostResult = "";

        //If cleaning was permitted then let's format result string.
        if (isPermittedToCleanAppMemory) {
            // A negative value, for example when more processes run after cleaning than before, is
            // shown as 0.
            if (closedProcesses <= 0) {
                //No drop was measured, so report none closed.
                closedProcesses = 0;
            }

            SizeFormatter formatter = new SizeFormatter(
                    unitLabelOne,
                    unitLabelTwo,
                    unitLabelThree);
            String memoryAvailable = formatter.formatWithBase(availableMemory, 1, 1024);

            // Exactly one closed process uses a format with only the memory text; every other
            // count, including 0, also inserts the count.
            if (closedProcesses == 1) {
                boostResult = String.format(
                        context.getResources().getString(R.string.overhead_result14),
                        memoryAvailable);
            } else {
                boostResult = String.format(
                        context.getResources().getString(R.string.overhead_result15),
                        Integer.toString(closedProcesses),
                        memoryAvailable);
            }
        }

        if (resultListener != null) {
            // When cleaning was not permitted, the payload is the empty string.
            resultListener.postWithPayload("BoostDone", boostResult);
        }

        if (cpuUsageService != null) {
            cpuUsageService.finishWrite(false);
        }
    }
    //endregion
}
