package com.pelsatra.reader;

/**
 * 推送相关常量
 */
public final class PushConstants {

    /**
     * Push notification permissions.
     */
    public static final class PushPermissions {
        /** JPush message receive permission */
        public static final String jpushMessagePermission = "com.byteam.reader.permission.JPUSH_MESSAGE";

        /** MiPush receive permission */
        public static final String mipushReceivePermission = "com.byteam.reader.permission.MIPUSH_RECEIVE";

    }

}
