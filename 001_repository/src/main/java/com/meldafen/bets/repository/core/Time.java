/*
 * Process-wide clock whose now() returns either a frozen time or the system time plus an offset,
 * so the clock can be paused, set and moved forward. All state lives in one TimeData object behind
 * an AtomicReference. Its fields are updated one at a time.
 */
package com.meldafen.bets.repository.core;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Clock that can be paused, reset and moved forward
 */
public class Time {
    private static final AtomicReference<TimeData> data = new AtomicReference<>(new TimeData());


    public static boolean isPaused() {
        return i().paused;
    }

    /**
     * Freezes the clock at the current reading; calling it again while paused does nothing.
     */
    public static void pause() {
        if (!i().paused) {
            i().offset = now();
            i().paused = true;
        }
    }

    /**
     * Sets the frozen time to an absolute value, whether or not the clock was already paused.
     */
    public static void pauseAndReset(long now) {
        i().offset = now;
        i().paused = true;
    }

    public static long now() {
        if (i().paused) {
            return i().offset;
        } else {
            return System.currentTimeMillis() + i().offset;
        }
    }

    public static Date nowDate() {
        return new Date(now());
    }

    public static long timeIn(float sec) {
        return now() + secToMs(sec);
    }

    /**
     * While running, the clock pauses, adds ms to the frozen time and resumes, so the offset grows
     * by ms; jump(5000) moves now() 5 seconds ahead, and 0 is allowed.
     */
    public static void jump(long ms) {
        if (ms < 0) {
            throw new IllegalArgumentException("Can not jump backwards, ms: " + ms);
        }

        if (i().paused) {
            i().offset += ms;
        } else {
            pause();
            jump(ms);
            play();
        }
    }

    /**
     * Turns the frozen time back into an offset from system time so now() continues from the
     * frozen value; frozen at 1000 with system time 400, the offset becomes 600 and now() returns
     * 1000.
     */
    public static void play() {
        if (!i().paused) {
            throw new IllegalStateException("Can't play, not paused");
        }
        i().paused = false;
        i().offset = i().offset - System.currentTimeMillis();
    }

    private static TimeData i() {
        return data.get();
    }

    public static float msToSec(long ms) {
        return ms / 1000f;
    }

    public static long secToMs(float sec) {
        // Truncates toward zero; for example, 0.0019 sec gives 1 ms.
        return (long) (sec * 1000);
    }


    private static class TimeData {
        private boolean paused;
        private long offset = 0;
    }

    private Time() {
    }

}
