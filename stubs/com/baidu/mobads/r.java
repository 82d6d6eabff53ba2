// Stand-in for the Baidu mobads splash listener (under the shrunken name the code uses).
package com.baidu.mobads;

public interface r {
    /** Present. */
    void a();
    /** Dismissed. */
    void b();
    /** Failed. */
    void a(String reason);
    /** Clicked. */
    void c();
}
