// Stand-in for the iclicash ad SDK's delivered ad content.
package com.iclicash.advlib.core;

import android.graphics.Bitmap;

public class ICliBundle {
    public int DataContent;
    public String img_extra_title;
    public String img_extra_desc;
    public String[] bmpurlarr;
    public Bitmap[] bmparr;
}
