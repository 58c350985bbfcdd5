/*
 * Tree node of per-feature results that MessageCodec encodes and decodes. A parent carries the
 * storage and restore levels, and its children carry channel, issue count and restore count.
 */
package com.telrodor.simplitecapp.coupling;

import java.util.ArrayList;
import java.util.List;

public class SubResult {
    private FeatureId channel;

    private int issueCount = 0;
    private long restoreCount = 0;
    private int restoreLevel = 1;
    private int storageLevel = 0;

    private List<SubResult> children = null;

    public SubResult() {
    }

    public FeatureId getChannel() {
        return channel;
    }

    public int getChannelId() {
        // -1 marks a missing channel, which MessageCodec reads as "leave chid out".
        return (channel != null) ? channel.getValue() : -1;
    }

    public void setChannel(FeatureId id) {
        channel = id;
    }

    public int getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(int c) {
        issueCount = c;
    }

    public long getRestoreCount() {
        return restoreCount;
    }

    public void setRestoreCount(long r) {
        restoreCount = r;
    }

    public int getRestoreLevel() {
        return restoreLevel;
    }

    public void setRestoreLevel(int r) {
        restoreLevel = r;
    }

    public int getStorageLevel() {
        return storageLevel;
    }

    public void setStorageLevel(int s) {
        storageLevel = s;
    }

    /**
     * Returns the live list, or null until the first addChild call, so callers must check for
     * null.
     */
    public List<SubResult> getChildren() {
        return children;
    }

    public void addChild(SubResult c) {
        if(children == null) {
            children = new ArrayList<>();
        }
        children.add(c);
    }

}
