/*
 * Wraps a game object that lives in Go, reached through gomobile's Seq bridge: the public
 * constructor asks native code to create the game and gets back an integer reference, and each
 * query or move is a native call keyed by that reference. The reference is registered with Seq
 * when the wrapper is built, and incRefnum adds a Go-side reference when the object is passed back
 * to Go.
 */
package com.brivodex.mobile;

import go.Seq;

import java.util.Arrays;

/**
 * Game is a Go wrapper around an API object.
 */
public final class Game implements Seq.Proxy {
    static { Mobile.touch(); }
    
    /**
     * Handle of the Go object, fixed for this wrapper's lifetime.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public Game(String playerName1, String playerName2) {
        // The native call must return the handle before it can be tracked on the next line.
        this.refnum = __NewGame(playerName1, playerName2);
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps a game that already exists in Go, such as one returned by copy(), so no new game is
     * created.
     */
    Game(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Game)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Game").append("{");
        return b.append("}").toString();
    }

    private static native int __NewGame(String playerName1, String playerName2);

    /**
     * Declares Exception, so failures in Go surface to callers as a thrown exception.
     */
    public native void apply(String turnID) throws Exception;
    public native long bearAt(long at);
    public native Game copy();
    public native boolean inPlacement();
    public native long legalTurnCount();
    public native String legalTurnsJSON();
    public native long level(long at);
    public native boolean noClimb(long at);
    public native boolean over();
    public native String stateJSON();
    public native long turn();
    public native long winner();
}
