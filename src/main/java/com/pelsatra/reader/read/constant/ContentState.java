/*
 * Enumerates the load states a chapter's page content can be in.
 */
package com.pelsatra.reader.read.constant;

/**
 * Load state of a chapter's pages.
 */
public enum ContentState {
    LOADING, FAILURE, DIR_LOAD_FAIELD, SUCCESS
}
