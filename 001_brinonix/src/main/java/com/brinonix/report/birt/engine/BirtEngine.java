package com.brinonix.report.birt.engine;

import com.brinonix.birt.QREngine;
import com.brinonix.report.resources.BFResourceLocator;

import javax.servlet.ServletContext;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformServletContext;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;

/**
 * Holds the one report engine of the web app. The BIRT platform is started once, by QREngine.
 */
public class BirtEngine {

	private static IReportEngine birtEngine = null;

	public static synchronized IReportEngine getBirtEngine(ServletContext servletContext) {
		if (birtEngine == null) {
			QREngine.getDesignEngine(servletContext);
			EngineConfig config = new EngineConfig();
			config.setPlatformContext(new PlatformServletContext(servletContext));
			config.setResourceLocator(new BFResourceLocator(servletContext));
			IReportEngineFactory factory = (IReportEngineFactory) Platform
					.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
			birtEngine = factory.createReportEngine(config);
		}
		return birtEngine;
	}
}
