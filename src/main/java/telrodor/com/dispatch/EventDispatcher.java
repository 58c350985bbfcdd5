package telrodor.com.dispatch;

import android.os.Handler;
import android.os.Looper;

/**
 * Subclasses override onMessage; posts from the main thread run it at once, others run it on the
 * Handler's thread.
 */
public class EventDispatcher {

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so that thread needs one.
     */
    private Handler handler = new Handler();
    /**
     * Checked only on the Handler path; main-thread posts reach onMessage even when closed.
     */
    private boolean closed = false;


    public EventDispatcher() {
    }

    /**
     * Post a message with just an optional name
     *
     * @param name
     */
    public void post(String name) {
        EventMessage message = new EventMessage(name);
        dispatch(message);
    }

    /**
     * Post a message with an optional name and an optional payload
     *
     * @param name
     * @param payload
     */
    public void postWithPayload(String name, Object payload) {
        EventMessage message = new EventMessage(name, payload);
        dispatch(message);
    }

    /**
     * Dispatch an event message to the appropriate message receiver with a deferred task
     * object.
     *
     * @param message An EventMessage that will be packaged into a DeferredTask and
     *                posted with a Handler.
     */
    private void dispatch(EventMessage message) {
        // Quick check: are we already on the main thread?
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // If yes, do the work right here!
            this.onMessage(message.getName(), message.getPayload());

        } else if (!this.closed) {
            // nope... we'll have to go with the Handler posting mechanism
            DeferredTask task = new DeferredTask(message);
            // Off the main thread with the dispatcher closed, the message is dropped silently.
            this.handler.post(task);
        }
    }

    /** Handle events for what needs to be run on this, the main thread. */
    public void onMessage(String name, Object payload) {
    }

    /**
     * Derive from the DispatchTask object since the "run" method will
     * call the appropriate message receiver.  The dispatch method posts it
     * with the dispatcher's handler.
     */
    public class DeferredTask extends DispatchTask {

        /**
         * Non-static so run can reach the enclosing dispatcher's onMessage.
         */
        public DeferredTask(EventMessage message) {
            super(message);
        }

        /** This method runs on the Handler's (our) thread */
        @Override
        public void run() {
            // this gets run on the thread of the Handler object that posted this
            // message.  So, go back to whomever instantiated the dispatcher and let them
            // know what happened.
            onMessage(this.getName(), this.getPayload());
        }
    }
}
