/*
 * Catalog entry that doubles as a lookup probe. createWithId and createWithOrder build chapters
 * carrying only one key, and equals lets such a probe match a full chapter in list searches.
 */
package com.pelsatra.reader.read.page2;

import java.io.Serializable;

/**
 * One catalog entry. Field names are those of dir.info (Gson), so they must not change. sort is
 * the 1-based order from the server's "order".
 */
public class Chapter implements Serializable {
    public int id;
    public String title;
    public int sort;
    public int isVip;

    public Chapter() {
    }

    /**
     * A probe that matches the chapter with this id.
     */
    public static Chapter createWithId(int id) {
        Chapter chapter = new Chapter();
        chapter.id = id;
        return chapter;
    }

    /**
     * A probe that matches the chapter with this 1-based order.
     */
    public static Chapter createWithOrder(int order) {
        Chapter chapter = new Chapter();
        chapter.sort = order;
        return chapter;
    }

    /**
     * Two chapters that both carry an id are equal when the ids are; otherwise (a probe made by
     * order) they are equal when the sorts are.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Chapter)) return false;
        Chapter other = (Chapter) obj;
        // An id of 0 counts as absent: createWithOrder(3) equals {id 42, sort 3}, while two
        // chapters whose ids and sorts are both 0 are equal only when they are the same object.
        if (id != 0 && other.id != 0) return id == other.id;
        return sort != 0 && sort == other.sort;
    }

    @Override
    public int hashCode() {
        // Probes match by id or by sort, so no field can take part in the hash.
        return 0;
    }
}
