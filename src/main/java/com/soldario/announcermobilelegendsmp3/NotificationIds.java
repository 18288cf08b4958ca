package com.soldario.announcermobilelegendsmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes (and notification ids) that no earlier call in this process received.
 */
public class NotificationIds
{
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next()
    {
        // The first id is 1 because the counter starts at 0. The increment is atomic, so two
        // threads never get the same id.
        return lastId.incrementAndGet();
    }
}
