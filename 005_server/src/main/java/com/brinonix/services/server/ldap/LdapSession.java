package com.brinonix.services.server.ldap;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.LdapDBO;
import com.brinonix.services.common.ssl.BypassSSLSocketFactory;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.manager.LdapManager;
import com.brinonix.services.server.text.ServerTextUtils;
import com.sun.jndi.ldap.LdapCtxFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LdapSession {
    
    public static final boolean STRICT_LDAPS = !"false".equalsIgnoreCase(System.getProperty("com.brinonix.services.server.ldap.strict"));
    private static final String LDAP = "ldap";
    private static final String LDAPS = "ldaps";
    private static final String SOCKET_FACTORY_KEY = "java.naming.ldap.factory.socket";
    public static final String SUBST_CHAR = "%";
    public static final String AUTH_METHOD = "simple";
    
    
    protected static final Logger log = Logger.getLogger(LdapSession.class.getName());
    private InitialLdapContext ctx;
    private LdapDBO dbo;

    // cache those
    private static HashMap<String, LdapSession> sessionCache = new HashMap<String, LdapSession>();
    
    
    /**
     * Opens an LDAP context for the given domain.
     * 
     * @param domain the domain to connect to
     * @throws ServiceException if any problems retrieving properties from database
     * @throws APIException if any problems obtaining connection itself
     */
    private LdapSession(ServerContext serverCtx, String domain) throws ServiceException {
        if (domain == null) {
            throw new IllegalArgumentException("Null domain");
        }
        
        try {
            dbo = getDomainProperties(serverCtx, domain);
            ctx = new InitialLdapContext(buildConnectionProperties(dbo), null);
        } catch (NamingException ne) {
            log.warning("Login failed - " + ne);
            throw new APIException("APILoginFailed");
        }
    }
    
    /**
     * Gets or creates (and caches) a new LdapSession for for domain.
     * @param domain Domain
     * @return LdapSession for domain retrieved/created from cache or db (newly-constructed)
     * @throws ServiceException on any failure
     */
    public synchronized static LdapSession get(ServerContext serverCtx, String domain) throws ServiceException {
        LdapSession mgr = sessionCache.get(domain);
        
        if (mgr == null) {
            mgr = new LdapSession(serverCtx, domain);
            sessionCache.put(domain, mgr);
        }
        
        return mgr;
    }
    
    /**
     * Resets a previously-used LdapSession.
     * @param domain indicates which session to invalidate (recreate)
     */
    public synchronized static void invalidate(String domain) throws ServiceException {
        LdapSession session = sessionCache.remove(domain);
        if (session == null) {
            return;
        }
        
        try {
            // close the connection
            session.ctx.close();
        } catch (NamingException ne) {
            throw new ServiceException("Couldn't invalidate LDAP Sesison", ne);
        }
    }
    
    public synchronized boolean authenticateUser(String login, String unencryptedPassword) {
        try {
            if (TextUtils.isEmpty(unencryptedPassword)) {
                return false;
            }
            
            String userFQDN = getUserFQDN(login);
            if (userFQDN == null) {
                return false;
            }
            
            // bind with new user name and password
            try {
            ctx.addToEnvironment("java.naming.security.principal", userFQDN);
            ctx.addToEnvironment("java.naming.security.credentials", unencryptedPassword);
            ctx.reconnect(null);
            } finally {
            // now, we must re-bind again to go back to our admin credentials, also after a failed bind
            if (!(TextUtils.isEmpty(dbo.getAdminCN()))) {
                ctx.addToEnvironment("java.naming.security.principal", dbo.getAdminCN());
            } else {
                ctx.removeFromEnvironment("java.naming.security.principal");
            }
            
            if (!(TextUtils.isEmpty(dbo.getEncryptedPassword()))) {
                ctx.addToEnvironment("java.naming.security.credentials", ServerTextUtils.bf_decrypt(dbo.getEncryptedPassword()));
            } else {
                ctx.removeFromEnvironment("java.naming.security.credentials");
            }
            
            ctx.reconnect(null);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "!!!", e);
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks whether an entry with the given DN exists in the directory.
     *  
     * @param fullyQualifiedDN the DN to look up
     * @return true if the lookup found an object, false if not or on error.
     */
    public synchronized boolean exists(String fullyQualifiedDN) {
        try {

            Object found = ctx.lookup(fullyQualifiedDN);
            
            if (log.isLoggable(Level.INFO)) {
                log.info("lookup: domain=" + dbo.getDomain() + " " + fullyQualifiedDN + " -> " + 
                     (found == null ? "(not found)" : found.getClass().getName()));
            }
            return (found != null);
        } catch (NamingException ne) {
            log.warning("Exception during LdapSession.exists(String) : " + ne);
            return false;
        }
    }
    
    public synchronized List<String> getAttributeValues(String fullyQualifiedEntryDN, String attributeName) {
        
        try {
            ArrayList<String> values = null;
            Attributes attrs = ctx.getAttributes(fullyQualifiedEntryDN);
            
            if (attrs != null && attrs.size() > 0) {
                Attribute theAttribute = attrs.get(attributeName);
                if (theAttribute != null) {
                    values = new ArrayList<String>(theAttribute.size());
                    
                    for (int i = 0; i < theAttribute.size(); i++) {
                        values.add((String)theAttribute.get(i));
                    }
                }
            }
            return values;
        } catch (NamingException ne) {
            log.warning("Exception during LdapSession.getAttributeValues(" + fullyQualifiedEntryDN + ", " + attributeName + "). " + ne);
        }
        
        return null;
    }

    public String getAttributeValue(String fullyQualifiedEntryDN, String attributeName) {
        List<String> values = getAttributeValues(fullyQualifiedEntryDN, attributeName);
        return (values != null && values.size() > 0) ? values.get(0) : null;
    }
    
    public LdapDBO getDBO() {
        return dbo;
    }
    
    public InitialLdapContext getContext() {
        return ctx;
    }
    
    public synchronized String getUserFQDN(String userLogin) {
        SearchResult sr = findSingle(this.getDBO().getSearchBase(), singleCharSubstitute(this.getDBO().getUniqueIdentifier(), escapeFilterValue(userLogin)));
        return (sr != null) ? sr.getNameInNamespace() : null;
    }
    
    public synchronized List<String> getGroupFQDNsForUser(String userLogin) {
        String userFQDN = getUserFQDN(userLogin);
        List<String> groupFQDNs = null;

        if (userFQDN != null) {
            // some directories (e.g., OpenLDAP) may offer a direct mapping from a user to the groups that it belongs
            // so we try that first by checking a user record for a group 'membership' attribute

            List<String> groups = getAttributeValues(userFQDN, this.getDBO().getGroupName());
            
            if (groups != null && groups.size() > 0) {
                // great, they offered it up directly, return them!
                groupFQDNs = groups;
            } 
            else {
                // otherwise, there must be a group record with a Group Container and Group Unique Identifier that our searcher can pick out
                // let's go find what we can find!
                
                String groupSearchBase = this.getDBO().getGroupsSearchBase();
                String groupAttributeFilter = this.getDBO().getGroupsUniqueIdentifier(); // e.g., (memberUid=%uid%)
                
                // get the user attribute to use in the filter
                if (groupSearchBase != null && groupAttributeFilter != null) {
                    String userAttributeName = getFieldNameFromSubstitutionExpression(groupAttributeFilter); // e.g., '(memberUid=%uid%)' --> 'uid'
                    if (userAttributeName != null) {
                        // use the user's FQDN to get the attribute value so we have something to find users with in the group records
                        String userAttributeValue = this.getAttributeValue(userFQDN, userAttributeName);
                        if (userAttributeValue == null && groupAttributeFilter.indexOf("%dn%") > 0) // e.g., member=%dn% (OpenLDAP) uses the user's full DN
                            userAttributeValue = userFQDN;

                        if (userAttributeValue != null) {
                            // search under the group search base for all group entries whose filter attribute
                            // matches the user's value, and collect the DNs of those groups
                            NamingEnumeration<SearchResult> ne = findMultiple(groupSearchBase, singleFieldSubstitute(groupAttributeFilter, escapeFilterValue(userAttributeValue)), new String[0]); 
                            try {
                                if (ne != null && ne.hasMore()) {
                                    groupFQDNs = new ArrayList<String>();
                                    
                                    while (ne.hasMore()) {
                                        groupFQDNs.add(ne.next().getNameInNamespace());    // TODO: use attributes instead...
                                    }
                                }
                            } catch (NamingException nex) {
                                log.warning("getGroupFQDNsForUser(" + userLogin + "): " + nex);
                            } finally {
                                closeQuietly(ne);
                            }
                        }
                    }
                }
            }
        }
        
        return groupFQDNs;
    }

    /**
     * Retrieve the domain-specific properties from the database necessary to set up
     * a connection for that domain/directory.
     * 
     * @param serverCtx
     * @param domain
     */
    private static LdapDBO getDomainProperties(ServerContext serverCtx, String domain) throws ServiceException {
        return LdapManager.findById(serverCtx, domain);
    }
    
    /**
     * Build the hashtable of properties used to connect to an LDAP directory.
     * @param dbo
     * @return
     */
    private Hashtable<String,String> buildConnectionProperties(LdapDBO dbo) throws APIException {
        boolean ldaps = LDAPS.equals(dbo.getProtocol());
        String pass = dbo.getEncryptedPassword();
        pass = (TextUtils.isEmpty(pass) ? null : ServerTextUtils.bf_decrypt(pass));
        
        return buildConnectionProperties(ldaps, dbo.getHost(), dbo.getAdminCN(), pass);
    }
    
    /**
     * Gets Hashtable on which to construct InitialLdapContext.
     * 
     * @param ldaps true to construct hashtable with LDAPS properties
     * @param hostPort host:port to connect to
     * @param userDN full user DN for authentication
     * @param unencryptedPassword user password in cleartext
     * @return hashtable of properties for constructing InitialLdapContext
     */
    private Hashtable<String, String> buildConnectionProperties(boolean ldaps, String hostPort, String userDN, String unencryptedPassword) {
        
        String url = ((ldaps ? LDAPS : LDAP)+ "://") + hostPort;
        
        Hashtable<String,String> hash = new Hashtable<String,String>();
        hash.put(Context.INITIAL_CONTEXT_FACTORY, LdapCtxFactory.class.getName()); // com.sun.jndi.ldap.LdapCtxFactory
        hash.put(Context.PROVIDER_URL, url);
        hash.put(Context.SECURITY_AUTHENTICATION, AUTH_METHOD);
        if (!TextUtils.isEmpty(userDN)) {
            hash.put(Context.SECURITY_PRINCIPAL, userDN);
        }
        if (!TextUtils.isEmpty(unencryptedPassword)) {
            hash.put(Context.SECURITY_CREDENTIALS, unencryptedPassword);
        }

        // if we are told to not be strict, install the BypassSSLSocketFactory
        if (! STRICT_LDAPS && ldaps) {
            hash.put(SOCKET_FACTORY_KEY, BypassSSLSocketFactory.CLASS.getName());
        }
        
        return hash;
    }
    
    /**
     * Finds a (possibly recursive) set of entries for a particular search base and search pattern.
     * 
     * @param searchBase the search base of the search
     * @param filter the search pattern (e.g. 'uid=someuser')
     * 
     * @return a NamingEnumeration<SearchResult> on which you can iterate, or null if nothing was found
     */
    private NamingEnumeration<SearchResult> findMultiple(String searchBase, String filter) {
        return findMultiple(searchBase, filter, null);
    }
    
    // as above with the ability to specify return attributes
    private NamingEnumeration<SearchResult> findMultiple(String searchBase, String filter, String[] attributes) {
   
        try {
            SearchControls control = new SearchControls();
            
            if (dbo.getSearchesShouldRecurse()) {
                control.setSearchScope(SearchControls.SUBTREE_SCOPE); // recursive
            }

            control.setReturningAttributes(attributes);
            
            NamingEnumeration<SearchResult> ne = ctx.search(searchBase, filter, control);
            
            return (ne != null && ne.hasMore()) ? ne : null;
        } catch (NamingException nex) {
            log.warning("Exception during LdapSession.findMultiple(" + searchBase + ", " + filter + ") : " + nex);
        }
        
        return null;
    }
    
    /**
     * Find the first entry under a search base matching a filter.
     *  
     * @param searchBase the search base under which to search
     * @param filter the filter to narrow down the search (e.g., uid=someuser)
     * @return the first matching search result, or null if none found
     */
    private SearchResult findSingle(String searchBase, String filter) {
        try {             
            NamingEnumeration<SearchResult> ne = findMultiple(searchBase, filter);
            try {
                return (ne != null && ne.hasMore()) ? ne.next() : null;
            } finally {
                closeQuietly(ne);
            }
        } catch (NamingException nex) {
            log.warning("Exception during LdapSession.findSingle(" + searchBase + ", " + filter + ") : " + nex);
        }
        
        return null;
    }
    
    // closes a search enumeration, logging any problem
    private static void closeQuietly(NamingEnumeration<?> ne) {
        if (ne != null) {
            try {
                ne.close();
            } catch (NamingException nex) {
                log.fine("Exception while closing search results : " + nex);
            }
        }
    }
    
    /**
     * Find an entry under a search base having all of the given attribute values.
     *  
     * @param searchBase the search base under which to search
     * @param attributes the attribute names and values that the entry must match
     * @return the FQDN of the first result that is found, or null if not found.
     */
    public synchronized String findFQDNWithAttributes(String searchBase, Map<String,String> attributes) {
        try {
            BasicAttributes basicAttrs = new BasicAttributes();
            
            for (String key : attributes.keySet()) {
                basicAttrs.put(key, attributes.get(key));
            }
            
            NamingEnumeration<SearchResult> results = ctx.search(searchBase, basicAttrs);
            return (results == null || !(results.hasMore())) ? null : results.next().getNameInNamespace();
        } catch (NamingException nex) {
            log.warning("Exception during LdapSession.findSingleWithAttributes(" + searchBase + ", " + attributes + ") : " + nex);
        }
        
        return null;
    }
    
    private String singleCharSubstitute(String substIntoThisString, String substValue) {
        return substIntoThisString.replaceFirst(SUBST_CHAR, substValue == null ? null : Matcher.quoteReplacement(substValue));
    }
    
    // escapes characters that have a special meaning inside an LDAP search filter value
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private String singleFieldSubstitute(String substIntoThisString, String substValue) {
        String[] arr = substIntoThisString.split(SUBST_CHAR);
        if (arr != null && arr.length >= 2) {
            List<String> stringPieces = Arrays.asList(arr);
            StringBuilder builder = new StringBuilder(stringPieces.get(0));
            builder.append(substValue);
            for (int i = 2; i < stringPieces.size(); i++) {
                builder.append(stringPieces.get(i));
            }
            
            return builder.toString();
        }
        
        return substIntoThisString;
    }
    
    private String getFieldNameFromSubstitutionExpression(String substExpr) {
        String[] arr = substExpr.split(SUBST_CHAR);
        return (arr != null && arr.length >= 2) ? arr[1] : null;
    }
    
}
