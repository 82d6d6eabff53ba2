/*
 * Pairs each reading background with the text color drawn over it, both as opaque ARGB ints, and
 * stores the choice as its ordinal.
 */
package com.pelsatra.reader.read.constant;

/**
 * Reading backgrounds 0..3 for day, FOUR for night.
 */
public enum ReadBackground {
    ZERO(0xFFF5F1E8, 0xFF333333),
    ONE(0xFFF3E5C0, 0xFF3E3222),
    TWO(0xFFCDE6CF, 0xFF23331F),
    THREE(0xFFD9E6F2, 0xFF1F2B38),
    FOUR(0xFF1A1A1A, 0xFF7A7A7A);

    private final int backgroundColor;
    private final int textColor;

    ReadBackground(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getIndex() {
        return ordinal();
    }

    /**
     * Indexes outside 0..4 give ZERO, so an out-of-range stored value still yields a usable
     * background.
     */
    public static ReadBackground getEnum(int index) {
        return index >= 0 && index < values().length ? values()[index] : ZERO;
    }
}
