// Stand-in for PubNub's PubnubException (obfuscated name t).
package com.a.a;

public class t extends Exception {
    public t(String message) {
        super(message);
    }
}
