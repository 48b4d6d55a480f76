// Stand-in for PubNub's Callback (obfuscated name f): override the calls wanted; the rest do nothing.
package com.a.a;

public abstract class f {
    /** successCallback: a message, a history array or a request's result. */
    public void d(String channel, Object message) {
    }

    /** errorCallback. */
    public void a(String channel, s error) {
    }

    /** connectCallback. */
    public void a(String channel, Object message) {
    }

    /** reconnectCallback. */
    public void b(String channel, Object message) {
    }

    /** disconnectCallback. */
    public void c(String channel, Object message) {
    }
}
