/*
 * Hands out a fresh int each call from one process-wide atomic counter.
 */
package com.vallalor.nfsongs2020;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents do not replace each other.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(100);

    static int next() {
        // Thread-safe; the first call returns 101, the next 102, and so on.
        return last.incrementAndGet();
    }
}
