/*
 * Calls into the native Go engine: the static block touches Seq and runs _init once, before
 * loadGame or powerNames can be reached.
 */
package com.brivodex.mobile;

import go.Seq;

/**
 * Mobile is the Go package binding of the rules engine.
 */
public abstract class Mobile {
    static {
        Seq.touch();
        _init();
    }

    private Mobile() {}

    public static void touch() {}

    private static native void _init();

    /**
     * A Go error surfaces as an Exception.
     */
    public static native Game loadGame(String stateJSON) throws Exception;
    public static native String powerNames();
}
