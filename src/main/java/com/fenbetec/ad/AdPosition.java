/*
 * Holds one ad slot's settings, serialized through Gson's @Expose fields, together with its
 * candidate AdPlan list. getAvailablePlan filters the available plans, sorts them by prior
 * ascending and rateFactor descending, keeps the leading run that shares one priority, and picks
 * among that run by weight. getSpareAdData uses the same filter and pick, but only on plans that
 * come after the current plan. Every method that reads or changes adList locks on the list itself.
 * setAdData replaces the list's contents, and mergeCacheAdStrategy swaps in matching cached plans
 * after merging into them. prepare recycles every plan, destroy destroys every plan, and equality
 * and hash use adPosId alone.
 */
package com.fenbetec.ad;

import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.fenbetec.ad.weighted.WeightedRandom;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.util.AppLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdPosition implements Serializable {

    /**
     * Final, so its reference never changes and it can serve as the lock for every read and write
     * below.
     */
    @Expose
    private final List<AdPlan> adList = new ArrayList<>();
    @Expose
    protected boolean showFullVideo;
    @Expose
    protected int fullVideoSkipChapter;
    @Expose
    @NonNull
    private String adPosId;
    //跳过章节
    @Expose
    protected int skipChapter = 0;
    @Expose
    protected boolean isShowBottomBanner = false;
    @Expose
    protected List<String> placeHolderImageList = new ArrayList<>();
    @Expose
    protected boolean showRewardVideo;

    @Expose
    protected List<Integer[]> pageOdds = new ArrayList<>();

    public int getSkipChapter() {
        return skipChapter;
    }

    public AdPosition setSkipChapter(int skipChapter) {
        this.skipChapter = skipChapter;
        return this;
    }

    public boolean isShowBottomBanner() {
        return isShowBottomBanner;
    }

    public AdPosition setShowBottomBanner(boolean showBottomBanner) {
        isShowBottomBanner = showBottomBanner;
        return this;
    }

    /**
     * Returns the live list, not a copy, so the caller's changes affect this position.
     */
    public List<String> getPlaceHolderImageList() {
        return placeHolderImageList;
    }

    public AdPosition setPlaceHolderImageList(List<String> placeHolderImageList) {
        this.placeHolderImageList = placeHolderImageList;
        return this;
    }

    public boolean isShowRewardVideo() {
        return showRewardVideo;
    }

    public AdPosition setShowRewardVideo(boolean showRewardVideo) {
        this.showRewardVideo = showRewardVideo;
        return this;
    }

    public boolean isShowFullVideo() {
        return showFullVideo;
    }

    public AdPosition setShowFullVideo(boolean showFullVideo) {
        this.showFullVideo = showFullVideo;
        return this;
    }

    public int isFullVideoSkipChapter() {
        return fullVideoSkipChapter;
    }

    public AdPosition setFullVideoSkipChapter(int fullVideoSkipChapter) {
        this.fullVideoSkipChapter = fullVideoSkipChapter;
        return this;
    }

    /**
     * Returns the live list, so callers share it with this position.
     */
    public List<Integer[]> getPageOdds() {
        return pageOdds;
    }


    /**
     * True when there are no candidate plans; mergeCacheAdStrategy relies on this to skip work.
     */
    public synchronized boolean isEmpty() {
        return adList == null || adList.isEmpty();
    }

    public String getAdPosId() {
        return adPosId;
    }

    public AdPosition setAdPosId(@NonNull String adPosId) {
        this.adPosId = adPosId;
        return this;
    }

    // Picks, by weight, among the first available plans of one priority that follow the current plan
    protected AdPlan getSpareAdData(AdPlan currentPlan) {

        // With no current plan, this falls back to the first-choice selection.
        if (currentPlan == null) {
            return getAvailablePlan();
        }

        // Available plans are copied under the lock, so sorting and scanning run on a private
        // list.
        List<AdPlan> policies = new ArrayList<>();
        synchronized (adList) {
            for (AdPlan plan : adList) {
                if (plan.isAvailable()) {
                    policies.add(plan);
                }
            }

        }

        sortPlans(policies);
        List<WeightedRandom.WeightedItem<AdPlan>> list = new ArrayList<>();
        int firstPrior = -1;
        boolean startFilter = false;
        boolean started = false;
        synchronized (policies) {
            for (AdPlan plan : policies) {
                // Plans up to and including currentPlan are skipped. Example, in sorted order:
                // A(prior 1), B(prior 2), C(prior 2), D(prior 3). With current A the pick is
                // between B and C; with current C only D is left; with current D the result is
                // null. If currentPlan is not among the available plans, nothing is collected and
                // null is returned.
                if (startFilter) {
                    if (plan.isAvailable()) {
                        if (!started) {
                            firstPrior = plan.prior;
                            list.add(new WeightedRandom.WeightedItem<>(plan, plan.rateFactor));
                            started = true;
                        } else if (plan.prior == firstPrior) {
                            list.add(new WeightedRandom.WeightedItem<>(plan, plan.rateFactor));
                        } else {
                            break;
                        }
                    } else if (started) {
                        break;
                    }
                } else if (plan.equals(currentPlan)) {
                    startFilter = true;
                }
            }
        }

        if (!list.isEmpty()) {
            // A single candidate is returned directly, without building a WeightedRandom.
            if (list.size() > 1) {
                WeightedRandom<AdPlan> weightedRandom = new WeightedRandom<>();
                weightedRandom.addItems(list);
                return weightedRandom.pick();
            } else {
                return list.get(0).getData();
            }
        }
        return null;
    }

    private void logPlans() {
        // The string is built and logged only when privacy has been accepted; each plan appears as
        // "id:prior|rateFactor ".
        if (GlobalApp.sPrivacyAccepted) {
            String logMessage = "";
            synchronized (adList) {
                for (AdPlan adPlan : adList) {
                    logMessage += adPlan.id + ":" + adPlan.prior + "|" + adPlan.rateFactor + " ";
                }
            }
            AppLog.logInfo("广告曝光", AdReporter.getSlotName(adPosId) + " 全部计划:" + logMessage);
        }
    }

    /**
     * Returns a plan from the lowest prior value among the available plans, chosen by weight, or
     * null when none is available. Example: available plans (prior 1, rate 3), (prior 1, rate 1)
     * and (prior 2, rate 9) give WeightedRandom the two prior-1 plans with weights 3 and 1.
     */
    public AdPlan getAvailablePlan() {

        List<AdPlan> policies = new ArrayList<>();
        synchronized (adList) {
            for (AdPlan plan : adList) {
                if (plan.isAvailable()) {
                    policies.add(plan);
                }
            }

        }

        sortPlans(policies);
        List<WeightedRandom.WeightedItem<AdPlan>> list = new ArrayList<>();
        int firstPrior = -1;
        boolean started = false;
        synchronized (policies) {
            // Logs every plan in adList, including unavailable ones.
            logPlans();
            for (AdPlan plan : policies) {
                if (plan.isAvailable()) {
                    if (!started) {
                        firstPrior = plan.prior;
                        list.add(new WeightedRandom.WeightedItem<>(plan, plan.rateFactor));
                        started = true;
                    } else if (plan.prior == firstPrior) {
                        list.add(new WeightedRandom.WeightedItem<>(plan, plan.rateFactor));
                    } else {
                        break;
                    }
                } else if (started) {
                    break;
                }
            }
        }

        if (!list.isEmpty()) {
            AdPlan seletedAd;
            if (list.size() > 1) {
                WeightedRandom<AdPlan> weightedRandom = new WeightedRandom<>();
                weightedRandom.addItems(list);
                seletedAd = weightedRandom.pick();
            } else {
                seletedAd = list.get(0).getData();
            }
            // Logs the chosen plan in the same "id:prior|rateFactor" form as logPlans.
            if (GlobalApp.sPrivacyAccepted) {
                AppLog.logInfo("广告曝光", AdReporter.getSlotName(adPosId) + " 筛选结果:" + seletedAd.id + ":" + seletedAd.prior + "|" + seletedAd.rateFactor);
            }
            return seletedAd;

        }
        return null;
    }

    /**
     * Plans are destroyed but remain in the list.
     */
    public void destroy() {
        synchronized (adList) {
            for (AdPlan plan : adList) {
                plan.destroy();
            }
        }
    }


    /**
     * Two positions are equal when their adPosId values match, whatever their plans; adPosId must
     * be set before equals or hashCode is used.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdPosition)) return false;

        AdPosition that = (AdPosition) o;

        return getAdPosId().equals(that.getAdPosId());
    }

    @Override
    public int hashCode() {
        return getAdPosId().hashCode();
    }

    /**
     * Clears and refills the same list object under its lock, so other threads never see a
     * half-replaced list.
     */
    protected void setAdData(@NonNull List<AdPlan> datas) {
        synchronized (adList) {
            adList.clear();
            adList.addAll(datas);
        }
    }

    /**
     * Returns a snapshot, so callers can iterate without holding the lock.
     */
    public List<AdPlan> getAdData() {
        synchronized (adList) {
            return new ArrayList<>(adList);
        }
    }

    public void mergeCacheAdStrategy(AdPosition cache) {
        // Skips the merge when this position has no plans, and when the cache is null or empty.
        if (isEmpty()) {
            return;
        }

        if (cache == null || cache.isEmpty()) {
            return;
        }

        AdLogger.log("合并策略....id:" + cache.getAdPosId());

        // The cache's plans are copied under the cache's own lock, so the two locks are never held
        // at the same time.
        List<AdPlan> temp = new ArrayList<>();
        synchronized (cache.adList) {
            temp.addAll(cache.adList);
        }

        synchronized (adList) {
            for (int i = 0; i < adList.size(); i++) {
                AdPlan ad = adList.get(i);
                // Matching relies on AdPlan.equals.
                int idx = temp.indexOf(ad);
                if (idx >= 0) {
                    AdPlan cad = temp.get(idx);
                    // The cached instance takes over the slot after the fresh plan's data is
                    // merged into it. Plans found only in the cache are dropped, and plans found
                    // only here stay. Replacing at the same index keeps size and order, so the
                    // loop index stays valid.
                    cad.merge(ad);
                    adList.remove(i);
                    adList.add(i, cad);
                }
            }

        }
        AdLogger.log("合并策略完成....");


    }

    // Ascending by priority, then descending by rate factor
    private void sortPlans(List<AdPlan> plans) {

        Collections.sort(plans, new Comparator<AdPlan>() {
            @Override
            public int compare(AdPlan o1, AdPlan o2) {
                // Example: (prior 1, rate 2), (prior 1, rate 5), (prior 0, rate 1) sort to (0,1),
                // (1,5), (1,2). Collections.sort is stable, so full ties keep their list order.
                if (o1.prior < o2.prior) {
                    return -1;
                }
                if (o1.prior > o2.prior) {
                    return 1;
                }
                if (o1.rateFactor > o2.rateFactor) {
                    return -1;
                }
                if (o1.rateFactor < o2.rateFactor) {
                    return 1;
                }

                return 0;
            }
        });
    }


    /**
     * Recycles each plan; holds this object's monitor as well as the adList lock.
     */
    public synchronized void prepare() {
        synchronized (adList) {
            for (AdPlan plan : adList) {
                plan.recycle();
            }
        }
    }
}
