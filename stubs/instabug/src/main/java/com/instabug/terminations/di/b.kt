package com.instabug.terminations.di

import android.content.Context
import com.instabug.library.Instabug
import com.instabug.terminations.TerminationsCache
import com.instabug.terminations.TerminationsConfig
import com.instabug.terminations.TerminationsDetector
import com.instabug.terminations.TerminationsStore
import com.instabug.terminations.TerminationsSync
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Stand-in for the bug-reporting SDK's core: the terminations parts (its name was lost): detector
 * h(), executor j(), config f(), sync n(), store r(), context g(), cache c().
 */
object b {
    private val store = TerminationsStore()
    private val cache = TerminationsCache()
    private val config = TerminationsConfig()
    private val detector by lazy { TerminationsDetector(store, cache) }
    private val sync by lazy { TerminationsSync(cache) }
    private val executor: Executor by lazy { Executors.newSingleThreadExecutor() }

    fun h(): TerminationsDetector = detector
    fun j(): Executor = executor
    fun f(): TerminationsConfig = config
    fun n(): TerminationsSync = sync
    fun r(): TerminationsStore = store
    fun g(): Context? = Instabug.i()
    fun c(): TerminationsCache = cache
}
