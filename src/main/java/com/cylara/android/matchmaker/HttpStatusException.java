/*
 * Lets callers catch an HTTP failure as an ordinary IOException while still reading its status, as
 * ChatActionTask does.
 */
package com.cylara.android.matchmaker;

import java.io.IOException;

/**
 * Thrown for a non-2xx HTTP status; statusCode is that status (e.g. 422).
 */
public class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
