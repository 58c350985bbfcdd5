/*
 * Keeps a static reference to the running Application so code without a context can reach it. It
 * also lazily creates Google Analytics trackers, one per TrackerId, caches them in a map and
 * returns the cached one on later calls.
 */
package com.telrodor.simplitecapp.GUI;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nero.tuneitup.R;

import java.util.HashMap;

public class TelrodorApp extends Application {
  /**
   * Null until onCreate runs, so the static getters return null before that.
   */
  private static Context appContext;
  
  public enum TrackerId {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER,
  }

  private HashMap<TrackerId, Tracker> trackers = new HashMap<>();

  /**
   * Synchronized so two threads cannot create separate trackers for the same id. The analytics
   * logger is set to level 0, and each new tracker reports exceptions and tracks activities
   * automatically.
   */
  public synchronized Tracker getTracker(TrackerId trackerId) {
    if (!trackers.containsKey(trackerId)) {

      GoogleAnalytics analytics = GoogleAnalytics.getInstance((Context) this);
      analytics.getLogger().setLogLevel(0);
      Tracker tracker;
      if (trackerId == TrackerId.APP_TRACKER) {
        // The app tracker is built from a property id string; the other two are built from XML
        // configurations.
        tracker = analytics.newTracker("UA-XXXXXXXX-X"); 
      }
      else if (trackerId == TrackerId.GLOBAL_TRACKER) {
        tracker = analytics.newTracker(R.xml.global_tracker);
      }
      else {
        tracker = analytics.newTracker(R.xml.ecommerce_tracker);
      }
      tracker.enableExceptionReporting(true);
      tracker.enableAutoActivityTracking(true);
      trackers.put(trackerId, tracker);

    }
    return trackers.get(trackerId);
  }
  
  @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Load the AsyncTask class on the main thread
        try{
            // Any failure to load the class is swallowed.
            Class.forName("android.os.AsyncTask");
        }catch(Throwable ignore) {
            // ignored
        }
    }
  
  public static Context getAppContext() {
      return appContext;
  }

  public static Application getApplicationInstance() {
    return ((Application) appContext);
  }

  /**
   * Casts the stored context to this class.
   */
  public static TelrodorApp getTelrodorApp() {
    return ((TelrodorApp) appContext);
  }
}
