/*
 * Starts and stops a terminations detector in step with the plugin lifecycle, activity-lifecycle
 * events and SDK-core events. The plugin callbacks map onto detectorHandler calls, and start also
 * queues the subscription to both event buses through b.j().execute. An activity STARTED event
 * queues recordSessionStart and forces a start attempt. A "features" event either retries the
 * start or stops the detector and queues dispatchContext. Every start attempt goes through
 * startDetectorIfPossible, which needs the flag from b.f() and, below Lollipop, the GET_TASKS
 * permission.
 */
package com.instabug.terminations

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.CurrentActivityLifeCycleEventBus
import com.instabug.library.core.eventbus.coreeventbus.SDKCoreEvent
import com.instabug.library.core.eventbus.coreeventbus.SDKCoreEventSubscriber
import com.instabug.library.core.plugin.Plugin
import com.instabug.library.tracking.ActivityLifeCycleEvent
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.terminations.di.b
import io.reactivex.rxjava3.disposables.Disposable

internal class TerminationsPlugin : Plugin() {

    /**
     * Lazy, so b.h() is first called only when a callback or event handler needs the handler.
     */
    private val detectorHandler by lazy { b.h() }
    private var lifecycleDisposable: Disposable? = null
    private var sdkEventsDisposable: Disposable? = null

    override fun start(context: Context?) {
        startDetectorIfPossible(context)

        // The subscription runs later through b.j().execute, so events delivered before it runs
        // never reach this plugin.
        b.j().execute {
            subscribeToEvents()
        }
    }

    override fun stop() {
        // Unsubscribing before detectorHandler.e() keeps a later "features" event from calling
        // startDetectorIfPossible on this plugin.
        unsubscribeFromEvents()
        detectorHandler.e()
    }

    override fun wake() {
        // No context is passed, so below Lollipop the permission check falls back to Instabug.i().
        startDetectorIfPossible()
    }

    override fun sleep() {
        detectorHandler.d()
    }

    override fun getLastActivityTime(): Long {
        return -1
    }

    override fun isFeatureEnabled(): Boolean {
        return b.f().b()
    }

    /**
     * Synchronized so that calls from the plugin callbacks and the event handlers cannot overlap
     * between the check and detectorHandler.g.
     */
    @Synchronized
    private fun startDetectorIfPossible(context: Context? = null, isFirstStart: Boolean = false) {

        // isFirstStart overrides the InstabugCore.B() test: with B() returning 0, wake and
        // "features" skip the start, but an activity STARTED event still proceeds.
        val shouldStart = InstabugCore.B() > 0 || isFirstStart

        // The conditions short-circuit, so the permission check and its error logging run only
        // once the feature is enabled.
        if (shouldStart && isFeatureEnabled() && isTasksPermissionGranted(context)) {
            detectorHandler.g(context)
        }
    }

    private fun isTasksPermissionGranted(context: Context?): Boolean {
        // GET_TASKS is only checked below Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true
        }
        val ctx: Context? = context ?: Instabug.i()
        if (ctx == null) {
            com.instabug.commons.logging.a.e("Couldn't complete tasks permission check, no context. Skipping terminations detector startup")
            return false
        }
        val ok = getTasksPermissionStatus(ctx) == PackageManager.PERMISSION_GRANTED
        if (!ok) {
            com.instabug.commons.logging.a.e("Permission ${Manifest.permission.GET_TASKS} missing from manifest, aborting...")
        }
        return ok
    }

    private fun getTasksPermissionStatus(context: Context): Int {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.GET_TASKS)
    }

    private fun subscribeToEvents() {

        lifecycleDisposable = CurrentActivityLifeCycleEventBus.d().c {
            onActivityEvent(it)
        }

        sdkEventsDisposable = SDKCoreEventSubscriber.a {
            onSdkEvent(it)
        }
    }

    private val onActivityEvent: (ActivityLifeCycleEvent) -> Unit = {
        if (it == ActivityLifeCycleEvent.STARTED) {
            // The timestamp write is queued, while the start attempt below runs at once on the
            // event's thread.
            b.j().execute {
                recordSessionStart(b)
            }

            startDetectorIfPossible(isFirstStart = true)
        }
    }

    private fun recordSessionStart(terminations: b) {
        a.b(terminations.r(), System.currentTimeMillis())
    }

    private val onSdkEvent: (SDKCoreEvent) -> Unit = {
        when (it.a()) {
            "features" -> {
                InstabugSDKLogger.a("IBG-CR", "Terminations received config change")

                // On a config change the detector is retried when the feature is enabled;
                // otherwise it is stopped at once and dispatchContext is queued after that.
                if (isFeatureEnabled()) {
                    startDetectorIfPossible()
                }
                else {
                    InstabugSDKLogger.a("IBG-CR", "Terminations is disabled, clearing..")
                    detectorHandler.e()
                    b.j().execute {
                        dispatchContext(b)
                    }
                }
            }

            "featuresFetched" -> {
                InstabugSDKLogger.a("IBG-CR", "Terminations received config")
                b.f().c(it.value)
            }

            "network" -> {
                if (it.value == "activated") {
                    InstabugSDKLogger.a("IBG-CR", "Terminations received network activated")

                    if (isFeatureEnabled()) {
                        b.n().d()
                    }
                }
            }
        }
    }

    private fun dispatchContext(terminations: b) {
        terminations.g()?.let { terminations.c().g(it) }
    }

    private fun unsubscribeFromEvents() {
        // Only lifecycleDisposable is tested, because subscribeToEvents assigns it together with
        // sdkEventsDisposable.
        if (lifecycleDisposable == null) {
            return
        }

        lifecycleDisposable?.dispose()
        lifecycleDisposable = null

        sdkEventsDisposable?.dispose()
        sdkEventsDisposable = null
    }
}
