/*
 * Runnable that runs cleanAll on the given cleaner from a pool thread; RetentionCleaner.schedule
 * submits it.
 */
package com.instabug.library.internal.dataretention;

class RetentionTask implements Runnable {
    final RetentionCleaner cleaner;

    RetentionTask(RetentionCleaner retentionCleaner) {
        this.cleaner = retentionCleaner;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.cleaner.cleanAll();
    }
}
