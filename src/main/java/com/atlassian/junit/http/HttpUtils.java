package com.atlassian.junit.http;

import java.io.IOException;
import java.net.ServerSocket;

public final class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * @return the first port from {@code port} up to 65535 that a server socket can bind
	 */
	public static int pickFreePort(int port) {
		for (int candidate = port; candidate <= 65535; candidate++) {
			try (ServerSocket socket = new ServerSocket(candidate)) {
				return candidate;
			} catch (IOException e) {
				// taken; try the next one
			}
		}
		throw new IllegalStateException("No free port from " + port);
	}
}
