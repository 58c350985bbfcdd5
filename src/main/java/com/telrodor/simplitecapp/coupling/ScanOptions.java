/*
 * Holds display and scan settings for one item. Priority and title are fixed at construction,
 * while hidden and enabled can change later. The no-argument form gives priority 0, an empty
 * title, not hidden and enabled.
 */
package com.telrodor.simplitecapp.coupling;

public class ScanOptions {
    private int priority = 0;
    private String title = "";
    private boolean hidden = false;
    private boolean enabled = true;

    public ScanOptions() {

    }

    public ScanOptions(int priority, String title, boolean hidden, boolean enabled) {
        this.priority = priority;
        this.title = title;
        this.hidden = hidden;
        this.enabled = enabled;
    }

    public int getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
