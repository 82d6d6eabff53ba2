/*
 * Picks an item at random, with probability proportional to its integer rate. addItems turns rates
 * into running totals, stores the list in descending order and keeps the largest total in
 * totalRate. pick draws a number from 1 to totalRate and walks the list. Batches may be added at
 * any time between picks.
 */
package com.fenbetec.ad.weighted;

import com.fenbetec.ad.AdLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class WeightedRandom<T> {
    int totalRate = 0;
    List<WeightedItem<T>> items = new ArrayList<>();
    public WeightedRandom() {}
    /**
     * Overwrites the passed items' rate fields. Adding A:1, B:3, C:6 to an empty picker gives
     * totals 1, 4, 10 and stores [C10, B4, A1]. Because start is at least 1, the first item keeps
     * its own rate.
     */
    public void addItems(List<WeightedItem<T>> item) {
        if (item == null || item.isEmpty()) {
            return;
        }
        int start = Math.max(1, items.size());
        // Earlier items are already cumulative in descending order; restore ascending order first.
        Collections.reverse(items);
        items.addAll(item);
        if (items == null || items.isEmpty()) {
            return;
        }
        for (int i = start; i < items.size(); ++i) {
            items.get(i).rate += items.get(i - 1).rate;
        }
        totalRate = items.get(items.size() - 1).rate;
        Collections.reverse(items);
        StringBuilder builder = new StringBuilder();
        for (WeightedItem<T> i : items) {
            builder.append(" t:[" + i.rate + " ," + i.data+"]");
        }
        AdLogger.log("ADD："+builder.toString());
    }

    public T pick() {
        if (items == null || items.isEmpty()) {
            return null;
        }
        // A zero or negative total falls back to a uniform pick.
        if (totalRate <= 0) {
            return items.get(new Random().nextInt(items.size())).data;
        }
        int rand = new Random().nextInt(totalRate) + 1;
        // items holds cumulative rates in descending order
        for (int i = 1; i < items.size(); ++i) {
            if (rand > items.get(i).rate) {
                AdLogger.log("ADD："+rand+" ret:"+items.get(i - 1).data);
                return items.get(i - 1).data;
            }
        }
        AdLogger.log("ADD："+rand+" ret:"+items.get(items.size() - 1).data);
        return items.get(items.size() - 1).data;
    }

    public static class WeightedItem<T> implements Serializable {
        T data;
        int rate;
        public WeightedItem(T data, int rate) {
            this.data = data;
            this.rate = rate;
        }
        public T getData() {
            return data;
        }
    }
}
