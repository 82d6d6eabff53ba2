// Stand-in for the Baidu mobads settings (under the shrunken name the code uses).
package com.baidu.mobads;

public class b_2 {
    static boolean sHttpsOnly;

    /** Whether requests go over https only. */
    public static void a(boolean httpsOnly) { sHttpsOnly = httpsOnly; }
}
