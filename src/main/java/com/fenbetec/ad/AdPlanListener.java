/*
 * Callbacks reporting whether an ad plan is absent, ready or failed.
 */
package com.fenbetec.ad;

public interface AdPlanListener {
    void onNoPlan();
    void onPlanReady(AdPlan plan);
    void onPlanFailed();
}
