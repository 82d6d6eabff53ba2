// Stand-in for the permission helper library's callback (com.library.hipermission, not served).
package com.library.hipermission;

public interface PermissionCallback {
    /** Every permission asked for is granted. */
    void onFinish();

    /** The user refused at least one of them. */
    void onClose();
}
