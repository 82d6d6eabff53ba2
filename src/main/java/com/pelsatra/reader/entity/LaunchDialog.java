/*
 * Stores, per recommendation id, how often a launch dialog has been shown overall and today and
 * whether it was clicked, in the launch_dialog table through ORMLite. It then decides, from limits
 * in a server JSONObject, whether the dialog may show again.
 */
package com.pelsatra.reader.entity;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

@DatabaseTable(tableName = "launch_dialog")
public class LaunchDialog implements Serializable {

    /**
     * rec_id is the primary key, so the table holds one row per recommendation id.
     */
    @DatabaseField(id = true)
    private int rec_id;
    @DatabaseField
    private int has_show;
    @DatabaseField
    private boolean click_flag;
    @DatabaseField
    private int today_show;
    @DatabaseField
    private String show_day;

    public int getRec_id() {
        return rec_id;
    }

    public void setRec_id(int rec_id) {
        this.rec_id = rec_id;
    }

    public int getHas_show() {
        return has_show;
    }

    public void setHas_show(int has_show) {
        this.has_show = has_show;
    }

    public int getToday_show() {
        return today_show;
    }

    public void setToday_show(int today_show) {
        this.today_show = today_show;
    }

    /**
     * Checks in order: a past click blocks the dialog when clicked_pop is 0, then the lifetime cap
     * all_times is checked against has_show, then the daily cap day_times is checked against
     * today_show, but only if show_day equals today's yyyyMMdd date. For example, day_times 2 and
     * today_show 2 block it today, but if show_day holds yesterday's date it returns true. It only
     * reads the counters; callers update them through the setters.
     */
    public Boolean showDialog(@NonNull JSONObject data) {
        if (data == null) return false;
        int all_times = JsonUtils.optInt(data, "all_times");
        int day_times = JsonUtils.optInt(data, "day_times");
        int clicked_pop = JsonUtils.optInt(data, "clicked_pop");
        String today = DateUtil.formatCurrentTime("yyyyMMdd");
        if (clicked_pop == 0 && click_flag)
            return false;
        else if (all_times <= has_show)
            return false;
        else if (today.equals(show_day)) {
            if (day_times <= today_show)
                return false;
        }
        return true;
    }

    public String getShow_day() {
        return show_day;
    }

    public void setShow_day(String show_day) {
        this.show_day = show_day;
    }

    public void setClick_flag(boolean click_flag) {
        this.click_flag = click_flag;
    }
}
