/*
 * Static data access for step records. Each operation prepares a named statement from the
 * context's DBConnection, binds parameters by position, runs it and closes the statement in a
 * finally block. Rows become StepDBO objects through buildStep, which every finder shares. Command
 * text is kept apart in BlockManager storage under the step's command key, so create, update and
 * delete handle the block as well as the row. Level 0 means open; any other level is checked
 * against the caller's AuthContext before command text is read or a record is changed.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.ProjectDBO;
import com.brinonix.services.common.dbo.StepDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.common.util.UUIDGenerator;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class StepManager
{
  /**
   * Single-character encoding for boolean columns in both directions; on read, any stored
   * character other than 'Y' counts as false.
   */
  private static final char YES = 'Y';
  private static final char NO  = 'N';
  
  /**
   * Keys handed to DBConnection.prepare; the parameter positions each method binds must match the
   * statement its key resolves to.
   */
  public final static String STEP_ACTIVE             = "step.active";
  public final static String STEP_ADD                = "step.add";
  public final static String STEP_DEC_SEQUENCE       = "step.sequence.decrement";
  public final static String STEP_DEC_SEQ_ALL        = "step.sequence.decrement.all";
  public final static String STEP_DELETE             = "step.delete";
  public final static String STEP_DELETE_PROJECT     = "step.delete.project";
  public final static String STEP_EXISTS             = "step.exists";
  public final static String STEP_FIND_PIDDESC       = "step.find.piddesc";
  public final static String STEP_FIND_PIDSID        = "step.find.pidsid";
  public final static String STEP_FIND_PROJECT       = "step.find.project";
  public final static String STEP_FIND_UID           = "step.find.uid";
  public final static String STEP_LEVELS_PID         = "step.levels.pid";
  public final static String STEP_INC_SEQUENCE       = "step.sequence.increment";
  public final static String STEP_INC_SEQ_ALL        = "step.sequence.increment.all";
  public final static String STEP_SET_SEQUENCE       = "step.sequence.set";
  public final static String STEP_UPDATE             = "step.update";
  
  /**
   * Only static members, so the class is never instantiated.
   */
  private StepManager() {}

  /**
   * The caller must already have moved rs onto a row. Columns are read by fixed position, and
   * columns 16 and 20 are never read. When getCmd is false, or the caller lacks the step's level,
   * the command text stays unset while the rest of the record is still filled in.
   */
  public static StepDBO buildStep(ServerContext ctx, ResultSet rs, boolean getCmd) throws ServiceException
  {
    DBConnection dbc = ctx.getDBConnection();
    StepDBO step = new StepDBO();
    step.setUid(dbc.getString(rs, 1));
    step.setProjectId(dbc.getInt(rs, 2));
    step.setStepOrdinal(dbc.getInt(rs, 3));
    step.setEnvironmentId(dbc.getInt(rs, 4));
    step.setFilterSetId(dbc.getInt(rs, 5));
    step.setInlineChainId(dbc.getInt(rs, 6));
    step.setDescription(dbc.getString(rs, 7));
    step.setDirectory(dbc.getString(rs, 8));
    step.setPassNotify(dbc.getString(rs, 9));
    step.setFailNotify(dbc.getString(rs, 10));
    step.setOnFail(StepDBO.OnFail.fromDB(dbc.getChar(rs, 11)));
    step.setResource(dbc.getString(rs, 12));
    step.setThreaded(StepDBO.Threaded.fromDB(dbc.getChar(rs, 13)));
    step.setAbsolute(dbc.getChar(rs, 14) == YES);
    step.setTimeout(dbc.getInt(rs, 15));
    step.setLevel(dbc.getInt(rs, 17));
    step.setBroadcast(dbc.getChar(rs, 18) == YES);
    step.setCommandKey(dbc.getString(rs, 19));
    step.setPassChainId(dbc.getInt(rs, 21));
    step.setFailChainId(dbc.getInt(rs, 22));
    step.setActive(dbc.getChar(rs, 23) == YES);
    step.setPassWait(dbc.getChar(rs, 24) == YES);
    step.setFailWait(dbc.getChar(rs, 25) == YES);
    if (getCmd)
    {
      int level = step.getLevel();
      // A restricted step still comes back with its metadata; only its command text is withheld
      // from a caller who cannot access the level.
      if (level == 0 || ctx.getAuthContext().canAccess(level))
        step.setCommandText(BlockManager.findById(ctx, step.getCommandKey()));
    }
    return step;
  }
  
  /**
   * Create and update share the field and project checks. Create then rejects a duplicate uid or a
   * duplicate description within the project. Update requires the stored row to exist, and the
   * caller must pass both the newly declared level and the stored level.
   */
  private static void sanityCheck(ServerContext ctx, StepDBO step, boolean create) throws ServiceException
  {
    // Ensure that all fields contain valid values
    StepDBO.sanityCheck(step);
    // Unpack the fields we'll need
    int projectId = step.getProjectId();
    String uid = step.getUid();
    String desc = step.getDescription();
    // Verify the parent project reference, this is universally mandatory
    ProjectDBO proj = ProjectManager.findById(ctx, projectId);
    if (proj == null)
      throw APIException.invalid("Project", "ID");
    // Check the specified level if one was given
    int stepLevel = step.getLevel();
    // A nonzero level is checked here, so a caller cannot declare a level it does not hold.
    if (stepLevel != 0)
      ctx.getAuthContext().checkLevel(step.getLevel());
    // Take different paths depending on whether this is a create or update scenario
    if (create)
    {
      // This is a create case, so verify that we don't have collisions on the step
      // GUID or step description
      StepDBO exists = findById(ctx, uid, false);
      if (exists != null)
      {
        throw step.collision("Id", uid);
      }
      exists = findByPidDescription(ctx, projectId, desc, false);
      if (exists != null)
        throw step.collision("Description", desc);
    }
    else
    {
      // This is an update scenario. Invoke the extra checks necessary for this use case, then
      // verify that the description change (if any) doesn't create a collision.
      step.checkLive();
      // Verify the original step level
      StepDBO exists = findById(ctx, uid, false);
      if (exists == null)
        throw APIException.invalid("Step", "ID");
      // If the original data wasn't open, we need to check it (can't assume it was what was given in
      // the update just because the level declare is appropriate...the caller can declare whatever
      // they want but might not be allowed to access the record they want to update).
      if (exists.getLevel() != 0)
        ctx.getAuthContext().checkLevel(exists.getLevel());
      // The lookup runs only when the description changed; otherwise it would find this same step
      // and reject every unchanged update.
      if (!exists.getDescription().equals(desc))
        if (findByPidDescription(ctx, projectId, desc, false) != null)
          throw step.collision("Description", desc);
    }
  }
  
  /**
   * Same as activate with the flag set to false.
   */
  public static void deactivate(ServerContext ctx, String uid) throws ServiceException
  {
    activate(ctx, uid, false);
  }
  
  public static void activate(ServerContext ctx, String uid) throws ServiceException
  {
    activate(ctx, uid, true);
  }
  
  /**
   * findById also returns null when the step's project no longer exists, so such a step is
   * reported as an invalid UID here.
   */
  public static void activate(ServerContext ctx, String uid, boolean active) throws ServiceException
  {
    // Get the step
    StepDBO step = findById(ctx, uid, false);
    // Ensure the step was found
    if (step == null)
      throw APIException.invalid("Step", "UID");
    // Do a level check if necessary
    if (step.getLevel() != 0)
      ctx.getAuthContext().checkLevel(step.getLevel());
    DBConnection dbc = ctx.getDBConnection();
    // Get the prepared statement object and use it to perform the update
    PreparedStatement ps = dbc.prepare(STEP_ACTIVE);
    try
    {
      dbc.setChar(ps, 1, active ? YES : NO);
      dbc.setString(ps, 2, uid);
      dbc.execute(ps);
    }
    finally
    {
      dbc.close(ps);
    }
  }
  
  /**
   * Shifts neighbouring ordinals before inserting.
   */
  public static StepDBO create(ServerContext ctx, StepDBO step) throws ServiceException
  {
    return create(ctx, step, true);
  }
  
  /**
   * Order matters here: the generated uid must be set before sanityCheck tests it for uniqueness,
   * and all checks run before any ordinal shift or block write. With increment set, the ordinal
   * minus one is passed as the aboveHere bound, e.g. 2 for a new step at ordinal 3.
   */
  public static StepDBO create(ServerContext ctx, StepDBO step, boolean increment) throws ServiceException
  {
    // Ensure the step object is clean
    step.checkDead();
    // Create a new GUID for the step and set it as the UID of the step to be inserted
    step.setUid(UUIDGenerator.getInstance().generateHexString());
    // Perform a create-style sanity check, which will verify that the GUID is unique
    sanityCheck(ctx, step, true);
    // Increment the step sequence for adjacent steps to make room for the new step
    if (increment)
      incrementSequence(ctx, step.getStepOrdinal() - 1, step.getProjectId());
    // Write out the command text to block storage and set the command key as necessary
    step.setCommandKey(BlockManager.create(ctx, step.getCommandText()));
    DBConnection dbc = ctx.getDBConnection();
    // Get the prepared statement object and use it to perform the insert
    PreparedStatement ps = dbc.prepare(STEP_ADD);
    try
    {
      dbc.setString(ps, 1, step.getUid());
      dbc.setInt(ps, 2, step.getProjectId());
      dbc.setInt(ps, 3, step.getStepOrdinal());
      dbc.setInt(ps, 4, step.getEnvironmentId());
      dbc.setInt(ps, 5, step.getFilterSetId());
      dbc.setInt(ps, 6, step.getInlineChainId());
      dbc.setString(ps, 7, step.getDescription());
      dbc.setString(ps, 8, step.getDirectory());
      dbc.setString(ps, 9, step.getPassNotify());
      dbc.setString(ps, 10, step.getFailNotify());
      dbc.setChar(ps, 11, step.getOnFail().code);
      dbc.setString(ps, 12, step.getResource());
      dbc.setChar(ps, 13, step.getThreaded().code);
      dbc.setChar(ps, 14, step.getAbsolute() ? YES : NO);
      dbc.setInt(ps, 15, step.getTimeout());
      // Position 16 takes the constant 'N' rather than any StepDBO field.
      dbc.setChar(ps, 16, NO);
      dbc.setInt(ps, 17, step.getLevel());
      dbc.setChar(ps, 18, step.getBroadcast() ? YES : NO);
      dbc.setString(ps, 19, step.getCommandKey());
      dbc.setChar(ps, 20, ' ');   // Always blank
      dbc.setInt(ps, 21, step.getPassChainId());
      dbc.setInt(ps, 22, step.getFailChainId());
      dbc.setChar(ps, 23, step.getActive() ? YES : NO);
      dbc.setChar(ps, 24, step.getPassWait() ? YES : NO);
      dbc.setChar(ps, 25, step.getFailWait() ? YES : NO);
      dbc.execute(ps);
    }
    finally
    {
      dbc.close(ps);
    }
    // The same object is returned, now carrying the generated uid and the block storage key.
    return step;
  }
  
  /**
   * Validation runs before anything is written, so a rejected update leaves both the block and the
   * row untouched. BlockManager.update receives the old key and returns the key stored on the row.
   */
  public static StepDBO update(ServerContext ctx, StepDBO step) throws ServiceException
  {
    // Ensure that input fields pass basic syntax checks
    sanityCheck(ctx, step, false);
    // Write out the command text to block storage and set the command key as necessary
    step.setCommandKey(BlockManager.update(ctx, step.getCommandKey(), step.getCommandText()));
    DBConnection dbc = ctx.getDBConnection();
    // Get the prepared statement object and use it to perform the update
    PreparedStatement ps = dbc.prepare(STEP_UPDATE);
    try
    {
      // Positions sit one lower than in create because the uid moves to the final position as the
      // row selector.
      dbc.setInt(ps, 1, step.getProjectId());
      dbc.setInt(ps, 2, step.getStepOrdinal());
      dbc.setInt(ps, 3, step.getEnvironmentId());
      dbc.setInt(ps, 4, step.getFilterSetId());
      dbc.setInt(ps, 5, step.getInlineChainId());
      dbc.setString(ps, 6, step.getDescription());
      dbc.setString(ps, 7, step.getDirectory());
      dbc.setString(ps, 8, step.getPassNotify());
      dbc.setString(ps, 9, step.getFailNotify());
      dbc.setChar(ps, 10, step.getOnFail().code);
      dbc.setString(ps, 11, step.getResource());
      dbc.setChar(ps, 12, step.getThreaded().code);
      dbc.setChar(ps, 13, step.getAbsolute() ? YES : NO);
      dbc.setInt(ps, 14, step.getTimeout());
      dbc.setChar(ps, 15, NO);
      dbc.setInt(ps, 16, step.getLevel());
      dbc.setChar(ps, 17, step.getBroadcast() ? YES : NO);
      dbc.setString(ps, 18, step.getCommandKey());
      dbc.setChar(ps, 19, NO);
      dbc.setInt(ps, 20, step.getPassChainId());
      dbc.setInt(ps, 21, step.getFailChainId());
      dbc.setChar(ps, 22, step.getActive() ? YES : NO);
      dbc.setChar(ps, 23, step.getPassWait() ? YES : NO);
      dbc.setChar(ps, 24, step.getFailWait() ? YES : NO);
      // Every other column is overwritten, including project id; sanityCheck has already confirmed
      // that project exists.
      dbc.setString(ps, 25, step.getUid());
      dbc.execute(ps);
    }
    finally
    {
      dbc.close(ps);
    }
    return step;
  }
  
  /**
   * The level is checked before anything is removed. The command block is deleted before the row.
   */
  public static void delete(ServerContext ctx, String stepUid) throws ServiceException
  {
    // Get the step
    StepDBO step = findById(ctx, stepUid, false);
    // Ensure the step was found
    if (step == null)
      throw APIException.invalid("Step", "UID");
    // Do a level check
    if (step.getLevel() != 0)
      ctx.getAuthContext().checkLevel(step.getLevel());
    // Delete all the data
    BlockManager.delete(ctx, step.getCommandKey());
    // We're now clear to remove the records
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_DELETE);
    try
    {
      dbc.setString(ps, 1, stepUid);
      dbc.execute(ps);
    }
    finally
    {
      dbc.close(ps);
    }
  }
  
  /**
   * Permissions are checked for the whole project before any step is deleted. Every positive step
   * level is collected, and the levels the caller holds are removed from that set. Example: steps
   * at levels 0, 2 and 5 with caller levels {2} leave {5}, so needLevel(5) is thrown and nothing
   * is deleted. findByProject throws first if the project does not exist.
   */
  public static void deleteByProject(ServerContext ctx, int projectId) throws ServiceException
  {
    // Get a list of all steps associated with the given project
    List<StepDBO> steps = findByProject(ctx, projectId, false);
    // Check all steps to see if we can delete them
    BitSet levels = new BitSet();
    for (StepDBO step : steps)
    {
      int level;
      if ((level = step.getLevel()) > 0)
        levels.set(level);
    }
    levels.andNot(ctx.getAuthContext().getLevels());
    int level;
    // Only levels above 0 are ever set. nextSetBit returns -1 when every level is held, so a
    // positive result is the lowest missing level.
    if ((level = levels.nextSetBit(1)) > 0)
      throw APIException.needLevel(level);
    DBConnection dbc = ctx.getDBConnection();
    for (StepDBO step : steps)
    {
      // The statement is prepared again for each step because the finally block closes it at the
      // end of each pass.
      PreparedStatement ps = dbc.prepare(STEP_DELETE);
      // Delete all the data
      BlockManager.delete(ctx, step.getCommandKey());
      // We're now clear to remove the records
      try
      {
        dbc.setString(ps, 1, step.getUid());
        dbc.execute(ps);
      }
      finally
      {
        dbc.close(ps);
      }
    }
  }
  
  /**
   * Collects the distinct positive levels of a project's steps; zero and negative values are
   * skipped, and an unknown project throws.
   */
  public static BitSet getLevelsByProject(ServerContext ctx, int projectId) throws ServiceException
  {
    // Check to make sure project exists
    if (!ProjectManager.exists(ctx, projectId))
      throw APIException.invalid("Project", "ID");
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_LEVELS_PID);
    try
    {
      dbc.setInt(ps, 1, projectId);
      ResultSet rs = dbc.query(ps);
      BitSet levels = new BitSet();
      while (dbc.next(rs))
      {
        int level = dbc.getInt(rs, 1);
        if (level > 0)
          levels.set(level);
      }
      return levels;
    }
    finally
    {
      dbc.close(ps);
    }
  }
  
  /**
   * Applies the level check by default.
   */
  public static boolean exists(ServerContext ctx, String stepUid) throws ServiceException
  {
    return exists(ctx, stepUid, true);
  }
  
  /**
   * Returns false when no row matches. With checkLevel set, a step the caller cannot access (level
   * from column 1) also reports false.
   */
  public static boolean exists(ServerContext ctx, String stepUid, boolean checkLevel) throws ServiceException
  {
    AuthContext auth = ctx.getAuthContext();
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_EXISTS);
    try
    {
      dbc.setString(ps, 1, stepUid);
      ResultSet rs = dbc.query(ps);
      if (!dbc.next(rs))
        return false;
      else
        return !checkLevel || auth.canAccess(dbc.getInt(rs, 1));
    }
    finally
    {
      dbc.close(ps);
    }
  }
  
  /**
   * Returns null when no row matches, and also when the step's project no longer exists. The
   * project check runs after the statement is closed.
   */
  public static StepDBO findById(ServerContext ctx, String stepUid, boolean getCmd) throws ServiceException
  {
    StepDBO step = null;
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_FIND_UID);
    try
    {
      dbc.setString(ps, 1, stepUid);
      ResultSet rs = dbc.query(ps);
      // step is still null at this point.
      if (!dbc.next(rs))
        return step;
      step = buildStep(ctx, rs, getCmd);
    }
    finally
    {
      dbc.close(ps);
    }
    // step cannot be null here because the no-row case already returned.
    if (!ProjectManager.exists(ctx, step.getProjectId()))
      return null;
    return step;
  }
  
  /**
   * Only the first matching row is used. Like findById, it yields null for a step whose project is
   * gone.
   */
  public static StepDBO findByPidDescription(ServerContext ctx, int projectId, String stepDescription, boolean getCmd) throws ServiceException
  {
    StepDBO step = null;
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_FIND_PIDDESC);
    try
    {
      dbc.setInt(ps, 1, projectId);
      dbc.setString(ps, 2, stepDescription);
      ResultSet rs = dbc.query(ps);
      if (!dbc.next(rs))
        return step;
      step = buildStep(ctx, rs, getCmd);
    }
    finally
    {
      dbc.close(ps);
    }
    if (!ProjectManager.exists(ctx, step.getProjectId()))
      return null;
    return step;
  }
  
  /**
   * Unlike the two finders above, a missing project throws instead of returning null; null means
   * only that no step row matched.
   */
  public static StepDBO findByPidSid(ServerContext ctx, int projectId, int stepId, boolean getCmd) throws ServiceException
  {
    if (!ProjectManager.exists(ctx, projectId))
      throw APIException.invalid("Project", "ID");
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_FIND_PIDSID);
    try
    {
      dbc.setInt(ps, 1, projectId);
      dbc.setInt(ps, 2, stepId);
      ResultSet rs = dbc.query(ps);
      return dbc.next(rs) ? buildStep(ctx, rs, getCmd) : null;
    }
    finally
    {
      dbc.close(ps);
    }
  }

  /**
   * Rows are returned in the order the statement produces them; a project with no steps gives an
   * empty list, not null.
   */
  public static List<StepDBO> findByProject(ServerContext ctx, int projectId, boolean getCmd) throws ServiceException
  {
    if (!ProjectManager.exists(ctx, projectId))
      throw APIException.invalid("Project", "ID");
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_FIND_PROJECT);
    List<StepDBO> steps = new ArrayList<StepDBO>();
    try
    {
      dbc.setInt(ps, 1, projectId);
      ResultSet rs = dbc.query(ps);
      while (dbc.next(rs))
        steps.add(buildStep(ctx, rs, getCmd));
    }
    finally
    {
      dbc.close(ps);
    }
    return steps;
  }
  
  /**
   * Shifts the ordinals of steps in one project, bounded below by aboveHere. No level or existence
   * checks are made.
   */
  public static void incrementSequence(ServerContext ctx, int aboveHere, int projectId) throws ServiceException
  {
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_INC_SEQ_ALL);
    try
    {
      dbc.setInt(ps, 1, aboveHere);
      dbc.setInt(ps, 2, projectId);
      dbc.execute(ps);
    }
    finally
    {
      dbc.close(ps);
    }
  }
  
  /**
   * Bounded form: both aboveHere and belowHere limit which ordinals in the project shift.
   */
  public static void incrementSequence(ServerContext ctx, int aboveHere, int belowHere, int projectId) throws ServiceException
  {
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_INC_SEQUENCE);
    try
    {
      dbc.setInt(ps, 1, aboveHere);
      dbc.setInt(ps, 2, belowHere);
      dbc.setInt(ps, 3, projectId);
      dbc.execute(ps);
    }
    finally
    {
      dbc.close(ps);
    }
  }
  
  /**
   * Opposite of the open-ended incrementSequence, with the same lower bound and project
   * parameters.
   */
  public static void decrementSequence(ServerContext ctx, int aboveHere, int projectId) throws ServiceException
  {
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_DEC_SEQ_ALL);
    try
    {
      dbc.setInt(ps, 1, aboveHere);
      dbc.setInt(ps, 2, projectId);
      dbc.execute(ps);
    }
    finally
    {
      dbc.close(ps);
    }
  }
  
  /**
   * Opposite of the bounded incrementSequence.
   */
  public static void decrementSequence(ServerContext ctx, int aboveHere, int belowHere, int projectId) throws ServiceException
  {
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_DEC_SEQUENCE);
    try
    {
      dbc.setInt(ps, 1, aboveHere);
      dbc.setInt(ps, 2, belowHere);
      dbc.setInt(ps, 3, projectId);
      dbc.execute(ps);
    }
    finally
    {
      dbc.close(ps);
    }
  }
  
  /**
   * Writes one step's ordinal directly, without shifting other steps and without level or
   * existence checks.
   */
  public static void setSequence(ServerContext ctx, String stepUid, int newSequence) throws ServiceException
  {
    DBConnection dbc = ctx.getDBConnection();
    PreparedStatement ps = dbc.prepare(STEP_SET_SEQUENCE);
    try
    {
      dbc.setInt(ps, 1, newSequence);
      dbc.setString(ps, 2, stepUid);
      dbc.execute(ps);
    }
    finally
    {
      dbc.close(ps);
    }
  }
  
  /**
   * data[0] is read as a uid with null as the default; an empty array throws
   * ArrayIndexOutOfBoundsException. An existing step is returned when found, otherwise a blank
   * StepDBO.
   */
  public static StepDBO prototype(ServerContext ctx, Object[] data) throws ServiceException
  {
    String uid = TextUtils.toString(data[0], null);
    if (uid != null)
    {
      StepDBO step = findById(ctx, uid, false);
      if (step != null)
        return step;
    }
    return new StepDBO();
  }
  
  /**
   * Appends " COPY " and the first free counter from 0. Example: for "Build", if "Build COPY 0"
   * exists and "Build COPY 1" does not, the result is "Build COPY 1". Each candidate costs one
   * query.
   */
  public static String generateDescription(ServerContext ctx, int projectId, String oldDescription) throws ServiceException
  {
    String newDescription = oldDescription + " COPY ";
    int i = 0;
    while(findByPidDescription(ctx, projectId, newDescription + i, false) != null)
      ++i;
    return newDescription + i;
  }
}
