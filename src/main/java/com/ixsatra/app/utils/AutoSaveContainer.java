/*
 * Saves and restores the declared fields of the runtime subclass into an Android Bundle by
 * reflection, each under the key "canonical class name.field name". Both methods walk
 * getDeclaredFields of getClass(), so fields declared in intermediate superclasses are not
 * handled, and save and restore must run on the same class for the keys to match.
 */
package com.ixsatra.app.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;

public class AutoSaveContainer
{
    public void saveState(Bundle outState)
    {
        final Class<?> clazz = getClass();
        final String prefix = clazz.getCanonicalName();
        Object value;

        for (Field field : clazz.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                value = field.get(this);
                // Null fields are not written; on restore a missing key gives null for Parcelable
                // and Serializable fields and false for Boolean fields.
                if (value == null) {
                    continue;
                }

                String key = prefix + "." + field.getName();

                // Parcelable is tested first, so a value that is also Serializable is stored as a
                // Parcelable; primitive fields arrive boxed and go through the Serializable
                // branch.
                if (value instanceof Parcelable) {
                    outState.putParcelable(key, (Parcelable) value);
                } else if (value instanceof Serializable) {
                    outState.putSerializable(key, (Serializable) value);

                } else if (value instanceof Boolean) {
                    outState.putBoolean(key, (Boolean) value);

                }
            } catch (Exception e) {
                // Each field fails on its own: the exception is reported and the loop continues
                // with the next field.
                CrashReporting.recordException(e);
            }
        }
    }

    public void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null) {
            return;
        }

        final Class<?> clazz = getClass();
        final String prefix = clazz.getCanonicalName();

        for (Field field : clazz.getDeclaredFields()) {
            String key = prefix + "." + field.getName();
            try {
                field.setAccessible(true);

                // Restore chooses a branch by the declared field type, not by the stored value, in
                // the same order as saveState.
                if (Parcelable.class.isAssignableFrom(field.getType())) {
                    field.set(this, field.getType().cast(savedInstanceState.getParcelable(key)));
                } else if (Serializable.class.isAssignableFrom(field.getType())) {
                    field.set(this, savedInstanceState.getSerializable(key));
                } else if (Boolean.class.isAssignableFrom(field.getType())) {
                    field.set(this, savedInstanceState.getBoolean(key));
                } else if (field.getType().isPrimitive() && savedInstanceState.containsKey(key)) {
                    field.set(this, savedInstanceState.getSerializable(key));
                }
            } catch (Exception e) {
                CrashReporting.recordException(e);
            }
        }
    }
}
