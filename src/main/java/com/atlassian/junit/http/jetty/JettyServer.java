/*
 * A JUnit rule that runs an embedded Jetty server around each test statement and stops it
 * afterwards, even when the test throws. The constructor settles the listening port through
 * HttpUtils.pickFreePort and copies the path-to-servlet map. startServer registers each mapping in
 * a root context on that port. getBaseUrl and newUri build localhost URLs for tests to call.
 */
package com.atlassian.junit.http.jetty;

import com.atlassian.junit.http.HttpUtils;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public final class JettyServer implements TestRule {

	public static final int PORT = 10000;

	private final int requestedPort;
	private final int port;
	private final ImmutableMap<String, Servlet> servlets;

	public JettyServer() {
		this(PORT);
	}

	public JettyServer(int port) {
		// The default maps every path to a servlet that returns without writing, so any request is
		// accepted with an empty body.
		this(port, Collections.<String, Servlet>singletonMap("/*", new NoOpServlet()));
	}

	public JettyServer(Map<String, Servlet> servlets) {
		this(PORT, servlets);
	}

	public JettyServer(int port, Map<String, Servlet> servlets) {
		this.requestedPort = port;
		this.port = HttpUtils.pickFreePort(port);
		// Copying keeps later changes to the caller's map from reaching the server; copyOf rejects
		// null keys or values.
		this.servlets = ImmutableMap.copyOf(servlets);
	}

	/**
	 * The free port is picked when this instance is constructed, starting from the requested one.
	 * 
	 * @return the port the server listens on
	 */
	public int getPort() {
		return port;
	}

	public String getBaseUrl() {
		return "http://localhost:" + port;
	}

	public String newUri(String path) {
		return getBaseUrl() + (path.startsWith("/") ? "" : "/") + path;
	}

	@Override
	public Statement apply(final Statement base, final Description description) {
		return new Statement() {

			@Override
			public void evaluate() throws Throwable {
				Server server = startServer();
				try {
					base.evaluate();
				} finally {
					// Stopping in finally keeps a failing test from leaving the server running
					// into the next one.
					server.stop();
				}
			}
		};
	}

	private Server startServer() throws Exception {
		Server jettyServer = new Server(port);
		ServletContextHandler root =
			new ServletContextHandler(jettyServer, "/", ServletContextHandler.SESSIONS);
		for (Map.Entry<String, Servlet> servlet : servlets.entrySet()) {
			root.addServlet(new ServletHolder(servlet.getValue()), servlet.getKey());
		}
		try {
			jettyServer.start();
		} catch (Exception e) {
			// A partially started server is stopped before rethrowing, so its resources don't
			// outlive the failed start.
			jettyServer.stop();
			throw e;
		}
		return jettyServer;
	}

	private static final class NoOpServlet extends HttpServlet {

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			return;
		}
	}
}
