package com.android.dxtop.launcher;

/**
 * Common base interface for various tables.
 */
public interface BaseColumns {
    /**
     * Column names shared by the tables: the row id and the row count.
     */
    public static final String _ID = "_id";

    public static final String _COUNT = "_count";
}
