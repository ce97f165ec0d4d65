/*
 * Stores interface records and keeps each record's data text in a separate block whose key sits in
 * the row, so every create, update and delete also goes through BlockManager. Reads are filtered
 * by the caller's access level: findById and exists hide rows whose level the auth context cannot
 * access, while collision checks skip that filter. Each loaded or saved InterfaceDBO carries a
 * live ID equal to its stored ID, and update compares the two to detect a rename. A rename also
 * goes through ScopeManager.renameLink after the row is written. Creation can replace the data
 * text with a template payload built from template rows.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.InterfaceDBO;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class InterfaceManager {

    private static final String INTERFACE_ADD              = "interface.add";
    private static final String INTERFACE_DELETE           = "interface.delete";
    private static final String INTERFACE_FIND_ID          = "interface.find.id";
    private static final String INTERFACE_FIND_ALL         = "interface.find.all";
    private static final String INTERFACE_INUSE_SCOPE      = "interface.inuse.scope";
    private static final String INTERFACE_UPDATE           = "interface.update";
    private static final String INTERFACE_UPDATE_RENAME    = "interface.update.rename";
    private static final String INTERFACE_LEVEL            = "interface.level";
    private static final String INTERFACE_EXISTS           = "interface.exists";
    private static final String INTERFACE_FIND_TEMPLATE_IDS = "adaptor.template.list.ids";
    private static final String INTERFACE_GET_TEMPLATE_KEYS = "adaptor.template.get.keys";
    
    private InterfaceManager() {}

    /**
     * Expects the result set already positioned on a row, with columns 1 to 6 holding ID, type
     * code, data key, template, line ID and level, the same order create binds. The live ID is set
     * equal to the ID so a later update sees no rename. When withBlock is true, one extra block
     * lookup fills the data text.
     */
    public static InterfaceDBO buildInterface(ServerContext ctx, ResultSet rs, boolean withBlock) throws DBException {
        DBConnection dbc = ctx.getDBConnection();
        InterfaceDBO face = new InterfaceDBO();
        
        face.setInterfaceId(dbc.getString(rs, 1));
        face.setType(InterfaceDBO.Type.fromDB(dbc.getChar(rs, 2)));
        face.setDataKey(dbc.getString(rs, 3));
        face.setTemplate(dbc.getString(rs, 4));
        face.setLineId(dbc.getInt(rs, 5));
        face.setLevel(dbc.getInt(rs, 6));
        
        face.setLiveInterfaceId(face.getInterfaceId());
        if (withBlock) {
            face.setDataText(BlockManager.findById(ctx, face.getDataKey()));
        }
        return face;
    }
    
    public static InterfaceDBO create(ServerContext ctx, InterfaceDBO face) throws ServiceException {
        face.checkDead();
        InterfaceDBO.sanityCheck(face.getInterfaceId());

        // The level check is turned off so an ID held by an interface the caller cannot see still
        // counts as a collision.
        if (exists(ctx, face.getInterfaceId(), false)) {
            throw face.collision("ID", face.getInterfaceId());
        }
        // Must run before the block is created, because a template replaces the data text that
        // gets stored.
        handleTemplates(ctx,face);
        face.setDataKey(BlockManager.create(ctx, face.getDataText()));
        DBConnection dbc = ctx.getDBConnection();

        PreparedStatement ps = dbc.prepare(INTERFACE_ADD);
        try {
            dbc.setString(ps, 1, face.getInterfaceId());
            dbc.setChar(ps, 2, face.getType().code);
            dbc.setString(ps, 3, face.getDataKey());
            dbc.setString(ps, 4, face.getTemplate());
            dbc.setInt(ps, 5, face.getLineId());
            dbc.setInt(ps, 6, face.getLevel());

            dbc.execute(ps);
            face.setLiveInterfaceId(face.getInterfaceId());
            return face;
        }
        finally {
            dbc.close(ps);
        }
    }

    public static InterfaceDBO update(ServerContext ctx, InterfaceDBO face) throws ServiceException {
        face.checkLive();

        // Loads without the block text because only the existing data key is needed here.
        InterfaceDBO exists = findById(ctx, face.getLiveInterfaceId(), false);
        if (exists == null) {
            throw APIException.invalid("Interface", "ID"); 
        }

        boolean rename = !face.getInterfaceId().equals(face.getLiveInterfaceId());

        if (rename) {
            InterfaceDBO.sanityCheck(face.getInterfaceId());
            if (exists(ctx, face.getInterfaceId(), false)) {
                throw face.collision("ID", face.getInterfaceId());
            }
        }
        // The key returned for the old block and new text replaces whatever data key the caller
        // sent.
        face.setDataKey(BlockManager.update(ctx, exists.getDataKey(), face.getDataText()));
        
        DBConnection dbc = ctx.getDBConnection();

        // The rename statement takes the new ID as an extra first parameter, so the counter shifts
        // every later column. Example: renaming binds seven values with the new ID at 1 and the
        // live ID at 7, while a plain update binds six with the live ID at 6.
        PreparedStatement ps = rename ? dbc.prepare(INTERFACE_UPDATE_RENAME) : dbc.prepare(INTERFACE_UPDATE);
        int column = 1;
        try {
            if (rename) {
                dbc.setString(ps,column++, face.getInterfaceId()); 
            }
            dbc.setChar(ps, column++, face.getType().code);
            dbc.setString(ps, column++, face.getDataKey());
            dbc.setString(ps, column++, face.getTemplate());
            dbc.setInt(ps, column++, face.getLineId());
            dbc.setInt(ps, column++, face.getLevel()); 
            // The live ID is always bound last and is the value that picks out the stored row.
            dbc.setString(ps, column++, face.getLiveInterfaceId());

            dbc.execute(ps);
            
            // The live ID is moved to the new ID only after the row and the links are both
            // renamed, so a failure before this point leaves the object still naming the stored
            // ID.
            if (rename) {
                ScopeManager.renameLink(ctx, face.getLiveInterfaceId(), face.getInterfaceId());
                face.setLiveInterfaceId(face.getInterfaceId());
            }

            return face;
        }
        finally {
            dbc.close(ps);
        }
    }
    
    public static InterfaceDBO findById(ServerContext ctx, String interfaceId) throws ServiceException {
        return findById(ctx, interfaceId, true);
    }
    
    public static InterfaceDBO findById(ServerContext ctx, String interfaceId, boolean withBlock) throws ServiceException {
        InterfaceDBO.sanityCheck(interfaceId);
        DBConnection dbc = ctx.getDBConnection();

        PreparedStatement ps = dbc.prepare(INTERFACE_FIND_ID);
        try {
            dbc.setString(ps, 1, interfaceId);

            ResultSet rs = dbc.query(ps);
            if (!dbc.next(rs)) {
                return null;
            }
            
            // The level is read from column 6 before the object is built, so a row the caller may
            // not access returns null just like a missing row.
            int level = dbc.getInt(rs, 6);
            if (!ctx.getAuthContext().canAccess(level)) {
                return null;
            }            
            return buildInterface(ctx, rs, withBlock);
        }
        finally {
            dbc.close(ps);
        }
    }
    
    public static List<InterfaceDBO> findAll(ServerContext ctx) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();

        PreparedStatement ps = dbc.prepare(INTERFACE_FIND_ALL, ctx);
        try {
            List<InterfaceDBO> list = new ArrayList<InterfaceDBO>();

            ResultSet rs = dbc.query(ps);
            while (dbc.next(rs)) {
                // Each row loads its block text, so N interfaces cost N extra block lookups.
                list.add(buildInterface(ctx, rs, true));
            }
            return list;
        }
        finally {
            dbc.close(ps);
        }
    }

    public static List<String> listTemplateIds(ServerContext ctx) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        
        PreparedStatement ps = dbc.prepare(INTERFACE_FIND_TEMPLATE_IDS, ctx);
        try {
            List<String> list = new ArrayList<String>();
            
            ResultSet rs = dbc.query(ps);
            while (dbc.next(rs)) {
                list.add(dbc.getString(rs, 1));
            }
            return list;
        }
        finally {
            dbc.close(ps);
        }
    }
    
    public static void delete(ServerContext ctx, String interfaceId) throws ServiceException {
        // Loading with the level check means an interface the caller cannot access is reported as
        // an invalid ID rather than deleted.
        InterfaceDBO loadedFace = findById(ctx, interfaceId);
        if (loadedFace == null) {
        	throw APIException.invalid("Interface", "ID");
        }

        DBConnection dbc = ctx.getDBConnection();

        PreparedStatement ps = dbc.prepare(INTERFACE_INUSE_SCOPE);
        try {
            dbc.setString(ps, 1, interfaceId);

            ResultSet rs = dbc.query(ps);
            // Only the first using link, from column 1, is named in the in-use message.
            if (dbc.next(rs)) {
            	MessageDBO inuse = MessageDBO.inUse("Interface", interfaceId, "Link", dbc.getString(rs, 1));
                throw new APIException(inuse);
            }
        }
        finally {
            dbc.close(ps);
        }

        // The block is deleted before the interface row, and both run only after the in-use check
        // has passed.
        BlockManager.delete(ctx, loadedFace.getDataKey());
        
        ps = dbc.prepare(INTERFACE_DELETE);
        try {
            dbc.setString(ps, 1, interfaceId);
            dbc.execute(ps);
        }
        finally {
            dbc.close(ps);
        }
    }
    
    public static int getLevelForInterface(ServerContext ctx, String interfaceId) throws ServiceException {
        InterfaceDBO.sanityCheck(interfaceId);

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(INTERFACE_LEVEL);
        try {
            dbc.setString(ps, 1, interfaceId);
            
            ResultSet rs = dbc.query(ps);
            // Returns -1 when no row matches, and does no access check.
            return dbc.next(rs) ? dbc.getInt(rs, 1) : -1;
        }
        finally {
            dbc.close(ps);
        }
    }
    
    public static boolean exists(ServerContext ctx, String interfaceId) throws ServiceException {
        return exists(ctx, interfaceId, true);
    }
    
    public static boolean exists(ServerContext ctx, String interfaceId, boolean makeLevelCheck) throws ServiceException {
        InterfaceDBO.sanityCheck(interfaceId);

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(INTERFACE_EXISTS);
        try {
            dbc.setString(ps, 1, interfaceId);
            
            ResultSet rs = dbc.query(ps);
            boolean retVal = dbc.next(rs);
            // The ternary binds looser than &&, so this reads as (found && makeLevelCheck) ?
            // canAccess(level) : found. Example: a missing row gives false, a found row without
            // the check gives true, and a found row with the check gives whatever canAccess
            // returns for the level in column 1.
            retVal = retVal && makeLevelCheck ? ctx.getAuthContext().canAccess(dbc.getInt(rs, 1)): retVal;
            return retVal;
        }
        finally {
            dbc.close(ps);
        }
    }

    public static InterfaceDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
        // Needs at least one element in data, and the first element is read as the interface ID. A
        // missing or inaccessible interface falls through to a blank object.
        String interfaceId = TextUtils.toString(data[0], null);

        if (interfaceId != null) {
            InterfaceDBO iface = findById(ctx, interfaceId);
            if (iface != null) {
                return iface;
            }
        }
        return new InterfaceDBO();
    }
    
    public static String getTemplatePayload(ServerContext ctx, String  templateId) throws DBException {
        DBConnection dbc = ctx.getDBConnection();

        PreparedStatement ps = dbc.prepare(INTERFACE_GET_TEMPLATE_KEYS);
        try {
            dbc.setString(ps, 1, templateId);

            ResultSet rs = dbc.query(ps);
            StringBuilder builder  = new StringBuilder();
            // Concatenates column 1 of every returned row in result order; no rows, or only empty
            // values, yield null instead of an empty string.
            while (dbc.next(rs)) {
                builder.append(dbc.getString(rs, 1));
            }
            String payload = builder.toString();
            return (payload != null) && (payload.length() > 0) ? payload : null;
        } finally {
            dbc.close(ps);
        }
    }
    
    private static void handleTemplates(ServerContext ctx, InterfaceDBO face) throws ServiceException {
        String  templateId = face.getTemplate();
        // With no template set, the caller's data text is left as given; with one set, the text is
        // replaced whole and a template with no payload is rejected as an invalid ID.
        if (!TextUtils.isEmpty(templateId)) {
            String xml = getTemplatePayload(ctx, templateId);
            if(xml == null || xml.length() == 0) {
                throw APIException.invalid("InterfaceTemplate", "ID");    
            }
            face.setDataText(xml);            
        }
    }
}
