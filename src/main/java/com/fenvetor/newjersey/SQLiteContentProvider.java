package com.fenvetor.newjersey;

import android.content.ContentProvider;

/**
 * Base {@link ContentProvider} holding a per-thread transaction flag.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread sees its own value. While unset, get() returns null, not false.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
