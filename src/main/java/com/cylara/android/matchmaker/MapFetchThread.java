/*
 * Gives MapFragment a background message loop for its map fetches. The fragment must wait on
 * workerReady before using fetchHandler.
 */
package com.cylara.android.matchmaker;

import android.os.Looper;

/**
 * Runs the message loop for MapFetchHandler, so map requests stay off the thread that created the
 * fragment.
 */
final class MapFetchThread extends Thread {
    // This has a reference to the map fragment so it can communicate
    // the state of the message loop.
    private MapFragment owner;

    // Just a pass through constructor.
    public MapFetchThread(MapFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Looper is a thing that gives android threads the ability to respond to messages.
        Looper.prepare();

        // The handler is created after Looper.prepare() so it binds to this thread's looper.
        owner.fetchHandler = new MapFetchHandler(owner);
        // This is signalled only after fetchHandler is set, so waiters can post to it at once.
        owner.workerReady.countDown();
        // Blocks here for the thread's lifetime, handling the messages posted to fetchHandler.
        Looper.loop();
    }
}
