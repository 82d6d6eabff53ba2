// Stand-in for the iclicash ad SDK's factory: hands out ad requests.
package com.iclicash.advlib.core;

import android.app.Activity;

public class ICliFactory {
    final Activity activity;
    boolean imageAutoDownload = true;

    public ICliFactory(Activity activity) throws Exception { this.activity = activity; }

    public AdRequest getADRequest() { return new AdRequest(this); }

    public void setImageAutoDownload(boolean auto) { imageAutoDownload = auto; }
}
