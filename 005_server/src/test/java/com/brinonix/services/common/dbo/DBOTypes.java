/*
 * Lists the DBO classes that the reflection tests in this package walk. A class left out of ALL
 * escapes both the code-enum scan and the sanity-check scan, which can change their expected
 * counts.
 */
package com.brinonix.services.common.dbo;

/** The DBO classes the tests walk. */
final class DBOTypes {
	static final Class<?>[] ALL = { AccessGroupDBO.class, BOMDBO.class, BOMManifestDBO.class, BuildClassDBO.class,
			BuildDBO.class, CollectorDBO.class, CollectorPropertyDBO.class, CronDBO.class, DataDBO.class,
			EngineDBO.class, EnvironmentDBO.class, EnvironmentEntryDBO.class, FilterDBO.class, FilterPatternDBO.class,
			GeoDBO.class, InterfaceDBO.class, LdapDBO.class, LogDBO.class, ManifestDBO.class,
			ManifestPropertyDBO.class, MessageDBO.class, NoteDBO.class, ProjectDBO.class, ResultDBO.class,
			ScopeDBO.class, SelectorDBO.class, SelectorPropertyDBO.class, SemaphoreDBO.class, ServerAuthDBO.class,
			ServerDBO.class, SessionDBO.class, StepDBO.class, SysConfigDBO.class, TagVarDBO.class, TemplateDBO.class,
			TimeZoneDBO.class, UserDBO.class };

	/**
	 * Private constructor: the class only holds the ALL constant.
	 */
	private DBOTypes() {
	}
}
