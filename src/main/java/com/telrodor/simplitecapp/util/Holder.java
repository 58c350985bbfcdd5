package com.telrodor.simplitecapp.util;

/**
 * Generic object holder class/struct.
 */
public class Holder {
    /**
     * Mutable single slot: the Holder reference can stay final while its value is replaced.
     */
    public Object value = null;
}
