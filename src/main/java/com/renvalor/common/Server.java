/*
 * Launches the application as an embedded Jetty server serving the web app from src/main/webapp,
 * with JSP support. It also schedules TrialRemainderRobot on a background timer. main first calls
 * start, which builds and starts the server. It then schedules the daily job, logs the bound port
 * and blocks until Jetty stops.
 */
package com.renvalor.common;

import com.renvalor.license.timer.TrialRemainderRobot;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The Class Server.
 * 
 */
public class Server {

	private final static Logger s_logger = LogManager.getLogger(Server.class);

	public static final String PORT_PROPERTY = "port";
	public static final int DEFAULT_PORT = 8080;
	public static final String WEBAPP_DIR = "src/main/webapp";

	/**
	 * The main method.
	 * 
	 * @param args
	 *            the arguments
	 * @throws Exception
	 *             the exception
	 */
	public static void main(String[] args) throws Exception {
		// Integer.getInteger reads the system property "port", as set by -Dport=9090, and falls
		// back to 8080 when the property is missing or not an integer.
		org.eclipse.jetty.server.Server server = start(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
		// The timer is a daemon thread, so it does not keep the JVM alive by itself. It first runs
		// one minute after startup and then every 24 hours.
		new Timer("TrialRemainderRobot", true).schedule(new TrialRemainderRobot(), TimeUnit.MINUTES.toMillis(1), TimeUnit.DAYS.toMillis(1));
		// getLocalPort reports the port actually bound, which matters when start was given 0.
		s_logger.info("Listening on port " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
		// Blocks the main thread until Jetty stops. Without it, main would return and only daemon
		// threads would remain.
		server.join();
	}

	/**
	 * Starts Jetty on the port (0 picks a free one) with the web app of src/main/webapp, whose
	 * WEB-INF/web.xml maps the servlets and filters; JSPs go through Jetty's JSP engine.
	 */
	public static org.eclipse.jetty.server.Server start(int port) throws Exception {
		// Lets AWT classes run on a machine without a display.
		System.setProperty("java.awt.headless", "true");

		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase(WEBAPP_DIR);
		// Classes on the launching classpath win over those packaged in the web app, so both
		// resolve to the same copies.
		context.setParentLoaderPriority(true);
		List<ContainerInitializer> initializers = new ArrayList<>();
		// Jasper is registered as a container initializer, and Jasper needs the InstanceManager
		// attribute. The starter bean runs these initializers when the context starts; without
		// them, JSP requests would fail.
		initializers.add(new ContainerInitializer(new JettyJasperInitializer(), null));
		context.setAttribute("org.eclipse.jetty.containerInitializers", initializers);
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		// Makes server.start throw when the web app fails to deploy, instead of starting with the
		// context marked unavailable.
		context.setThrowUnavailableOnStartupException(true);

		org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(port);
		server.setHandler(context);
		// Registers a shutdown hook so Jetty stops cleanly when the JVM exits.
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}

}
