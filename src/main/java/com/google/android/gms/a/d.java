/*
 * Wraps any object so that it is returned typed as c_2, and gets it back. A wrapper that is a d
 * hands over its field directly. Any other wrapper has the single non-synthetic field of its
 * binder's class read by reflection.
 */
package com.google.android.gms.a;

import android.os.IBinder;

import java.lang.reflect.Field;

public final class d<T> extends c_2.a_2 {
    private final T a;

    private d(final T wrappedObject) {
        this.a = wrappedObject;
    }

    public static <T> c_2 a(final T object) {
        return new d<>(object);
    }

    public static <T> T a(final c_2 wrapper) {
        if (wrapper instanceof d) {
            return ((d<T>) wrapper).a;
        }
        // Remote binder: read the single non-synthetic field that holds the wrapped object
        final IBinder asBinder = wrapper.asBinder();
        final Field[] declaredFields = asBinder.getClass().getDeclaredFields();
        int i = 0;
        Field field = null;
        // i counts non-synthetic fields. A synthetic field reassigns candidate to the previous
        // field, so field ends as the last non-synthetic one. For example, the fields x and a
        // synthetic one give i = 1 and field = x.
        for (Field candidate : declaredFields) {
            if (!candidate.isSynthetic()) {
                ++i;
            } else {
                candidate = field;
            }
            field = candidate;
        }
        if (i != 1) {
            final int length = declaredFields.length;
            final StringBuilder sb = new StringBuilder(64);
            sb.append("Unexpected number of IObjectWrapper declared fields: ");
            sb.append(length);
            throw new IllegalArgumentException(sb.toString());
        }
        // A field already accessible is rejected before setAccessible is called.
        if (field.isAccessible()) {
            throw new IllegalArgumentException("IObjectWrapper declared field not private!");
        }
        field.setAccessible(true);
        try {
            return (T) field.get(asBinder);
        } catch (NullPointerException ex) {
            throw new IllegalArgumentException("Binder object is null.", ex);
        } catch (IllegalAccessException ex2) {
            throw new IllegalArgumentException("Could not access the field in remoteBinder.", ex2);
        }
    }
}
