// Stand-in for the Baidu mobads native ad response (under the shrunken names the code uses): a
// plain image ad with a title, a description and placeholder images.
package com.baidu.a.a;

import android.content.Context;
import android.view.View;

public class e {
    /** The material type of an ad. */
    public enum a_2 { HTML, NORMAL, VIDEO }

    private final String placeId, imageUrl;
    /**
     * Impressions and clicks are only counted here, whereas the Baidu SDK reports them to its
     * servers.
     */
    int impressions, clicks;

    e(Context context, String placeId) {
        this.placeId = placeId;
        this.imageUrl = "android.resource://" + context.getPackageName() + "/drawable/default_banner";
    }

    public a_2 r() { return a_2.NORMAL; }

    /** Title. */
    public String a() { return "Stand-in ad " + placeId; }

    /** Description. */
    public String b() { return "A plain stand-in ad for slot " + placeId; }

    /** Icon url. */
    public String c() { return imageUrl; }

    /** Image url. */
    public String d() { return imageUrl; }

    /** Brand name. */
    public String g() { return "Stand-in"; }

    /** Ad logo url. */
    public String h() { return imageUrl; }

    /** Baidu logo url. */
    public String i() { return imageUrl; }

    /** Records an impression of the view. */
    public void a(View view) { impressions++; }

    /** Handles a click on the view (the stand-in opens no page). */
    public void b(View view) { clicks++; }
}
