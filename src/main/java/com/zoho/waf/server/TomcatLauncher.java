/*
 * Starts an embedded Tomcat serving a web app folder on the loopback address only. It uses a fresh
 * temporary base folder, leaves out the default web.xml (so there is no JSP servlet), and adds a
 * default servlet on "/". The launcher's own class folder is mounted as WEB-INF/classes, and the
 * launcher's class loader is used with parent-first loading. As a result, the servlets and filters
 * Tomcat finds share one copy of the library's classes and static state with the launcher.
 */
package com.zoho.waf.server;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;

/**
 * Runs a web app folder in embedded Tomcat on 127.0.0.1, with the compiled classes of this
 * project as its WEB-INF/classes, so that its @WebServlet classes are found. Usage: PORT
 * [WEBAPP_DIR], the folder defaulting to src/main/webapp.
 */
public class TomcatLauncher {

	/**
	 * Port 0 picks a free one; read it from getConnector().getLocalPort().
	 */
	public static Tomcat start(int port, String webappDir) throws Exception {
		Tomcat tomcat = new Tomcat();
		// Each start gets its own new temporary folder, so two instances never share work files.
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.getConnector().setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// No JSP servlet: only the default servlet, so that unmapped paths still pass the filters.
		tomcat.setAddDefaultWebXmlToWebapp(false);
		StandardContext context = (StandardContext) tomcat.addWebapp("", new File(webappDir).getAbsolutePath());
		// The classes come from this class path, so the web app shares their static state.
		context.setParentClassLoader(TomcatLauncher.class.getClassLoader());
		// Parent-first: a class present in both places is loaded from the launcher's loader, not
		// from WEB-INF/classes.
		context.setDelegate(true);
		WebResourceRoot resources = new StandardRoot(context);
		// The folder or archive that TomcatLauncher itself was loaded from.
		String classes = new File(TomcatLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Pre-resources are checked before the web app's own files, so these classes are mounted
		// at /WEB-INF/classes and annotation scanning sees them.
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", classes, "/"));
		context.setResources(resources);
		Tomcat.addServlet(context, "default", new DefaultServlet());
		// Without this mapping, a path no servlet claims would have no target, and the filter
		// chain would not run for it.
		context.addServletMappingDecoded("/", "default");
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		// await blocks the main thread until the server is shut down. A missing port argument
		// throws an array index exception.
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "src/main/webapp").getServer().await();
	}
}
