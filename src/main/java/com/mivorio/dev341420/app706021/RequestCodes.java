package com.mivorio.dev341420.app706021;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents that differ only in
 * their extras are not taken for the same one.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(100);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
