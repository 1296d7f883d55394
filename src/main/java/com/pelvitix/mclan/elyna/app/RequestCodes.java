/*
 * Hands out request codes from one process-wide atomic counter, so concurrent callers never get
 * the same code; codes start again at 1000 in a new process.
 */
package com.pelvitix.mclan.elyna.app;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, for PendingIntents that must not replace one another.
 */
public final class RequestCodes {

    /** Starts above the screen's own fixed request codes. */
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A code not handed out before in this process.
     */
    public static int next() {
        return NEXT.getAndIncrement();
    }
}
