package com.pelsatra.reader.common;

/**
 * Marks a class whose looks follow the reader's night mode (ReadSettings.isNightMode).
 */
public interface NightModeSource {
}
