/*
 * Callback that receives the logging level whenever SettingsResolver applies new settings.
 */
package com.instabug.library.internal.resolver;

interface ResolverListener {
    void onResolved(int level);
}
