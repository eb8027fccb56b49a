package com.tellera.radio.guatemala;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique, increasing ids for PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
