package com.pelsatra.reader.util;

/** A nickname may hold only letters (any script, e.g. Chinese), digits, '_' and '-'. */
public class TextValidator {

    public static boolean isValid(String text) {
        // At least one character is required: "" and "a b" fail, and "张三_01" passes.
        return text != null && text.matches("[\\p{L}\\p{N}_\\-]+");
    }
}
