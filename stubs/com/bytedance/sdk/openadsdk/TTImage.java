// Stand-in for the Pangle (bytedance) ad SDK's image of an ad.
package com.bytedance.sdk.openadsdk;

public class TTImage {
    private final String url;

    TTImage(String url) { this.url = url; }

    public boolean isValid() { return url != null && url.length() > 0; }

    public String getImageUrl() { return url; }
}
