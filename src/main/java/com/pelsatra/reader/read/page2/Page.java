/*
 * Holds the lines laid out for one page and derives the text range they cover from the body lines
 * alone; titleLines never affect positions.
 */
package com.pelsatra.reader.read.page2;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paginated chapter: title lines (first page only) and body lines.
 */
public class Page {
    public int index;
    public List<TextLine> titleLines = new ArrayList<>();
    public List<TextLine> lines = new ArrayList<>();
    public boolean hasAd;

    public Page(int index) {
        this.index = index;
    }

    /**
     * Text offset of the page's first body line; 0 for a page without body lines.
     */
    public int getStartPos() {
        return lines.isEmpty() ? 0 : lines.get(0).start;
    }

    /**
     * Offset just past the page's last body line, so a page covers [getStartPos, getEndPos).
     */
    public int getEndPos() {
        TextLine last = getLastLine();
        // A last line starting at 120 with text "abc" ends at 123; an empty page gives 0, matching
        // getStartPos.
        return last == null ? 0 : last.start + last.text.length();
    }

    public TextLine getLastLine() {
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    /**
     * index and hasAd are kept; only the line lists are emptied.
     */
    public void recycle() {
        titleLines.clear();
        lines.clear();
    }
}
