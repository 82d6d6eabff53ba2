// Stand-in for the iclicash ad SDK's listener holder.
package com.iclicash.advlib.core;

public class ICliUtils {
    public interface AdContentListener { void onContentDelivered(ICliBundle bundle); }
}
