/*
 * A process-wide counter: next() increments one static AtomicInteger, so concurrent callers on any
 * thread still get distinct codes.
 */
package com.talnolix.balkisee;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new positive one on every call, so that no two
 * PendingIntents of the app replace each other.
 */
final class RequestCodes {
    /**
     * Starts at 0, so the first code handed out is 1; being static, it starts again at 0 in each
     * new process.
     */
    private static final AtomicInteger last = new AtomicInteger();

    static int next() {
        return last.incrementAndGet();
    }
}
