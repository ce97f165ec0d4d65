// Stand-in for the host's query security context: a user, an organization and the user's groups.
package com.ibm.rfidic.qg.qsm;

import java.util.ArrayList;
import java.util.List;

public class SecurityContext {

    /** The context of the super user, who may see every event. */
    public static final SecurityContext SuperUser = new SecurityContext("SuperUser", null);

    private final String user;
    private final String organization;
    private List<String> userGroups = new ArrayList<String>();

    public SecurityContext(String user, String organization) {
        this.user = user;
        this.organization = organization;
    }

    public List<String> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(List<String> userGroups) {
        this.userGroups = userGroups;
    }

    public String toString() {
        return user + "@" + organization + " " + userGroups;
    }
}
