package telrodor.com.dispatch;

public class EventMessage {

    private String name = "";
    /**
     * Payload defaults to an empty string, not null, so name-only messages carry "".
     */
    private Object payload = "";


    public EventMessage() {
    }

    public EventMessage(String name) {
        this.name = name;
    }

    public EventMessage(String name, Object payload) {
        this.name = name;
        this.payload = payload;
    }

    /** Retrieve the name embedded into this message */
    public String getName() {
        return this.name;
    }

    /** Retrieve the payload embedded into this message */
    public Object getPayload() {
        return this.payload;
    }
}
