/*
 * Lists the page-turn styles. A mode is saved as its ordinal, so reordering the constants changes
 * what saved settings mean.
 */
package com.pelsatra.reader.read.constant;

/**
 * Page flip modes; the index is what KEY_FLIP_MODE stores.
 */
public enum FlipMode {
    COVER, TRANSLATION, NONE, SCROLL;

    public int getIndex() {
        return ordinal();
    }

    /**
     * An unknown index gives the first mode.
     */
    public static FlipMode getEnum(int index) {
        return index >= 0 && index < values().length ? values()[index] : COVER;
    }
}
