package com.instabug.apm.di;

import com.instabug.apm.cache.handler.applaunch.AppLaunchCache;
import com.instabug.apm.cache.handler.applaunch.AppLaunchCacheHandler;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceCache;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceCacheHandler;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceStore;
import com.instabug.apm.cache.handler.executiontraces.MemoryExecutionTraceCache;
import com.instabug.apm.cache.handler.session.SessionStateStore;
import com.instabug.apm.cache.handler.session.MemorySessionStateStore;
import com.instabug.apm.configuration.ApmConfigurationProvider;
import com.instabug.apm.handler.applaunch.AppLaunchHandler;
import com.instabug.apm.handler.applaunch.AppLaunchHandlerImpl;
import com.instabug.apm.handler.attributes.NetworkTraceListenerRegistry;
import com.instabug.apm.handler.attributes.NetworkTraceListenerRegistryImpl;
import com.instabug.apm.handler.executiontraces.ExecutionTraceHandler;
import com.instabug.apm.handler.executiontraces.ExecutionTraceHandlerImpl;
import com.instabug.apm.handler.session.SessionHandler;
import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Stand-in for the bug-reporting SDK's core: APM's service locator; each service is made once. */
public class ServiceLocator {
    private static AppLaunchCache appLaunchCache;
    private static SessionStateStore sessionStateStore;
    private static ExecutionTraceStore executionTraceStore;
    private static ExecutionTraceCache executionTraceCache;
    private static AppLaunchHandler appLaunchHandler;
    private static ExecutionTraceHandler executionTraceHandler;
    private static NetworkTraceListenerRegistry networkTraceListenerRegistry;
    private static final ApmConfigurationProvider configuration = new ApmConfigurationProvider();
    private static final ApmLogger logger = new ApmLogger();
    private static final Map<String, Executor> executors = new HashMap<>();

    public static DatabaseManager getDatabaseManager() {
        return DatabaseManager.getInstance();
    }

    public static synchronized AppLaunchCache getAppLaunchCache() {
        if (appLaunchCache == null) appLaunchCache = new AppLaunchCacheHandler();
        return appLaunchCache;
    }

    public static synchronized SessionStateStore getSessionStateStore() {
        if (sessionStateStore == null) sessionStateStore = new MemorySessionStateStore();
        return sessionStateStore;
    }

    public static synchronized ExecutionTraceStore getExecutionTraceStore() {
        if (executionTraceStore == null) executionTraceStore = new ExecutionTraceCacheHandler();
        return executionTraceStore;
    }

    public static synchronized ExecutionTraceCache getExecutionTraceCache() {
        if (executionTraceCache == null) executionTraceCache = new MemoryExecutionTraceCache();
        return executionTraceCache;
    }

    public static synchronized AppLaunchHandler getAppLaunchHandler() {
        if (appLaunchHandler == null) appLaunchHandler = new AppLaunchHandlerImpl();
        return appLaunchHandler;
    }

    public static synchronized ExecutionTraceHandler getExecutionTraceHandler() {
        if (executionTraceHandler == null) executionTraceHandler = new ExecutionTraceHandlerImpl();
        return executionTraceHandler;
    }

    public static synchronized NetworkTraceListenerRegistry getNetworkTraceListenerRegistry() {
        if (networkTraceListenerRegistry == null) networkTraceListenerRegistry = new NetworkTraceListenerRegistryImpl();
        return networkTraceListenerRegistry;
    }

    public static ApmConfigurationProvider getApmConfiguration() {
        return configuration;
    }

    public static ApmLogger getApmLogger() {
        return logger;
    }

    public static SessionHandler getSessionHandler() {
        return SessionHandler.INSTANCE;
    }

    public static synchronized Executor getSingleThreadExecutor(String name) {
        Executor executor = executors.get(name);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, name));
            executors.put(name, executor);
        }
        return executor;
    }
}
