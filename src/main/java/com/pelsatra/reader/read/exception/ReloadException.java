/*
 * Checked exception without message or cause; callers must declare or catch it.
 */
package com.pelsatra.reader.read.exception;

/**
 * Thrown when the book cannot be repaginated because its catalog or current chapter is missing.
 */
public class ReloadException extends Exception {
    public ReloadException() {
    }
}
