/*
 * Serves the template API commands: invoke routes each request code to one handler, which reads
 * parameters from the APIRequest, calls TemplateManager with the connection's ServerContext and
 * writes the result back on the connection under template.LIST or template.DBO. The create, delete
 * and update handlers each check a permission on the context's AuthContext and log an audit entry
 * after the manager call returns. Create and update rebuild a TemplateDBO from the request's
 * template.DBO array through getReqDBO. The locks map names the template data lock for exactly
 * those three write codes, and getRequiredLocks reports it per code.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.TemplateDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.TemplateManager;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateCommands extends AbstractCommandProvider {
    /**
     * Single shared provider; the private constructor keeps this the only instance.
     */
    public static final TemplateCommands instance = new TemplateCommands();

    private TemplateCommands(){}

    /**
     * Each code here has a matching case in invoke. A code added to this list without a case there
     * falls through to unknownCommand.
     */
    private static final int[] COMMAND_LIST = new int[]{
            2817,
            2818,
            2819,
            2833,
            2834,
            2835,
    };

    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    // Map of required locks
    private static Map<Integer, RequiredLockList> locks = new HashMap<Integer, RequiredLockList>();

    static {
        // Only the create, delete and update codes are mapped, and each of them needs the template
        // data lock alone.
        locks.put(2833, new RequiredLockList(new Lock[]{Lock.TEMPLATE_DATA_LOCK}));
        locks.put(2834, new RequiredLockList(new Lock[]{Lock.TEMPLATE_DATA_LOCK}));
        locks.put(2835, new RequiredLockList(new Lock[]{Lock.TEMPLATE_DATA_LOCK}));
    }

    @Override
    public RequiredLockList getRequiredLocks(int command) {
        // The three read codes have no key, so HashMap.get returns null for them.
        return locks.get(command);
    }

    public void invoke(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        int cmd = req.getCommand();
        switch (cmd) {
            case 2817:
                findTemplateAll(conn, req); break;
            case 2818:
                findTemplateByProject(conn, req); break;
            case 2819:
                findTemplateById(conn, req); break;
            case 2833:
                createTemplate(conn, req); break;
            case 2834:
                deleteTemplate(conn, req); break;
            case 2835:
                updateTemplate(conn, req); break;
            default:
                throw unknownCommand(cmd);
        }
    }

    /**
     * Lists every template with its body included, because getBody is fixed to true.
     */
    private void findTemplateAll(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        boolean getBody = true;
        List<TemplateDBO> list = TemplateManager.findAll(ctx, getBody);
        conn.writeEntry("template.LIST", list);
    }

    private void findTemplateById(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        boolean getBody = true;
        // All three lookup keys are required. A missing project id defaults to -1 and fails the
        // check, so 0 is the lowest accepted id. Name and locale fail when absent or empty. stepId
        // is optional and defaults to 0.
        int projectId = req.getInt("template.projectId", -1);
        if ( projectId < 0) {
            throw APIException.invalid("Project", "ID");
        }
        String templateName = req.getString("template.name", null);
        if (TextUtils.isEmpty(templateName)) {
            throw APIException.invalid("Template", "Name");
        }
        String locale = req.getString("template.locale", null);
        if (TextUtils.isEmpty(locale)) {
            throw APIException.invalid("Template", "Locale");
        }
        int stepId = req.getInt("template.stepId", 0);
        TemplateDBO dbTemplate = TemplateManager.findById(ctx, templateName,
                projectId, stepId, locale, getBody);
        conn.writeEntry("template.DBO", dbTemplate);
    }

    private void findTemplateByProject(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        boolean getBody = true;
        int projectId = req.getInt("template.projectId", -1);
        if ( projectId < 0) {
            throw APIException.invalid("Project", "ID");
        }
        List<TemplateDBO> list = TemplateManager.findByProject(ctx, projectId, getBody);
        conn.writeEntry("template.LIST", list);
    }

    private void createTemplate(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        // The DBO is read before the permission check. A request without template.DBO therefore
        // fails as missing even when the caller lacks AddTemplate.
        TemplateDBO template = getReqDBO(req);
        try {
            ctx.getAuthContext().checkPerm(Permission.AddTemplate);
            conn.writeEntry("template.DBO", TemplateManager.create(ctx, template));
            // The audit entry is written only after create returns and its result has been written
            // to the connection; a failure in either step skips it.
            ctx.logAudit("TemplateCreated", template.getName());
        } finally {
        }
    }

    private void deleteTemplate(APIServerConnection conn, APIRequest req)
            throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        // Permission is checked before any parameter is read. The keys and their rules match
        // findTemplateById, and nothing is written back on success.
        ctx.getAuthContext().checkPerm(Permission.DeleteTemplate);
        try {
            int projectId = req.getInt("template.projectId", -1);
            if ( projectId < 0) {
                throw APIException.invalid("Project", "ID");
            }
            String templateName = req.getString("template.name", null);
            if (TextUtils.isEmpty(templateName)) {
                throw APIException.invalid("Template", "Name");
            }
            String locale = req.getString("template.locale", null);
            if (TextUtils.isEmpty(locale)) {
                throw APIException.invalid("Template", "Locale");
            }
            int stepId = req.getInt("template.stepId", 0);
            TemplateManager.delete(ctx, projectId, stepId, templateName, locale);
            ctx.logAudit("TemplateDeleted", templateName);
        } finally {
        }
    }

    private void updateTemplate(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        TemplateDBO template = getReqDBO(req);
        try {
            try {
                ctx.getAuthContext().checkPerm(Permission.UpdateTemplate);
                conn.writeEntry("template.DBO",  TemplateManager.update(ctx, template));
                ctx.logAudit("TemplateUpdated", template.getName());
            } catch (APIException apie) {
                ctx.logAudit( "TemplateNoUpdate");
                throw apie;
            }
        } finally {
        }
    }
    /**
     * Turns the template.DBO array from the request into a new TemplateDBO. An absent array gives
     * a missing-parameter error rather than a null result.
     */
    private TemplateDBO getReqDBO(APIRequest req)
            throws APIException {
        Object[] data = req.getArray("template.DBO");
        if (data == null) {
            throw APIException.missing("template.DBO");
        }
        return new TemplateDBO().fromArray(data);
    }
}
