// Stand-in for the host's message catalogue, whose texts are not available: a message is named by its id.
package com.ibm.rfidic.messages;

public class RFIDICMessages {

    public static String getMessage(int id) {
        return "RFIDIC message " + id;
    }
}
