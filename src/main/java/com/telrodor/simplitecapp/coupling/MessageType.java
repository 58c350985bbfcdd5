package com.telrodor.simplitecapp.coupling;

/**
 * Codes from 1000 are multicast, 600 to 608 unicast. The NONE entries mean no type and are never
 * encoded.
 */
public enum MessageType {
    // codes in the 1000ies are special codes for multicast messages
    NONEFORMULTI(1000),
    REQUESTIDENTIFICATION(1001),
    DELIVERIDENTIFICATION(1002),
    // codes below 1000 are special codes for unicast messages
    NONEFORUNI(600),
    REQUESTCOUPLING(601),
    REJECTCOUPLINGREQUEST(602),
    PERMITCOUPLINGREQUEST(603),
    REQUESTCHECK(604),
    DELIVERSCANRESULTS(605),
    REQUESTSOLVE(606),
    DELIVERSOLVERESULTS(607),
    BUSY(608);

    private final int value;

    private MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a code with no entry.
     */
    public static MessageType fromValue(final int code) {
        for (MessageType v : values()) {
            if (v.getValue() == code) {
                return v;
            }
        }
        return null;
    }
}
