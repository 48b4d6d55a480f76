// Stand-in for PubNub's PubnubError (obfuscated name s): the text of a failed request.
package com.a.a;

public final class s {
    /**
     * Only text is kept here, without the error code the real PubnubError carries.
     */
    private final String message;

    public s(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
