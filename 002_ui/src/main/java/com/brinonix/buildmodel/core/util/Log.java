package com.brinonix.buildmodel.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Traces go to java.util.logging; errors to the platform log while the platform runs.
 */
public final class Log {

	private Log() {
	}

	public static void trace(String msg, String className) {
		Logger.getLogger(className).fine(msg);
	}

	public static void errorLogMessage(String msg, int severity, String className, String pluginSymbolicName) {
		if (Platform.isRunning()) {
			Platform.getLog(FrameworkUtil.getBundle(Log.class)).log(new Status(severity, pluginSymbolicName, msg + " [" + className + "]"));
		} else {
			Logger.getLogger(className).log(severity == IStatus.ERROR ? Level.SEVERE : Level.WARNING, msg);
		}
	}

	/** @return the throwable as a status with one child per stack frame, for an ErrorDialog */
	public static IStatus getMultiStatus(Bundle bundle, Throwable t, int severity) {
		String id = bundle.getSymbolicName();
		MultiStatus status = new MultiStatus(id, severity, t.getMessage(), t);
		for (StackTraceElement e : t.getStackTrace()) {
			status.add(new Status(severity, id, e.toString()));
		}
		return status;
	}
}
