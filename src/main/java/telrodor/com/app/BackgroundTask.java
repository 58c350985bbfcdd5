/*
 * Runs an overridable onTaskDone on a minimum-priority InterruptibleThread and lets the caller
 * poll, wait for or end it, with report forwarding notices to the listener given to startWith. The
 * volatile stopped and finished flags are shared between the caller and the worker thread.
 * terminate sets stopped before waiting, so task code that checks isStopped can exit on its own.
 */
package telrodor.com.app;

import telrodor.com.dispatch.EventDispatcher;

public class BackgroundTask {
    private EventDispatcher listener = null;
    private InterruptibleThread worker = null;
    private Runnable task = null;
    private boolean starting = false;
    private volatile boolean stopped = true;
    private volatile boolean finished = true;
    private int group = -1;

    public BackgroundTask(int group) {
	this.group = group;
	// finished is set only after onTaskDone returns; if onTaskDone throws, finished stays false.
	task = new Runnable() {
		public void run() {
		    onTaskDone();
		    finished = true;
		}
	    };
    }
    
    /**
     * The listener is stored before the thread starts, so early report calls reach it.
     */
    public boolean startWith(EventDispatcher listener) {
	this.listener = listener;
	return startThread();
    }
    
    public void stop() {
	terminate();
    }
    
    public boolean waitFor(long timeoutMS, long checkIntervalMillis) {
	long time = 0;
	while (worker != null && worker.isAlive() && !worker.isInterrupted()
	       && !stopped && timeoutMS > time) {
	    try {
		Thread.sleep(checkIntervalMillis);
		time += checkIntervalMillis;
	    } catch (InterruptedException ie) {
		ie.printStackTrace();
		stopped = true;
		finished = true;
	    }
	}
	// True only when the loop ran out of time with the worker still alive and not stopped; for
	// example, timeout 1000 with interval 100 gives ten sleeps before true.
	return worker != null && worker.isAlive() && !worker.isInterrupted()
	    && !stopped && timeoutMS <= time;
    }
    
    public void terminate() {
	stopped = true;
	int time = 0;
	while (worker != null && worker.isAlive()) {
	    try {
		Thread.sleep(25);
		time += 25;
		// From 250 ms on, cancel is requested on every 25 ms poll until the worker dies or
		// consumeCancellation reports true, which leaves the loop through the catch.
		if (time >= 250) {
		    worker.cancel();
		    if(worker.consumeCancellation()) {
			throw new InterruptedException();
		    }
		}
	    } catch (InterruptedException ie) {
		ie.printStackTrace();
		break;
	    }
	}
	finished = true;
    }

    public boolean isStopped() {
	return stopped;
    }
    
    public boolean isFinished() {
	return finished;
    }

    protected int getGroup() {
	return group;
    }
    
    protected void setGroup(int group) {
	this.group = group;
    }

    /**
     * Override onTaskDone to define what will be run on the background thread.
     */
    public void onTaskDone() {
    }
    
    protected void report(String notice, Object bundle) {
	if (listener != null && listener != null) {
	    listener.postWithPayload(notice, bundle);
	}
    }

    private boolean startThread() {
	boolean startCommenced = false;
	if (!starting) {
	    starting = true;
	    if (worker != null) {
		terminate();
	    }
	    worker = new InterruptibleThread(task);
	    // The flags are reset before start, so a quick task's finished = true cannot be
	    // overwritten afterwards.
	    stopped = false;
	    finished = false;
	    worker.setPriority(Thread.MIN_PRIORITY);
	    worker.start(); // calls run
	    starting = false;
	    startCommenced = true;
	}
	return startCommenced;
    }
}
