/*
 * Callback that FaIntentRegistration invokes with each rebuilt intent, plus two implementations
 * that turn a received intent into an activity launch. Each implementation is built either from a
 * Context or Activity or from a Fragment, and deliver picks its path by whether the fragment field
 * is null. ActivitySpawner starts the target plainly. ActivityForResultSpawner passes its stored
 * request code so the result comes back to the caller.
 */
package com.ixsatra.app.intents;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.FAApplication;

public interface FAReceiver<T extends FAINTENT> {
    void deliver(T intent);

    /**
     * Starts the target without a result; only one of context or fragment is set, depending on
     * which constructor was used.
     */
    public static class ActivitySpawner<T extends FAINTENT> implements FAReceiver<T> {
        private Context context;
        private Class<?> targetClass;
        private Fragment fragment;

        public ActivitySpawner(Context context, Class<?> targetClass) {
            this.context = context;
            this.targetClass = targetClass;
        }

        public ActivitySpawner(Fragment fragment, Class<?> targetClass) {
            this.fragment = fragment;
            this.targetClass = targetClass;
        }

        @Override
        public void deliver(T intent) {
            if (this.fragment == null) {


                intent.launch(this.context, targetClass);
            } else {
                Context context;
                // A fragment without an activity falls back to the application context, used here
                // only to resolve the target class.
                if ( fragment.getActivity() != null) {
                    context = fragment.getActivity().getApplicationContext();
                } else {
                    context = FAApplication.getAppContext();
                }

                intent.setClass(context, targetClass);

                this.fragment.startActivity(intent);
            }
        }
    }

    /**
     * Same two-way choice as ActivitySpawner, but the stored requestCode routes the result back to
     * the activity or fragment that started it.
     */
    public static class ActivityForResultSpawner<T extends FAINTENT> implements FAReceiver<T> {
        private Activity activity;
        private Class<?> targetClass;
        private int requestCode;
        private Fragment fragment;

        public ActivityForResultSpawner(Activity activity, Class<?> targetClass, int requestCode) {
            this.activity = activity;
            this.targetClass = targetClass;
            this.requestCode = requestCode;
        }

        public ActivityForResultSpawner(Fragment fragment, Class<?> targetClass, int requestCode) {
            this.fragment = fragment;
            this.targetClass = targetClass;
            this.requestCode = requestCode;
        }

        @Override
        public void deliver(T intent) {
            if (this.fragment == null) {
                intent.setClass(this.activity.getApplicationContext(), this.targetClass);
                this.activity.startActivityForResult(intent, this.requestCode);
            } else {
                intent.setClass(this.fragment.getActivity().getApplicationContext(), this.targetClass);
                this.fragment.startActivityForResult(intent, this.requestCode);
            }

        }
    }
}
