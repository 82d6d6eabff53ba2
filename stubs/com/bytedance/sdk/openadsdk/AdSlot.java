// Stand-in for the Pangle (bytedance) ad SDK's request description and its builder.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    String codeId, rewardName;
    int adCount = 1, rewardAmount, imgWidth, imgHeight;
    float expressWidth, expressHeight;

    public String getCodeId() { return codeId; }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String id) { slot.codeId = id; return this; }
        public Builder setSupportDeepLink(boolean b) { return this; }
        public Builder setImageAcceptedSize(int w, int h) { slot.imgWidth = w; slot.imgHeight = h; return this; }
        public Builder setAdCount(int n) { slot.adCount = n; return this; }
        public Builder setExpressViewAcceptedSize(float w, float h) { slot.expressWidth = w; slot.expressHeight = h; return this; }
        public Builder setRewardName(String name) { slot.rewardName = name; return this; }
        public Builder setRewardAmount(int amount) { slot.rewardAmount = amount; return this; }
        /**
         * User id and media extra are dropped here, whereas Pangle passes them to the app's
         * reward-verification server callback.
         */
        public Builder setUserID(String id) { return this; }
        public Builder setMediaExtra(String extra) { return this; }
        public Builder setOrientation(int orientation) { return this; }
        public AdSlot build() { return slot; }
    }
}
