/*
 * Two static ints shared process-wide; both read 0 until assigned.
 */
package com.selvavel.doaa_zawaj;

/** The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout. */
public final class MaxTextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
