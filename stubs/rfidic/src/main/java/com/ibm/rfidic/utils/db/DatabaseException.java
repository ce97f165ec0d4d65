// Stand-in for the host's database exception.
package com.ibm.rfidic.utils.db;

public class DatabaseException extends Exception {

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
