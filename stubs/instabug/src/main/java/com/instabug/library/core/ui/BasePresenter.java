package com.instabug.library.core.ui;

import java.lang.ref.WeakReference;

/** Stand-in for the bug-reporting SDK's core: a presenter holding its view weakly (viewReference, v). */
public class BasePresenter<V extends BaseContract.View> implements BaseContract.Presenter {
    protected final WeakReference<V> viewReference;
    protected final WeakReference<V> v;

    public BasePresenter(V view) {
        viewReference = new WeakReference<>(view);
        v = viewReference;
    }
}
