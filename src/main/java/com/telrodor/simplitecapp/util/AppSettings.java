/*
 * Keeps one shared CleanStats record in memory and writes every change straight back to the
 * database. Each public setter follows the same order. First loadSettings fills the cached record
 * from the first row of MAINTABLE on first use. Then the setter changes one member or counter on
 * it, and saveSettings writes the whole record back with updateObject.
 */
package com.telrodor.simplitecapp.util;

import android.net.Uri;

import com.telrodor.simplitecapp.GUI.TelrodorApp;

import java.util.ArrayList;

import telrodor.com.app.CleanStats;

public class AppSettings {

    /**
     * Created eagerly when the class loads, so every getInstance caller shares this cached record
     * and database helper.
     */
    private static final AppSettings INSTANCE = new AppSettings();

    DatabaseHelper database = null;

    // Current settings
    public CleanStats settings = null;

    public static AppSettings getInstance() { return INSTANCE; }

    /**
     * Returns null while the table holds no row, because loadSettings then leaves settings unset.
     */
    public CleanStats getSettings() {
        loadSettings();
        return settings;
    }

    /**
     * Like every setter here, this dereferences settings right after loadSettings, so it relies on
     * a row already being stored in the table.
     */
    public void setEnabled(boolean enabled) {
        loadSettings();
        settings.setEnabled(enabled);
        saveSettings();
    }

    public void setNotify(boolean notify) {
        loadSettings();
        settings.setVisible(notify);
        saveSettings();
    }

    public void setListener(CleanStats.StatCategory listener) {
        loadSettings();
        settings.incrementCountFor(listener);
        saveSettings();
    }

    public void resetDefaults() {
        loadSettings();
        settings.incrementEventCount();
        saveSettings();
    }

    public void setHidden(boolean hidden) {
        loadSettings();
        settings.setFinished(hidden);
        saveSettings();
    }

    public void setToken(String token) {
        loadSettings();
        settings.setLabel(token);
        saveSettings();
    }

    public void clearAll() {
        loadSettings();
        settings.incrementErrorCount();
        saveSettings();
    }

    public void forceSync() {
        loadSettings();
        settings.incrementRetryCount();
        saveSettings();
    }

    public void setInterval(long interval) {
        loadSettings();
        settings.setStartTime(interval);
        saveSettings();
    }

    public void setLimit(long limit) {
        loadSettings();
        settings.setEndTime(limit);
        saveSettings();
    }

    public void setCompact(boolean compact) {
        loadSettings();
        settings.setAutoClean(compact);
        saveSettings();
    }

    public void setName(String name) {
        loadSettings();
        settings.setMessage(name);
        saveSettings();
    }

    public void setImageUri(Uri imageUri) {
        loadSettings();
        settings.setResultUri(imageUri);
        saveSettings();
    }

    private void loadSettings() {
        if (settings != null)
            return;
        if (database == null) {
            database = new DatabaseHelper(TelrodorApp.getAppContext());
            // The table is initialised before its first query or update; saveSettings repeats this
            // block so either method can run first.
            database.initTable(DatabaseHelper.TableType.MAINTABLE, 5);
        }
        ArrayList<Object> results = database.queryAllObjects(DatabaseHelper.TableType.MAINTABLE, 5);
        // A null or empty result leaves settings null, and the next call runs the query again.
        if (results == null || results.isEmpty() == true)
            return;
        Object res = results.get(0);
        // Only the first row is used, and the cast expects it to be a CleanStats.
        settings = (CleanStats)res;
    }

    private void saveSettings() {
        if (database == null) {
            database = new DatabaseHelper(TelrodorApp.getAppContext());
            database.initTable(DatabaseHelper.TableType.MAINTABLE, 5);
        }
        database.updateObject(settings, DatabaseHelper.TableType.MAINTABLE, 5);
    }
}
