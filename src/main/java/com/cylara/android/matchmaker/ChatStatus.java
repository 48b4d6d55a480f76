/*
 * Chat states; parse accepts any letter case, and toString prints names in lower case.
 */
package com.cylara.android.matchmaker;

public enum ChatStatus {
    UNKNOWN, PENDING, ACCEPTED, DECLINED;

    public static ChatStatus parse(String name) {
        try {
            // Unknown names yield UNKNOWN, while null throws.
            return valueOf(name.toUpperCase());
        } catch (IllegalArgumentException iae) {
            return UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
