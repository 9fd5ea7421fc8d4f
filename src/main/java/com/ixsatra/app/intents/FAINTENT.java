/*
 * Intent subclass used two ways: as a typed message on the process-local LocalBroadcastManager,
 * and as an explicit intent that launches an activity. Each subclass's constructor sets its action
 * to the prefix plus its canonical class name. FaIntentRegistration builds its filter from the
 * same string, so a registration hears only broadcasts of that exact class. On receipt it creates
 * a fresh instance of the class, copies the action and extras into it, and hands it to an
 * FAReceiver. A registration receives only between register and unregister, and both calls use the
 * same receiver object.
 */
package com.ixsatra.app.intents;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.utils.CrashReporting;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FAINTENT extends Intent {

    /**
     * Ties one FAINTENT subclass to an FAReceiver; the receiver and filter are built once, so
     * unregister removes exactly what register added.
     */
    public static class FaIntentRegistration<T extends FAINTENT> {
        private BroadcastReceiver receiver;
        private IntentFilter filter;

        public FaIntentRegistration(Class<T> intentClass, FAReceiver<T> receiver) {
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Builds a fresh T through its no-argument constructor, then fills it from
                        // the received intent; a subclass without an accessible no-argument
                        // constructor makes each broadcast end in CrashReporting instead of
                        // deliver.
                        T faIntent = intentClass.newInstance();
                        faIntent.copyFrom(intent);
                        receiver.deliver(faIntent);
                    } catch (SecurityException e) {
                        CrashReporting.recordException(e);
                    } catch (InstantiationException e) {
                        CrashReporting.recordException(e);
                    } catch (IllegalAccessException e) {
                        CrashReporting.recordException(e);
                    }
                    catch (IllegalStateException e)
                    {
                        // IllegalStateException is caught around deliver as well, so one thrown by
                        // the receiver is recorded and goes no further.
                        CrashReporting.recordException(e);
                    }
                }
            };
            // Same string the FAINTENT constructor sets as action: a subclass named
            // com.ixsatra.app.intents.Foo is heard only on FA_ACTION_com.ixsatra.app.intents.Foo,
            // and broadcasts of its own subclasses carry a different action and are not matched.
            this.filter = new IntentFilter(ACTION_PREFIX + intentClass.getCanonicalName());
        }

        public void register() {
            LocalBroadcastManager.getInstance(FAApplication.getAppContext()).registerReceiver(receiver, filter);
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(FAApplication.getAppContext()).unregisterReceiver(receiver);
        }
    }

    public static <T extends FAINTENT> void sendBroadcast(T intent) {
        LocalBroadcastManager.getInstance(FAApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * The same intent instance is broadcast on every click, carrying whatever extras it holds at
     * that moment.
     */
    public static <T extends FAINTENT> void bindClick(View view, final T intent) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.broadcast();
            }
        });
    }

    /**
     * A null context does nothing; setClass makes the intent explicit while keeping its FA_ACTION_
     * action and extras.
     */
    public static void launchActivity(Context context, Class<?> targetClass, FAINTENT intent) {
        if (context != null) {
            intent.setClass(context.getApplicationContext(), targetClass);
            context.startActivity(intent);
        }
    }

    public static void launchActivityForResult(Activity activity, Class<?> targetClass, FAINTENT intent, int requestCode) {
        if (activity != null) {
            intent.setClass(activity.getApplicationContext(), targetClass);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Skips silently while the fragment has no activity; the fragment itself must not be null.
     */
    public static void launchFragmentForResult(Fragment fragment, Class<?> targetClass, FAINTENT intent, int requestCode) {
        if (fragment.getActivity() != null) {
            intent.setClass(fragment.getActivity().getApplicationContext(), targetClass);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    // The action is derived from the concrete class, matching the filter of FaIntentRegistration.
    protected FAINTENT() {
        // Limits resolution of this intent to the com.ixsatra.app package.
        this.setAction(ACTION_PREFIX + this.getClass().getCanonicalName());
        this.setPackage("com.ixsatra.app");
    }

    public void broadcast() {
        this.sendBroadcast(this);
    }

    public void launch(Context context, Class<?> targetClass) {
        if (context != null)
            launchActivity(context, targetClass, this);
    }

    public void launchForResult(Activity activity, Class<?> targetClass, int requestCode) {
        if (activity != null)
            launchActivityForResult(activity, targetClass, this, requestCode);
    }

    /**
     * This method has no null check of its own and relies on the static helper's activity check.
     */
    public void launchFromFragment(Fragment fragment, Class<?> targetClass, int requestCode) {
        launchFragmentForResult(fragment, targetClass, this, requestCode);
    }

    /**
     * replaceExtras swaps out all current extras; a source without extras leaves this intent's
     * extras untouched.
     */
    public void copyExtrasFrom(Intent sourceIntent) {
        Bundle bundle = sourceIntent.getExtras();
        if (bundle != null) {
            this.replaceExtras(bundle);
        }
    }

    /**
     * Package-private so that only code in this package, such as FaIntentRegistration, refills an
     * intent; the package set by the constructor is kept.
     */
    void copyFrom(Intent sourceIntent) {
        this.setAction(sourceIntent.getAction());
        this.copyExtrasFrom(sourceIntent);
    }

    private static final String ACTION_PREFIX = "FA_ACTION_";
}
