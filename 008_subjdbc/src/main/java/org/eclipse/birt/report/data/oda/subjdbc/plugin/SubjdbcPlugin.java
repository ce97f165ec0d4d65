/*
 * Declares a plug-in class that adds nothing to Plugin.
 */
package org.eclipse.birt.report.data.oda.subjdbc.plugin;

import org.eclipse.core.runtime.Plugin;

public class SubjdbcPlugin extends Plugin
{
}
