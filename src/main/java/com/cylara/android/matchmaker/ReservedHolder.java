/*
 * Declares an empty final class with no fields or methods.
 */
package com.cylara.android.matchmaker;

public final class ReservedHolder {}
