// Stand-in for the Baidu mobads native error codes (under the shrunken name the code uses).
package com.baidu.a.a;

public enum d { LOAD_AD_FAILED }
