// Stand-in for the Pangle (bytedance) ad SDK's configuration and its builder.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    String appId, appName;

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String id) { config.appId = id; return this; }
        public Builder appName(String name) { config.appName = name; return this; }
        /**
         * These settings are accepted and dropped, so they change nothing here, unlike in Pangle.
         */
        public Builder useTextureView(boolean b) { return this; }
        public Builder titleBarTheme(int theme) { return this; }
        public Builder allowShowNotify(boolean b) { return this; }
        public Builder allowShowPageWhenScreenLock(boolean b) { return this; }
        public Builder debug(boolean b) { return this; }
        public Builder directDownloadNetworkType(int... types) { return this; }
        public Builder supportMultiProcess(boolean b) { return this; }
        public TTAdConfig build() { return config; }
    }
}
