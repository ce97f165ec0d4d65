/*
 * Stores, reads, changes and removes message templates through named prepared statements on the
 * context's DBConnection, and keeps each template's body text in a separate block that is
 * referenced by a body key. A template is keyed by project id, step id, name and locale. The
 * "live" copies of those four fields record the key as it was last stored, so update can still
 * find the existing row after the key fields are edited. The finders build their results through
 * buildTemplate, which expects a fixed column order. The writers run sanityCheck and a findById
 * collision lookup before they touch the block or the row.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.TemplateDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class TemplateManager {

    /**
     * Keys handed to DBConnection.prepare to select a stored statement; each method binds its
     * parameters in the order that the statement behind its key expects.
     */
    private static final String TEMPLATE_ADD = "template.add";
    private static final String TEMPLATE_DELETE = "template.delete";
    private static final String TEMPLATE_FIND_ALL = "template.find.all";
    private static final String TEMPLATE_FIND_ID = "template.find.id";
    private static final String TEMPLATE_FIND_PIDSID = "template.find.pidsid";
    private static final String TEMPLATE_UPDATE = "template.update";

    private TemplateManager() { }

    /**
     * Throws on the first field that fails. A step id of 0 is accepted, and a project id of 0 is
     * accepted without any lookup, so the only check that reaches the database is
     * ProjectManager.exists for a positive project id.
     */
    public static void sanityCheck(ServerContext ctx, String name, int projectId, int stepId, String locale) throws ServiceException {
        if (TextUtils.isEmpty(name))
            throw APIException.invalid("Template","Name");
        // The short-circuit means a project id of 0 never queries ProjectManager, while a negative
        // id fails before any lookup.
        if (projectId < 0 || (projectId != 0 && !ProjectManager.exists(ctx, projectId)))
            throw APIException.invalid("Project","ID");
        if (stepId < 0)
            throw APIException.invalid("Step","ID");
        if (TextUtils.isEmpty(locale))
            throw APIException.invalid("Template", "Locale");
    }

    /**
     * Maps the current result-set row, columns 1 to 8 in the order project, name, description,
     * from, subject, body key, step and locale. With getBody false no block lookup is made and the
     * body text is not set here.
     */
    public static TemplateDBO buildTemplate(ServerContext ctx, ResultSet rs, boolean getBody) throws DBException {
        DBConnection dbc = ctx.getDBConnection();
        TemplateDBO template = new TemplateDBO();
        // + 1-based
        template.setProjectId(dbc.getInt(rs,1));
        template.setName(dbc.getString(rs,2));
        template.setDescription(dbc.getString(rs,3));
        template.setFrom(dbc.getString(rs,4));
        template.setSubject(dbc.getString(rs,5));
        template.setBodyKey(dbc.getString(rs,6));
        template.setStepId(dbc.getInt(rs,7));
        template.setLocale(dbc.getString(rs,8));
        // This costs one BlockManager lookup per row, so a finder called with getBody true makes
        // one extra read for each template it returns.
        if (getBody)
            template.setBodyText(BlockManager.findById(ctx, template.getBodyKey()));
        // Copying the key into the live fields marks the object as matching its stored row, so it
        // can go straight to update.
        template.setLiveLocale(template.getLocale());
        template.setLiveName(template.getName());
        template.setLiveProjectId(template.getProjectId());
        template.setLiveStepId(template.getStepId());
        return template;
    }

    /**
     * Rejects project 0 even though sanityCheck allows it, so templates under project 0 cannot be
     * created here. The body block is created before the row, because the key that
     * BlockManager.create returns is bound as parameter 6.
     */
    public static TemplateDBO create(ServerContext ctx, TemplateDBO template) throws ServiceException {
        template.checkDead();
        sanityCheck(ctx, template.getName(), template.getProjectId(), template.getStepId(), template.getLocale());
        if (template.getProjectId() == 0)
            throw APIException.invalid("Project","ProjectId");
        // Passes getBody false because only the existence of the key matters here, which avoids a
        // block read.
        if (TemplateManager.findById(ctx, template.getName(), template.getProjectId(), template.getStepId(), template.getLocale(), false) != null)
            throw template.collision("Id", template.getName());
        template.setBodyKey(BlockManager.create(ctx, template.getBodyText()));
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(TEMPLATE_ADD);
        try {
            dbc.setInt(ps, 1, template.getProjectId());
            dbc.setString(ps, 2, template.getName());
            dbc.setString(ps, 3, template.getDescription());
            dbc.setString(ps, 4, template.getFrom());
            dbc.setString(ps, 5, template.getSubject());
            dbc.setString(ps, 6, template.getBodyKey());
            dbc.setInt(ps, 7, template.getStepId());
            dbc.setString(ps, 8, template.getLocale());
            dbc.execute(ps);
            // The live fields are set only after execute returns, so a failed insert leaves them
            // as they were.
            template.setLiveLocale(template.getLocale());
            template.setLiveProjectId(template.getProjectId());
            template.setLiveStepId(template.getStepId());
            template.setLiveName(template.getName());
            return template;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * A template whose live project is 0 may change only its description, from, subject and body.
     * For example, with live project 0 and live step 3, a new step of 4 throws invalid "StepId".
     * The body block is updated before the row.
     */
    public static TemplateDBO update(ServerContext ctx, TemplateDBO template) throws ServiceException {
        template.checkLive();
        sanityCheck(ctx, template.getName(), template.getProjectId(), template.getStepId(), template.getLocale());
        if (template.getLiveProjectId() == 0 && template.getProjectId() != 0)
            throw APIException.invalid("Project","ProjectId");
        if (template.getLiveProjectId() == 0 && template.getLiveStepId() != template.getStepId())
            throw APIException.invalid("Project","StepId");
        if (template.getLiveProjectId() == 0 && !template.getLiveLocale().equals(template.getLocale()))
            throw APIException.invalid("Project","Locale");
        if (template.getLiveProjectId() == 0 && !template.getLiveName().equals(template.getName()))
            throw APIException.invalid("Project","Name");
        // The collision lookup runs only when some key field has changed; with an unchanged key,
        // findById would find the very row being updated.
        if (!template.getName().equals(template.getLiveName()) || template.getProjectId() != template.getLiveProjectId() || template.getStepId() != template.getLiveStepId() || !template.getLocale().equals(template.getLiveLocale())) {
            if (findById(ctx, template.getName(), template.getProjectId(), template.getStepId(), template.getLocale(), false) != null)
                throw template.collision("Id", template.getName());
        }
        // The key returned by BlockManager.update replaces the stored one and is bound as
        // parameter 8.
        template.setBodyKey(BlockManager.update(ctx, template.getBodyKey(), template.getBodyText()));
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(TEMPLATE_UPDATE);
        try {
            dbc.setInt(ps, 1, template.getProjectId());
            dbc.setInt(ps, 2, template.getStepId());
            dbc.setString(ps, 3, template.getName());
            dbc.setString(ps, 4, template.getLocale());
            dbc.setString(ps, 5, template.getDescription());
            dbc.setString(ps, 6, template.getFrom());
            dbc.setString(ps, 7, template.getSubject());
            dbc.setString(ps, 8, template.getBodyKey());
            // - Original fields --------------------
            dbc.setInt(ps, 9, template.getLiveProjectId());
            dbc.setInt(ps, 10, template.getLiveStepId());
            dbc.setString(ps, 11, template.getLiveName());
            dbc.setString(ps, 12, template.getLiveLocale());
            dbc.execute(ps);
            // After a successful update the new key becomes the live key, so a later update on the
            // same object targets the renamed row.
            template.setLiveLocale(template.getLocale());
            template.setLiveProjectId(template.getProjectId());
            template.setLiveStepId(template.getStepId());
            template.setLiveName(template.getName());
            return template;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Returns an empty list when the statement yields no rows.
     */
    public static List<TemplateDBO> findAll(ServerContext ctx, boolean getBody) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(TEMPLATE_FIND_ALL);
        try {
            ResultSet rs = dbc.query(ps);
            List<TemplateDBO> list = new ArrayList<TemplateDBO>();
            while (dbc.next(rs))
                list.add(buildTemplate(ctx, rs, getBody));
            return list;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Runs sanityCheck first, so an invalid key throws instead of returning null. Reads only the
     * first row and returns null when there is none.
     */
    public static TemplateDBO findById(ServerContext ctx, String name, int projectId, int stepId, String locale, boolean getBody) throws ServiceException {
        sanityCheck(ctx, name, projectId, stepId, locale);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(TEMPLATE_FIND_ID);
        try {
            dbc.setInt(ps, 1, projectId);
            dbc.setInt(ps, 2, stepId);
            dbc.setString(ps, 3, name);
            dbc.setString(ps, 4, locale);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs) ? buildTemplate(ctx, rs, getBody) : null;
        } finally {
            dbc.close(ps);
        }
    }

    public static List<TemplateDBO> findByProject(ServerContext ctx, int projectId, boolean getBody) throws ServiceException {
        // Same as findByStep with a step id of 0.
        return findByStep(ctx, projectId, 0, getBody);
    }

    public static List<TemplateDBO> findByStep(ServerContext ctx, int projectId, int stepId, boolean getBody) throws ServiceException {
        // The "X" values only satisfy the non-empty checks on name and locale, so in effect only
        // the project and step ids are validated.
        sanityCheck(ctx, "X", projectId, stepId, "X");
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(TEMPLATE_FIND_PIDSID);
        try {
            dbc.setInt(ps, 1, projectId);
            dbc.setInt(ps, 2, stepId);
            ResultSet rs = dbc.query(ps);
            List<TemplateDBO> list = new ArrayList<TemplateDBO>();
            while (dbc.next(rs))
                list.add(buildTemplate(ctx, rs, getBody));
            return list;
        } finally {
            dbc.close(ps);
        }
    }

    public static void delete(ServerContext ctx, int projectId, String name, String locale) throws ServiceException {
        // Same as the five-argument delete with a step id of 0.
        TemplateManager.delete(ctx, projectId, 0, name, locale);
    }

    /**
     * Project 0 is rejected as in create. The lookup both supplies the body key and turns a
     * missing template into an invalid "ID" error. The block is deleted before the row.
     */
    public static void delete(ServerContext ctx, int projectId, int stepId, String name, String locale) throws ServiceException {
        sanityCheck(ctx, name, projectId, stepId, locale);
        if (projectId == 0)
            throw APIException.invalid("Project","ProjectId");
        TemplateDBO template = TemplateManager.findById(ctx, name, projectId, stepId, locale, false);
        if (template == null)
            throw APIException.invalid("Template","ID");
        BlockManager.delete(ctx, template.getBodyKey());
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(TEMPLATE_DELETE);
        try {
            dbc.setInt(ps, 1, projectId);
            dbc.setInt(ps, 2, stepId);
            dbc.setString(ps, 3, name);
            dbc.setString(ps, 4, locale);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

}
