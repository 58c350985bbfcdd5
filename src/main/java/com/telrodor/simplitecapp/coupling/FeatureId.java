/*
 * Numeric feature codes grouped by hundreds. Each x00 value names a group, and the values after it
 * name its members. MessageCodec sends these codes as "chid" values.
 */
package com.telrodor.simplitecapp.coupling;

public enum FeatureId {

    // 100ies are PRIVACYCLEANER features
    PRIVACYCLEANER(100),
    CALLS(101),
    BROWSERS(102),
    GPS(103),


    // 200ies are STORAGECLEANER features
    STORAGECLEANER(200),
    CACHE(201),
    DOWNLOADS(202),
    WHATSAPP(203),
    LARGEFILES(204),
    UNINSTALLER(205),
    WASTE(206),
    STORAGELEVEL(299),


    // 300ies are SYSTEMBOOSTER features
    SYSTEMBOOSTER(300),
    PROCESSES(301),


    // 400ies are MOBILESYNC features
    MOBILESYNC(400),
    PICTURES(401),
    MUSIC(402),
    VIDEOS(403),
    SHRINKER(404);

    private final int value;

    private FeatureId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant in turn; a code with no match, such as 150, yields null.
     */
    public static FeatureId fromValue(final int code) {
        for (FeatureId v : values()) {
            if (v.getValue() == code) {
                return v;
            }
        }
        return null;
    }
}
