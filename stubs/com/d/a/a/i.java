package com.d.a.a;

import android.content.Context;

/**
 * Stand-in for the channel reader that the app calls under this shrunken name (it reads the
 * channel, bookId, chapterId and bookName that a channel build writes into the installed package).
 * Under Robolectric the app runs from its manifest, not from an installed package, so no package
 * carries such a block and every key is absent.
 */
public class i {
    public static String b(Context context, String key) {
        return null;
    }
}
