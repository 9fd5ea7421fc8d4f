/*
 * Deletes all network logs from both of the handler's stores by reading its fields directly; it is
 * meant to run as a Runnable.
 */
package com.instabug.apm.handler.networklog;

class NetworkLogFlushTask implements Runnable {

    final NetworkLogHandlerImpl handler;

    NetworkLogFlushTask(NetworkLogHandlerImpl handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.cacheHandler.deleteAll();
        handler.logCache.deleteAll();
    }
}
