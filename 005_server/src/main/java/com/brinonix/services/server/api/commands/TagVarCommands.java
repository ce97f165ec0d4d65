/*
 * Handles project tag variable commands, using TagVarManager to find by project, by project and
 * name, or by project and tag id, and to create, delete or update. The find handlers write nothing
 * when the manager returns null. Create and both deletes write a success audit entry; when an
 * APIException is thrown inside their try blocks, they log a failure audit key and rethrow. No
 * locks are taken in this class.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.TagVarDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.manager.TagVarManager;

import java.io.IOException;
import java.util.List;

public class TagVarCommands extends AbstractCommandProvider {

    public static final TagVarCommands instance = new TagVarCommands();

    private TagVarCommands() { }

    /**
     * Each code listed here needs a case in invoke, or the request falls through to
     * unknownCommand.
     */
    private static final int COMMAND_LIST[] = new int[] {
        6145,
        6146,
        6147,
        6161,
        6162,
        6163,
        6164,
    };

    @Override
    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    @Override
    public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        int command = req.getCommand();
        switch (command) {
        case 6145:
            findByPid(conn, req);
            break;
        case 6146:
            findByPidName(conn, req);
            break;
        case 6147:
            findByPidTid(conn, req);
            break;
        case 6161:
            create(conn, req);
            break;
        case 6162:
            deleteByName(conn, req);
            break;
        case 6163:
            deleteByTid(conn, req);
            break;
        case 6164:
            update(conn, req);
            break;
        default:
            throw unknownCommand(command);
        }
    }

    private void findByPid(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext context = conn.getServerContext();
        int projectId = getReqProjectId(req);
        List<TagVarDBO> tags = TagVarManager.findByPid(context, projectId);
        // A null result leaves the response without a tagvar.LIST entry instead of raising an
        // error.
        if (tags == null) {
            return;
        }
        conn.writeEntry("tagvar.LIST", tags);
    }

    private void findByPidName(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext context = conn.getServerContext();
        int projectId = getReqProjectId(req);
        String tagName = getReqTagName(req);
        TagVarDBO tag = TagVarManager.findByPidName(context, projectId, tagName);
        // When no tag matches, nothing is written, so the client sees an absent tagvar.DBO rather
        // than an error.
        if (tag == null) {
            return;
        }
        conn.writeEntry("tagvar.DBO", tag);
    }

    private void findByPidTid(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext context = conn.getServerContext();
        int projectId = getReqProjectId(req);
        int tagId = getReqTagId(req);
        TagVarDBO tag = TagVarManager.findByPidTid(context, projectId, tagId);
        if (tag == null) {
            return;
        }
        conn.writeEntry("tagvar.DBO", tag);
    }

    private void create(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext context = conn.getServerContext();
        // The record is parsed before the try block, so a missing tagvar.DBO is not audited as
        // TagNoAdd.
        TagVarDBO tag = getReqTagVar(req);
        try {
            context.getAuthContext().checkPerm(Permission.AddProjectTagVar);
            conn.writeEntry("tagvar.DBO", TagVarManager.create(context, tag));
            context.logAudit("TagCreated", new String[] {tag.getName(), tag.getProjectId() + ""});
        }
        catch(APIException apie) {
            context.logAudit("TagNoAdd");
            throw apie;
        }
    }

    private void deleteByName(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext context = conn.getServerContext();
        // The permission check is outside the try block here, unlike deleteByTid, so an
        // APIException it raises is not logged as TagNoRem.
        context.getAuthContext().checkPerm(Permission.DeleteProjectTagVar);
        try {
            int projectId = getReqProjectId(req);
            String tagName = getReqTagName(req);
            TagVarManager.delete(context, projectId, tagName);
            // The audit entry records the tag name and the project id.
            context.logAudit("TagDeleted", new String[] {tagName, projectId + ""});
        } catch(APIException apie) {
            context.logAudit("TagNoRem");
            throw apie;
        }
    }

    private void deleteByTid(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext context = conn.getServerContext();
        try {
            context.getAuthContext().checkPerm(Permission.DeleteProjectTagVar);
            int projectId = getReqProjectId(req);
            int tagId = getReqTagId(req);
            // TagVarManager.delete takes a name, so the tag id is first resolved to a tag; an
            // unknown id becomes an invalid-ID error, which the catch block audits.
            TagVarDBO tag = TagVarManager.findByPidTid(context, projectId, tagId);
            if(tag == null)
               throw APIException.invalid("TagVar", "ID");
            TagVarManager.delete(context, projectId, tag.getName());
            // Unlike deleteByName, this audit entry records the tag id rather than the name.
            context.logAudit("TagDeleted", new String[] {tagId + "", projectId + ""});
        } catch(APIException apie) {
            context.logAudit("TagNoRem");
            throw apie;
        }
    }

    private void update(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext context = conn.getServerContext();
        // Update writes no failure audit entry; only the success entry below is logged.
        context.getAuthContext().checkPerm(Permission.EditProjectTagVar);
        TagVarDBO tagVar = getReqTagVar(req);
        // The value returned by the manager is sent back, while the audit entry below uses the
        // name and project id from the request record.
        conn.writeEntry("tagvar.DBO", TagVarManager.update(context, tagVar));
        context.logAudit("TagUpdated", new String[] {tagVar.getName(), tagVar.getProjectId() + ""});
    }

    private TagVarDBO getReqTagVar(APIRequest req) throws APIException {
        // A null array means the tagvar.DBO key was not supplied.
        Object[] data = req.getArray("tagvar.DBO");
        if (data == null) {
            throw APIException.missing("tagvar.DBO");
        }
        return new TagVarDBO().fromArray(data);
    }

    private int getReqProjectId(APIRequest req) throws APIException {
        // The default is 0, so an error is raised only when the value is 0 and the key is absent;
        // an explicit 0 or a negative id is accepted.
        int projectId =  req.getInt("tagvar.pid", 0);
        if (projectId == 0 && !req.containsKey("tagvar.pid")) {
            throw APIException.missing("tagvar.pid");
        }
        return projectId;
    }

    private String getReqTagName(APIRequest req) throws APIException {
        String name =  req.getString("tagvar.name", null);
        // An empty name is reported as missing, the same error as an absent key.
        if (TextUtils.isEmpty(name)) {
            throw APIException.missing("tagvar.name");
        }
        return name;
    }

    private int getReqTagId(APIRequest req) throws APIException {
        int tagId =  req.getInt("tagvar.tid", 0);
        // As with the project id, only an absent key counts as missing, so an explicit tid of 0 is
        // passed through.
        if (tagId == 0 && !req.containsKey("tagvar.tid")) {
            throw APIException.missing("tagvar.tid");
        }
        return tagId;
    }

}
