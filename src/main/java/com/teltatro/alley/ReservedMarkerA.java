/*
 * Declares an empty final class with no fields or methods.
 */
package com.teltatro.alley;

public final class ReservedMarkerA {}
