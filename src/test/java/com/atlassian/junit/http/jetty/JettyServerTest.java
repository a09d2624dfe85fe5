/*
 * Exercises the JettyServer JUnit rule with real HTTP requests: a rule given a path-to-servlet map
 * serves that servlet, a server built without arguments answers with an empty body, and a port
 * argument moves on to the next bindable port. Tests that call apply(...).evaluate() themselves
 * run the server around an anonymous Statement instead of using the rule field.
 */
package com.atlassian.junit.http.jetty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class JettyServerTest {

	@Rule
	public JettyServer server = new JettyServer(ImmutableMap.of("/hello", new HttpServlet() {

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print("hello");
		}
	}));

	@Test
	public void servesTheGivenServletsOnly() throws IOException {
		assertEquals("hello", get(server.newUri("hello")));
		// An unmapped path gives a non-200 code, which get reports as "status 404".
		assertEquals("status 404", get(server.newUri("other")));
	}

	@Test
	public void stopsTheServerWhenTheStatementThrows() throws Throwable {
		JettyServer thrower = new JettyServer();
		final Exception failure = new Exception();
		try {
			thrower.apply(new Statement() {

				@Override
				public void evaluate() throws Exception {
					throw failure;
				}
			}, Description.EMPTY).evaluate();
			fail();
		} catch (Exception e) {
			assertSame(failure, e);
		}
		// Binding and closing a socket here throws if the server still holds the port after the
		// statement failed.
		new ServerSocket(thrower.getPort()).close();
		// Recorded before the second start so that a start that fails on the taken port can be
		// checked for leftover threads.
		int threads = Thread.activeCount();
		try (ServerSocket taken = new ServerSocket(thrower.getPort())) {
			thrower.apply(null, Description.EMPTY).evaluate();
		} catch (IOException e) {
			assertEquals(threads, Thread.activeCount());
		}
	}

	@Test
	public void defaultServerAnswersAnyPathWithAnEmptyBody() throws Throwable {
		final JettyServer noOp = new JettyServer();
		noOp.apply(new Statement() {

			@Override
			public void evaluate() throws IOException {
				assertEquals("", get(noOp.newUri("any/path")));
			}
		}, Description.EMPTY).evaluate();
	}

	@Test
	public void picksTheNextFreePortAndBuildsUrlsOnIt() throws IOException {
		try (ServerSocket taken = new ServerSocket(0)) {
			int port = taken.getLocalPort() + 1;
			// The given port is held by the open socket, so the server is expected to move one
			// port on.
			JettyServer next = new JettyServer(port - 1);
			assertEquals(port, next.getPort());
			assertEquals("http://localhost:" + port + "/a", next.newUri("a"));
			// A leading slash must not change the URL.
			assertEquals(next.newUri("a"), next.newUri("/a"));
		}
	}

	private static String get(String uri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		// Only a 200 response has its body read; any other code becomes "status N", so assertions
		// stay plain string comparisons.
		return connection.getResponseCode() == 200
			? CharStreams.toString(new InputStreamReader(connection.getInputStream(), UTF_8))
			: "status " + connection.getResponseCode();
	}
}
