/*
 * Holds one ad plan's configuration together with its runtime exposure state, and measures how
 * long it has been on screen. startExpose stamps timeTick and firstRunTime. onPause folds the
 * running interval into ellispedTime and onResume restarts the tick, so exposedTime and
 * isExposedTimeEnough add ellispedTime to the time since the last tick. doExposed counts exposures
 * against exposedLimit. recycle clears the view flags and then clears or keeps the timing and
 * counter, depending on exposedLimit and on whether firstRunTime falls on the current day.
 * isAvailable combines the bind flag, the daily limit and, for slots AdLogger reports as
 * permanent, the remaining showTime.
 */
package com.fenbetec.ad;

import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.DateUtil;

import java.io.Serializable;

public class AdPlan implements Serializable {
    @Expose
    public String adMediaId = "0";
    @Expose
    public String adPosId;
    @Expose
    public int adType;
    @Expose
    public String additionInfo;
    public boolean clicked;
    @Expose
    private int debugMode;
    @Expose
    public long ellispedTime;
    @Expose
    public int exposedCnt;
    @Expose
    public int exposedLimit;
    @Expose
    public long firstRunTime = 0;
    @Expose
    public int id;
    private boolean isBindView = false;
    private boolean isExposed = false;
    private boolean isPaused = false;
    @Expose
    public int prior;
    @Expose
    public int rateFactor;
    @Expose
    public int rec_id;
    @Expose
    public Recommend recommend;
    /**
     * Required display duration in seconds; every comparison multiplies it by 1000 against
     * millisecond totals.
     */
    @Expose
    public int showTime;
    /**
     * Epoch millis when exposure started or last resumed; any positive value makes isExposing
     * return true.
     */
    @Expose
    public long timeTick;
    public boolean unSupportedFlag = false;
    @Expose
    public int adCid;

    public Recommend getRecommend() {
        return this.recommend;
    }

    public boolean isBindView() {
        return this.isBindView;
    }

    public AdPlan setBindView(boolean z) {
        this.isBindView = z;
        return this;
    }

    public boolean isExposed() {
        return this.isExposed;
    }

    public AdPlan setExposed(boolean z) {
        this.isExposed = z;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = true;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AdPlan)) {
            return false;
        }
        AdPlan other = (AdPlan) obj;
        if (getId() != other.getId()) {
            return false;
        }
        // Equal only when id, adCid and a non-null adPosId and adMediaId all match; since equal
        // plans share id, hashCode returning id stays consistent.
        if (this.adPosId == null || !this.adPosId.equals(other.adPosId) || this.adCid != other.adCid || this.id != other.id || this.adMediaId == null || !this.adMediaId.equals(other.adMediaId)) {
            z = false;
        }
        return z;
    }

    /**
     * ellispedTime restarts at zero for each exposure, but firstRunTime is kept once set, so the
     * daily window is anchored at the first exposure of the day.
     */
    public synchronized void startExpose() {
        this.timeTick = System.currentTimeMillis();
        if (this.firstRunTime <= 0) {
            this.firstRunTime = this.timeTick;
        }
        this.ellispedTime = 0;
        AdLogger.log("计划（" + this.id + "）开始执行:");
    }

    public boolean isExposing() {
        if (this.timeTick > 0) {
            return true;
        }
        return false;
    }

    public boolean isPermanentAD() {
        return AdLogger.isPermanent(this.adPosId);
    }

    /**
     * With a daily limit on the same day, timing is cleared only while exposedCnt is under the
     * limit, so a plan at the limit keeps timeTick and still reads as exposing; on a new day the
     * counter, firstRunTime and timing are all cleared. Example: limit 3, count 3, same day, so
     * timeTick stays and isAvailable returns false.
     */
    public synchronized void recycle() {
        this.clicked = false;
        this.isBindView = false;
        this.isExposed = false;
        this.isPaused = false;
        if (this.exposedLimit > 0) {
            if (DateUtil.isSameDay(DateUtil.currentTimeSeconds(), this.firstRunTime / 1000)) {
                if (this.exposedCnt < this.exposedLimit) {
                    this.timeTick = 0;
                    this.ellispedTime = 0;
                }
            } else {
                this.timeTick = 0;
                this.exposedCnt = 0;
                this.firstRunTime = 0;
                this.ellispedTime = 0;
            }
        } else {
            this.ellispedTime = 0;
            this.timeTick = 0;
        }
    }

    /**
     * isPaused stops a second onPause from adding the same interval twice. Example: tick at 10000
     * and pause at 13000 adds 3000 ms and moves timeTick to 13000.
     */
    public void onPause() {
        if (!this.isPaused) {
            this.isPaused = true;
            if (isExposing()) {
                this.ellispedTime += System.currentTimeMillis() - this.timeTick;
                this.timeTick = System.currentTimeMillis();
            }
        }
    }

    /**
     * Only plans without a daily limit lose their timing here; limited plans keep it so recycle
     * can judge the day's count.
     */
    public void destroy() {
        if (this.exposedLimit <= 0) {
            this.ellispedTime = 0;
            this.timeTick = 0;
        }
    }

    public void onResume() {
        if (this.isPaused) {
            this.isPaused = false;
            if (isExposing()) {
                this.timeTick = System.currentTimeMillis();
            }
        }
    }

    public void setRecommend(Recommend recommend) {
        this.recommend = recommend;
    }

    /**
     * Copies configuration only; exposedCnt, firstRunTime, timeTick and the flags stay, so
     * refreshed settings don't restart the counting.
     */
    public void merge(@NonNull AdPlan other) {
        this.id = other.id;
        this.adPosId = other.adPosId;
        this.adCid = other.adCid;
        this.adType = other.adType;
        this.adMediaId = other.adMediaId;
        this.prior = other.prior;
        this.rateFactor = other.rateFactor;
        this.showTime = other.showTime;
        this.additionInfo = other.additionInfo;
        this.rec_id = other.rec_id;
        this.recommend = other.recommend;
        this.exposedLimit = other.exposedLimit;
    }

    public void doExposed() {
        this.isExposed = true;
        this.exposedCnt++;
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    public int getId() {
        return this.id;
    }

    public AdPlan setId(int i) {
        this.id = i;
        return this;
    }

    /**
     * Acts only when exposing and bound. Example: showTime 5 and i 2 give ellispedTime 3000 and a
     * fresh tick, so isExposedTimeEnough turns true just over 2 seconds later.
     */
    public synchronized void recycleInExpiredTime(int i) {
        if (i > 0) {
            if (isExposing() && this.isBindView) {
                this.timeTick = System.currentTimeMillis();
                this.ellispedTime = (this.showTime * 1000) - (i * 1000);
            }
        }
    }

    /**
     * True only when bound, exposing and total exposure strictly exceeds showTime; showTime 5
     * needs more than 5000 ms.
     */
    public synchronized boolean isExposedTimeEnough() {
        boolean z = true;
        synchronized (this) {
            if (!isExposing() || !this.isBindView) {
                z = false;
            } else if ((this.showTime * 1000) >= this.ellispedTime + (System.currentTimeMillis() - this.timeTick)) {
                z = false;
            }
        }
        return z;
    }

    public boolean isAvailable() {
        if (this.isBindView || this.unSupportedFlag) {
            return false;
        }
        if (this.exposedLimit <= 0) {
            // Plans without a limit stay available unless they are in a permanent slot with a
            // running timer and positive showTime; then they stay available only while time
            // remains. Example: showTime 10, ellispedTime 4000 and 3000 ms since the tick give
            // 7000 < 10000, so true.
            return (this.timeTick <= 0 || this.showTime <= 0 || !isPermanentAD()) ? true : this.showTime * 1000L > this.ellispedTime + (System.currentTimeMillis() - this.timeTick);
        } else if (this.exposedCnt < this.exposedLimit) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized void clicked() {
        this.clicked = true;
    }

    public boolean isClicked() {
        return this.clicked;
    }

    /**
     * Only meaningful while exposing; with timeTick 0 it returns ellispedTime plus the current
     * epoch millis.
     */
    public long exposedTime() {
        return this.ellispedTime + (System.currentTimeMillis() - this.timeTick);
    }

    public int isDebug() {
        return this.debugMode;
    }

    public AdPlan setDebugMode(int i) {
        this.debugMode = i;
        return this;
    }
}
