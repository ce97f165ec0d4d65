// Stand-in for the host's exception for a failed XMLHTTP request.
package com.ibm.rfidic.ui.common;

public class RFIDICXMLHTTPException extends Exception {

    public RFIDICXMLHTTPException(Throwable cause) {
        super(cause);
    }

    public RFIDICXMLHTTPException(String message) {
        super(message);
    }

    public RFIDICXMLHTTPException(String message, Throwable cause) {
        super(message, cause);
    }
}
