/*
 * Selects which of three paints ReadSettings.createPaint makes.
 */
package com.pelsatra.reader.read.constant;

/**
 * Paint kinds made by ReadSettings.createPaint.
 */
public enum TextStyle {
    HEADER, TITLE, CONTENT
}
