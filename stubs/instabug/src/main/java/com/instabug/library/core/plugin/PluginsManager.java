package com.instabug.library.core.plugin;

import android.content.Context;

import com.instabug.fatalhangs.FatalHangsPlugin;
import com.instabug.terminations.TerminationsPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the bug-reporting SDK's core: the plugin manager. It holds the fatal hangs and the
 * terminations plugins, starts them with the core, wakes them when the app comes to the foreground
 * and puts them to sleep when it leaves.
 */
public class PluginsManager {
    private static final List<Plugin> plugins = new ArrayList<>();

    public static synchronized void init() {
        plugins.clear();
        plugins.add(new FatalHangsPlugin());
        plugins.add(new TerminationsPlugin());
    }

    public static synchronized List<Plugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    public static void start(Context context) {
        for (Plugin plugin : getPlugins()) plugin.start(context);
    }

    public static void stop() {
        for (Plugin plugin : getPlugins()) plugin.stop();
    }

    public static void wake() {
        for (Plugin plugin : getPlugins()) plugin.wake();
    }

    public static void sleep() {
        for (Plugin plugin : getPlugins()) plugin.sleep();
    }

    /** The plugins keep no rows of their own in the core's database. */
    public static List getDataRetentionEntries() {
        return Collections.emptyList();
    }
}
