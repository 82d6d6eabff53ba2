package com.pelsatra.reader.common;

/**
 * Marks a dialog that manages a set of the user's items (the shelf manage dialog).
 */
public interface ManagedDialog {
}
