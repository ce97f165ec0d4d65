/*
 * Lists the permission tags as enum constants, so a tag read from storage or a request maps to a
 * constant by its exact name.
 */
package com.brinonix.services.common.api;

/**
 * The rights an access level grants. The name is the tag stored in the permission table.
 */
public enum Permission {

	/**
	 * Constant names are the stored tags, so renaming a constant stops lookup from matching rows
	 * that hold the old tag.
	 */
	ActivateProject,
	ActivateSched,
	ActivateServer,
	AddAccess,
	AddAccessMember,
	AddClass,
	AddCollector,
	AddEnvGroup,
	AddEnvGroupValue,
	AddFilterSet,
	AddFilterSetEntry,
	AddInterface,
	AddLevel,
	AddLink,
	AddNote,
	AddProject,
	AddProjectReg,
	AddProjectStep,
	AddProjectTagVar,
	AddSchedule,
	AddSelector,
	AddServer,
	AddServerAuth,
	AddTemplate,
	AddTimeZones,
	AddUser,
	CancelRunning,
	ClobberProject,
	CloneBuild,
	DelProjectReg,
	DeleteAccess,
	DeleteAccessMember,
	DeleteBuildWaiting,
	DeleteClass,
	DeleteCollector,
	DeleteEnvGroup,
	DeleteEnvGroupValue,
	DeleteFilterSet,
	DeleteFilterSetEntry,
	DeleteInterface,
	DeleteLink,
	DeleteNote,
	DeleteProject,
	DeleteProjectStep,
	DeleteProjectTagVar,
	DeleteSchedule,
	DeleteSelector,
	DeleteServer,
	DeleteServerAuth,
	DeleteTemplate,
	DeleteTimeZones,
	DeleteUser,
	EditCollector,
	EditEnvValue,
	EditFilterSetEntry,
	EditInterface,
	EditLevel,
	EditProjectReg,
	EditProjectTagVar,
	EditSchedule,
	EditSelector,
	EditServer,
	EditServerAuth,
	EditTimeZones,
	LockBuild,
	ModifyEnvGroup,
	MoveEnvValue,
	MoveProjectStep,
	PurgeBuild,
	ResetServerUse,
	RestartBuild,
	RunBuild,
	ToggleDefGroup,
	ToggleLink,
	UnlockBuild,
	UpdateAccessMember,
	UpdateClass,
	UpdatePermMember,
	UpdateProject,
	UpdateProjectStep,
	UpdateSysconfig,
	UpdateTemplate,
	UpdateUser,
	ViewLog;

	/**
	 * @return the permission whose tag is name
	 * @throws APIException for an unknown tag
	 */
	public static Permission lookup(String name) throws APIException {
		try {
			// valueOf matches the name exactly and case-sensitively: "RunBuild" gives RunBuild,
			// while "runbuild" fails. A null name also throws.
			return valueOf(name);
		} catch (RuntimeException e) {
			throw APIException.invalid("Permission", "Name");
		}
	}
}
