/*
 * Thread-safe sorted set of LocationFix records tagged with a sort string. The no-argument
 * superclass constructor orders elements by their natural ordering.
 */
package com.velvetec.core;

import java.util.concurrent.ConcurrentSkipListSet;

public final class SortedRecordSet extends ConcurrentSkipListSet<LocationFix> {
    private String sort;

    public SortedRecordSet(String str) {
        this.sort = str;
    }

    private String getSort() {
        return this.sort;
    }

    /**
     * first() throws NoSuchElementException when the set is empty.
     */
    private LocationFix getFirstRecord() {
        return first();
    }
}
