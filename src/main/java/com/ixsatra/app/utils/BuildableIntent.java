/*
 * Intent subclass whose extra-setting overrides return the self type T, so chained calls keep the
 * concrete subclass type, e.g. new SomeIntent().putExtra("a", 1).putExtra("b", "x") is still typed
 * SomeIntent. Every override stores the value through super.putExtra and returns this cast to T.
 * The cast is unchecked and erased, so T must be the subclass itself; otherwise a
 * ClassCastException surfaces at the caller's assignment, not here.
 */
package com.ixsatra.app.utils;

import android.os.Bundle;
import android.os.Parcelable;

import com.ixsatra.app.intents.FAINTENT;

import java.io.Serializable;
import java.util.ArrayList;

public class BuildableIntent<T extends BuildableIntent<?>> extends FAINTENT {

    // allow chaining
    @Override
    public T putCharSequenceArrayListExtra(String name, ArrayList<CharSequence> value) {
        // Passes the list to the matching super putExtra overload rather than to the list-specific
        // super method, and drops the Intent that super returns so it can return T.
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, byte value) {
        // The primitive overloads differ only in parameter type; each one keeps the chain typed as
        // T.
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, char value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, double value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, float value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, int value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, long value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    /**
     * Bundle, Parcelable and Serializable values go to the same-typed super overloads.
     */
    @Override
    public T putExtra(String name, Bundle value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, Parcelable value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, Serializable value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, CharSequence value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, String value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, short value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, boolean value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    /**
     * Array overloads follow the same pattern: store through super, return this as T.
     */
    @Override
    public T putExtra(String name, byte[] value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, char[] value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, double[] value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, float[] value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, int[] value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, long[] value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, Parcelable[] value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, CharSequence[] value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, String[] value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, short[] value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putExtra(String name, boolean[] value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    /**
     * Like the other list methods, this one stores through super.putExtra, not
     * super.putIntegerArrayListExtra.
     */
    @Override
    public T putIntegerArrayListExtra(String name, ArrayList<Integer> value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putParcelableArrayListExtra(String name, ArrayList<? extends Parcelable> value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }

    @Override
    public T putStringArrayListExtra(String name, ArrayList<String> value) {
        super.putExtra(name, value);
        return (T) BuildableIntent.this;
    }
}
