// Stand-in for the host's UI exception.
package com.ibm.rfidic.ui.common;

public class RFIDICUIException extends Exception {

    public RFIDICUIException(String message, Throwable cause) {
        super(message, cause);
    }
}
