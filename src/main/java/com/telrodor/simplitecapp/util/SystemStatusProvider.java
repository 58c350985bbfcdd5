/*
 * Runs device status checks as background tasks and reports each outcome to an EventDispatcher as
 * "IsRooted" or "IsCleanMasterInstalled". Each request kind has one lazily created StatusTask that
 * is reused, and a new run starts only once the previous one has finished. Results are kept in
 * shared fields, so the combined GETSYSTEMDATA run and the single checks overwrite the same
 * values.
 */
package com.telrodor.simplitecapp.util;

import android.content.Context;

import com.telrodor.simplitecapp.GUI.TelrodorApp;

import telrodor.com.app.AppUtils;
import telrodor.com.app.BackgroundTask;
import telrodor.com.app.DeviceUtils;
import telrodor.com.dispatch.EventDispatcher;

public class SystemStatusProvider {

    private enum StatusRequest {
        GETSYSTEMDATA,
        CHECKISROOTED,
        CHECKISCLEANMASTERINSTALLED
    }

    private StatusTask systemDataTask = null;
    private StatusTask rootTask = null;
    private StatusTask cleanMasterTask = null;

    private boolean isRooted = false;
    private boolean isCleanMasterInstalled = false;

    public void cancelTasks() {
        // Only tasks already created are stopped; the objects stay in their fields for reuse.
        if(systemDataTask != null) systemDataTask.stop();
        if(rootTask != null) rootTask.stop();
        if(cleanMasterTask != null) cleanMasterTask.stop();
    }

    public void requestSystemData(EventDispatcher listener) {
        if(systemDataTask == null) systemDataTask = new StatusTask(StatusRequest.GETSYSTEMDATA);
        // A null listener or an unfinished earlier run makes the request a no-op, although the
        // task object is still created.
        if(listener != null && (systemDataTask != null && systemDataTask.isFinished())) {
            systemDataTask.startWith(listener);
        }
    }

    public void requestRootCheck(EventDispatcher listener) {
        if(rootTask == null) rootTask = new StatusTask(StatusRequest.CHECKISROOTED);
        if(listener != null && (rootTask != null && rootTask.isFinished())) {
            rootTask.startWith(listener);
        }
    }

    public void requestCleanMasterCheck(EventDispatcher listener) {
        if(cleanMasterTask == null) cleanMasterTask = new StatusTask(StatusRequest.CHECKISCLEANMASTERINSTALLED);
        if(listener != null && (cleanMasterTask != null && cleanMasterTask.isFinished())) {
            cleanMasterTask.startWith(listener);
        }
    }
    /*
     **************************************************************
     * PRIVATE METHODS
     **************************************************************
     */

    private class StatusTask extends BackgroundTask {

        public StatusTask(StatusRequest request) {
            // The ordinal is passed as the task group so onTaskDone can map it back with
            // values()[getGroup()]; both directions use the same enum, so the mapping stays
            // consistent.
            super(request.ordinal());
        }

        @Override
        public void onTaskDone() {
            // A task stopped through cancelTasks skips both the check and the report.
            if(!isStopped()) {
                StatusRequest request = StatusRequest.values()[getGroup()];
                switch(request) {
                    case GETSYSTEMDATA:
                        readRootStatus();
                        report("IsRooted", isRooted);
                        readCleanMasterStatus();
                        report("IsCleanMasterInstalled", isCleanMasterInstalled);
                        break;
                    case CHECKISROOTED:
                        readRootStatus();
                        report("IsRooted", isRooted);
                        break;
                    case CHECKISCLEANMASTERINSTALLED:
                        readCleanMasterStatus();
                        report("IsCleanMasterInstalled", isCleanMasterInstalled);
                        break;
                }
            }
        }
    }

    private void readRootStatus() {
        isRooted = DeviceUtils.isRooted();
    }

    private void readCleanMasterStatus() {
        Context context = TelrodorApp.getAppContext();
        // Checks one fixed package id through the application context.
        isCleanMasterInstalled = AppUtils.isPackageInstalled("com.cleanmaster.mguard", context);
    }
}
