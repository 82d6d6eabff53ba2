/*
 * Maps each spacing choice to a dp offset and to an ordinal for storage; out-of-range indexes fall
 * back to LARGE.
 */
package com.pelsatra.reader.read.constant;

/**
 * Line spacing: large, medium, small. The line gap is the text size minus offset, in dp.
 */
public enum LineSpace {
    /**
     * A smaller offset leaves the wider gap, so LARGE carries the smallest.
     */
    LARGE(4), MEDIUM(7), SMALL(10);

    private final int offset;

    LineSpace(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public int getIndex() {
        return ordinal();
    }

    public static LineSpace getEnum(int index) {
        return index >= 0 && index < values().length ? values()[index] : LARGE;
    }
}
