// Stand-in for Umeng share's settings (com.umeng.socialize.Config, not served).
package com.umeng.socialize;

public class Config {
    public static boolean DEBUG;
}
