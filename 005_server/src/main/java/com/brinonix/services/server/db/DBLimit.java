/*
 * Immutable offset and row count for a paged query, checked when built: the offset must be zero or
 * more and the limit one or more.
 */
package com.brinonix.services.server.db;

public class DBLimit {
    public final int offset;
    public final int limit;
    
    public DBLimit(int limit) {
        this(0, limit);
    }
    
    public DBLimit(int offset, int limit) {
        if (offset < 0)
            throw new IllegalArgumentException("offset < 0");
        if (limit <= 0)
            throw new IllegalArgumentException("limit <= 0");
        this.offset = offset;
        this.limit = limit;
    }
}
