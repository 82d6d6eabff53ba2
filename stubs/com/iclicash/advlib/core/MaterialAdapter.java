// Stand-in for the iclicash ad SDK's material adapter: counts show reports and clicks (the
// stand-in reports to no server and opens no page).
package com.iclicash.advlib.core;

import android.view.View;

public class MaterialAdapter {
    final ICliBundle bundle;
    int shows, clicks;

    public MaterialAdapter(ICliBundle bundle) { this.bundle = bundle; }

    public void onShowedReport() { shows++; }

    public void doClick(View view) { clicks++; }
}
