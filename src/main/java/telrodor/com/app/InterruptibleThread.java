package telrodor.com.app;

/*
* Thread with a cancel flag; the flag is consumed together
* with the interruption state
*/
public class InterruptibleThread extends Thread {

    private volatile boolean cancelled = false;

    public InterruptibleThread(Runnable target) {

        super(target);
    }

    public void cancel() {

        this.cancelled = true;
        interrupt();
    }

    /**
     * True if cancel() ran since the last call or the interrupt flag is set. Only the cancel flag
     * is reset here; the interrupt status stays.
     */
    public boolean consumeCancellation() {

        boolean interrupted = this.cancelled;

        if(this.cancelled == true) {
            this.cancelled = false;
        }

        return isInterrupted() || interrupted;
    }
}
