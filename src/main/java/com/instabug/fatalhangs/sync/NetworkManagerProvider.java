/*
 * A zero-argument function that returns the fatal-hangs network manager from the service locator.
 */
package com.instabug.fatalhangs.sync;

import com.instabug.fatalhangs.di.FatalHangsServiceLocator;
import com.instabug.library.networkv2.NetworkManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NetworkManagerProvider extends Lambda implements Function0 {

    public static final NetworkManagerProvider INSTANCE = new NetworkManagerProvider();

    NetworkManagerProvider() {
        super(0);
    }

    @Override
    public final NetworkManager invoke() {
        // The manager is looked up on each call and not cached here.
        return FatalHangsServiceLocator.INSTANCE.getNetworkManager();
    }
}
