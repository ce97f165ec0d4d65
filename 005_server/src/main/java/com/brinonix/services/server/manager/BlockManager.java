/*
 * Stores text under a string key as one or more numbered rows, optionally hex-encoded, and
 * reassembles it on read. update either generates a new key or deletes the key's old rows before
 * store writes the new data, split into chunks no longer than the connection's text block size.
 * findById joins a key's rows in query order and decodes each one by its own flag.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.text.Hex;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.common.util.UUIDGenerator;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class BlockManager {

    private static final String BLOCK_ADD = "block.add";
    private static final String BLOCK_DELETE = "block.delete";
    private static final String BLOCK_FIND_ID = "block.find.id";

    private BlockManager() {
    }

    public static void delete(ServerContext ctx, String key) throws DBException {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BLOCK_DELETE);
        try {
            dbc.setString(ps, 1, key);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    public static void delete(ServerContext ctx, List<String> keys) throws DBException {
        if (keys == null || keys.size() == 0) {
            return;
        }
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BLOCK_DELETE);
        try {
            // One prepared statement is reused, and only the key is rebound for each delete.
            for (String key : keys) {
                dbc.setString(ps, 1, key);
                dbc.execute(ps);
            }
        } finally {
            dbc.close(ps);
        }
    }

    public static String findById(ServerContext ctx, String key) throws DBException {
        if (TextUtils.isEmpty(key)) {
            // An empty key and a key with no rows both give an empty string.
            return "";
        }
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BLOCK_FIND_ID);
        try {
            dbc.setString(ps, 1, key);
            final ResultSet rs = dbc.query(ps);
            if (!dbc.next(rs)) {
                return "";
            }
            final String data = getBlockData(dbc, rs);
            // A single row is returned directly, and only a second row brings in the
            // StringBuilder. Rows are appended in result order, so they must arrive in chunk index
            // order for the text to come back intact.
            if (dbc.next(rs)) {
                final StringBuilder sb = new StringBuilder(data);
                do {
                    sb.append(getBlockData(dbc, rs));
                }
                while (dbc.next(rs));
                return sb.toString();
            }
            return data;
        } finally {
            dbc.close(ps);
        }
    }

    private static String getBlockData(DBConnection dbc, ResultSet rs) throws DBException {
        String data = dbc.getString(rs, 4);
        // Column 3 holds the flag written by store and column 4 the chunk text; any positive flag
        // means hex decoding.
        final boolean encoded = dbc.getInt(rs, 3) > 0;
        if (encoded) {
            data = Hex.hexToString(data);
        }
        return data;
    }

    public static String create(ServerContext ctx, String data) throws DBException {
        return update(ctx, null, data, true);
    }

    public static String create(ServerContext ctx, String data, boolean encode) throws DBException {
        return update(ctx, null, data, encode);
    }

    public static String update(ServerContext ctx, String key, String data) throws DBException {
        return update(ctx, key, data, true);
    }

    public static String update(ServerContext ctx, String key, String data, boolean encode) throws DBException {
        if (TextUtils.isEmpty(key)) {
            key = UUIDGenerator.getInstance().generateHexString();
        } else {
            // With an existing key, null data leaves the stored rows untouched. Empty data deletes
            // them and then stores nothing, which clears the key.
            if (data == null) {
                return key;
            }
            delete(ctx, key);
        }
        return store(ctx, key, data, encode);
    }

    private static String store(ServerContext ctx, String key, String data, boolean encode) throws DBException {
        // Nothing is inserted for empty data, but the key is still returned, so a key created with
        // empty data has no rows and reads back as an empty string.
        if(TextUtils.isEmpty(data)) {
            return key;
        }
        final String encoded = encode ? Hex.stringToHex(data) : data;
        int length = encoded.length();
        int offset = 0;
        final DBConnection dbc = ctx.getDBConnection();
        int blockSize = dbc.getTextBlockSize();
        final PreparedStatement ps = dbc.prepare(BLOCK_ADD);
        try {
            dbc.setString(ps, 1, key);
            dbc.setInt(ps, 2, 0);
            dbc.setInt(ps, 3, encode ? 1 : 0);
            // A block size of zero means no limit. Key and flag stay bound across every execute;
            // only the index and text change per chunk.
            if (blockSize == 0 || blockSize >= length) {
                dbc.setString(ps, 4, encoded);
                dbc.execute(ps);
                return key;
            }
            int index = 0;
            // For example, 10 characters with a block size of 4 give rows 0, 1 and 2 holding 4, 4
            // and 2 characters.
            while (offset < length) {
                int len = Math.min(length - offset, blockSize);
                dbc.setInt(ps, 2, index++);
                dbc.setString(ps, 4, encoded.substring(offset, offset + len));
                dbc.execute(ps);
                offset += len;
            }
        } finally {
            dbc.close(ps);
        }
        return key;
    }
}
