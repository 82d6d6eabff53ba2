// Stand-in for the update-statistics SDK that the app calls only by this shrunken name (its real
// name is not known): GlobalApp hands it the channel and the user id; it accepts them and sends
// nothing.
package com.a.a;

import android.content.Context;

public class a_2 {
    public static void a(Context application, String channel, String uid) {
    }
}
