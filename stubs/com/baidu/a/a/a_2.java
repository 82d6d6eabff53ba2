// Stand-in for the Baidu mobads native ad loader (under the shrunken name the code uses): a(request)
// answers, on the main looper, with one plain stand-in ad through the listener.
package com.baidu.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    private final Context context;
    private final String placeId;
    private b_2 listener;

    /** The native listener: a(list) when ads arrive, a(error) when none can be had. */
    public interface b_2 {
        void a(List<e> ads);
        void a(d error);
    }

    public a_2(Context context, String placeId, b_2 listener) {
        this.context = context;
        this.placeId = placeId;
        this.listener = listener;
    }

    /** Requests ads for the given parameters. */
    public void a(f request) {
        // Always answers with one ad and never with an error, whereas Baidu's loader fetches ads
        // over the network and can fail.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                List<e> ads = new ArrayList<>();
                ads.add(new e(context, placeId));
                listener.a(ads);
            }
        });
    }

    /** Destroys the loader; no answer follows. */
    public void a() { listener = null; }
}
