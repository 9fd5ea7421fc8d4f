package com.instabug.fatalhangs.di;

import com.instabug.library.networkv2.NetworkManager;

/** Stand-in for the bug-reporting SDK's core: where the fatal hangs sync finds its network. */
public final class FatalHangsServiceLocator {
    public static final FatalHangsServiceLocator INSTANCE = new FatalHangsServiceLocator();
    private final NetworkManager networkManager = new NetworkManager();

    public NetworkManager getNetworkManager() {
        return networkManager;
    }
}
