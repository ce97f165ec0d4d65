package com.brinonix.report;

import com.brinonix.report.user.User;

/* Utility class to assist in managing permission checks */

public class PermissionsHelper {
    
    /**
     * Permission names passed to hasPublicPermission.
     */
    public static final String READ_PERM_KEY   = "ReadPublicReports";
    public static final String SAVE_PERM_KEY   = "SavePublicReports";
    public static final String EDIT_PERM_KEY   = "EditPublicReports";
    public static final String DELETE_PERM_KEY = "DeletePublicReports";
    
    public static final String SAVE_XML_PERM_KEY    = "SavePublicXML";
    public static final String RENAME_XML_PERM_KEY = "RenamePublicXML";
    public static final String DELETE_XML_PERM_KEY = "DeletePublicXML";
    public static final String CONFIG_XML_PERM_KEY  = "ConfigurePublicXML";

    /**
     * check operation on public library permission
     * @param permission - operation
     * @param user - user to check
     * @return boolean
     */
    public static boolean hasPublicPermission(String permission, User user) {
        // User must be non-null. The result depends only on the user's access object, not on the
        // library.
        return user.getAccess().canDo(permission);
    }    
}
