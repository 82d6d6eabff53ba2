// Stand-in for the Baidu mobads banner listener (under the shrunken name the code uses).
package com.baidu.mobads;

import org.json.JSONObject;

public interface d_2 {
    /** Ready. */
    void a(AdView view);
    /** Shown. */
    void a(JSONObject info);
    /** Clicked. */
    void b(JSONObject info);
    /** Closed. */
    void c(JSONObject info);
    /** Failed. */
    void a(String reason);
    /** Switched. */
    void a();
}
