package com.synoza.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out notification ids, a fresh one each call.
 */
public class NotificationID {

    private static final AtomicInteger counter = new AtomicInteger(1);

    public static int getID() {
        return counter.incrementAndGet();
    }
}
