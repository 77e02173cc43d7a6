package com.mivorio.dev746621.app1058929;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents: each one new, and started from the clock so that
// those of an earlier run, still held by the system, are not met again.
final class IdGenerator {
    /**
     * The cast keeps the low 32 bits of the clock, so the start may be negative; incrementing past
     * the maximum wraps to the minimum.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
