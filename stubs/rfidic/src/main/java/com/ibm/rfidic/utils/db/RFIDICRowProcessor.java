// Stand-in for the host's row processor: the commons-dbutils basic one, shared.
package com.ibm.rfidic.utils.db;

import org.apache.commons.dbutils.BasicRowProcessor;

public class RFIDICRowProcessor extends BasicRowProcessor {

    private static final RFIDICRowProcessor INSTANCE = new RFIDICRowProcessor();

    public static RFIDICRowProcessor instance() {
        return INSTANCE;
    }
}
