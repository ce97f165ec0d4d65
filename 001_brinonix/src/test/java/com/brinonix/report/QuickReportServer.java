/*
 * Runs the web app in an embedded Jetty server for tests and manual use. start copies the webapp
 * source tree over a working folder under target and, when given a database, rewrites the config
 * line that names it. It then builds a WebAppContext with web.xml, JNDI environment, annotation
 * and jetty-web.xml configuration and starts it. The caller gets the running server and must stop
 * it.
 */
package com.brinonix.report;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.tomcat.util.scan.StandardJarScanner;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Starts the web app at /quickReport on Jetty 9.4 from a copy of src/main/webapp; WEB-INF/jetty-env.xml
 * binds jdbc/build.
 */
public class QuickReportServer {

	/** The folder the app runs from: target/quickReport, or target/<database> for another database. */
	public static File webapp(String database) throws Exception {
		// The code source is the folder or jar holding this class; its grandparent is taken as the
		// module folder.
		File module = new File(QuickReportServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getParentFile().getParentFile();
		return new File(module, "target/" + (database == null ? "quickReport" : database));
	}

	/**
	 * @param database the database to use instead of the one brinonix.conf names, or null
	 */
	public static Server start(int port, String database) throws Exception {
		Path base = webapp(database).toPath();
		Path src = base.getParent().getParent().resolve("src/main/webapp");
		// Files.walk yields each directory before its contents, so folders exist before files are
		// copied into them. Existing files are overwritten, but files that are not in the source
		// stay.
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = base.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Path confFile = base.resolve("WEB-INF/brinonix.conf");
		if (database != null) {
			// (?m) lets ^ and $ match at each line, so only whole lines starting with db_database=
			// are replaced and the rest of the config is kept.
			Files.writeString(confFile, Files.readString(confFile).replaceAll("(?m)^db_database=.*$", "db_database=" + database));
		}
		Server server = new Server(port);
		WebAppContext app = new WebAppContext(base.toString(), "/quickReport");
		// Parent-first loading makes the app use the caller's classes, so static values set before
		// start, such as the daemon poll time, reach it.
		app.setParentLoaderPriority(true);
		app.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new AnnotationConfiguration(),
				new JettyWebXmlConfiguration() });
		// A failed deployment then throws from server.start, instead of leaving a running server
		// whose app is unavailable.
		app.setThrowUnavailableOnStartupException(true);
		StandardJarScanner jars = new StandardJarScanner();
		// The jar scanner stored under this attribute leaves out the class path, so only the
		// webapp's own jars are scanned.
		jars.setScanClassPath(false);
		app.setAttribute("org.apache.tomcat.JarScanner", jars);
		server.setHandler(app);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		// The port comes from the port system property, 8080 by default; join blocks until the
		// server stops.
		start(Integer.getInteger("port", 8080), null).join();
	}
}
