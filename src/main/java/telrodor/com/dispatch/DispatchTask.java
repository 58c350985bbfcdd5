package telrodor.com.dispatch;

/**
 * Base Runnable carrying one EventMessage; run does nothing until a subclass overrides it.
 */
public class DispatchTask implements Runnable {

    protected EventMessage message = null;

    /**
     * Create a new DispatchTask
     *
     * @param msg
     */
    public DispatchTask(EventMessage msg) {
        this.message = msg;
    }

    /**
     * Do nothing here.  This can be overridden by classes actually extending from this one.
     */
    @Override
    public void run() {
    }

    /**
     * Retrieve the name embedded into the message.
     *
     * @return The name embedded into this message.
     */
    public String getName() {
        // A null message reads as an empty name and a null payload.
        return (this.message != null ? this.message.getName() : "");
    }

    /**
     * Retrieve the payload embedded into the message.
     *
     * @return The payload embedded into this message.
     */
    public Object getPayload() {
        return (this.message != null ? this.message.getPayload() : null);
    }
}
