/*
 * Plain data holder: start is fixed at construction, while x and y begin at 0 and are public for
 * the caller to fill.
 */
package com.pelsatra.reader.read.page2;

/**
 * One drawn line of a page: its text, the text offset it starts at, and where it is drawn.
 */
public class TextLine {
    public String text;
    public int start;
    public float x;
    public float y;

    public TextLine(String text, int start) {
        this.text = text;
        this.start = start;
    }
}
