/*
 * Runs a loopback HTTP server on a free port whose single root context hands every exchange to a
 * Rule; when the rule returns false, the request goes to AppTestBase.server at the same path and
 * its reply is copied back. Tests point the app at the address from cgi(), and rules answer with
 * send() for whole or chunked bodies or cut() for truncated ones. idle() lets a test wait until no
 * thread is running a given class's code.
 */
package com.garrenor.joke;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

/** A server in front of the stand-in one, at the same paths: its rule answers some requests itself (late, cut off, ...), the rest are passed on. */
public final class Relay {
	public interface Rule {
		/** Answers the request and returns true, or returns false to pass it on; throwing drops the connection. */
		boolean answer(HttpExchange ex) throws Exception;
	}

	/** Starts one on a free port; stop it with stop(0). */
	public static HttpServer start(Rule rule) throws IOException {
		// Port 0 makes the system choose a free port, and binding to loopback keeps it off other
		// interfaces.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool gives each exchange its own thread, so a rule that answers late does not
		// hold up other requests.
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.createContext("/", ex -> {
			try {
				if (!rule.answer(ex)) {
					pass(ex);
				}
			} catch (IOException | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
		http.start();
		return http;
	}

	/** Its address for UrlBuilder.setCgiRoot. */
	public static String cgi(HttpServer relay) {
		// The port is the one chosen at start; the path ends in /interface/, which pass() strips
		// from the server's base URL.
		return "http://127.0.0.1:" + relay.getAddress().getPort() + "/interface/";
	}

	/** The stand-in server's answer to the same request. */
	public static void pass(HttpExchange ex) throws IOException {
		// The request URI already begins with /interface/ and carries the query, so
		// host:port/interface/ becomes host:port plus that URI.
		URL url = new URL(AppTestBase.server.baseUrl().replace("/interface/", "") + ex.getRequestURI());
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod(ex.getRequestMethod());
		// Only Content-Type is copied; every other request header is left out.
		if (ex.getRequestHeaders().containsKey("Content-Type")) {
			c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
		}
		if (ex.getRequestMethod().equals("POST")) {
			c.setDoOutput(true);
			c.getOutputStream().write(ex.getRequestBody().readAllBytes());
		}
		// Statuses of 400 and above have their body in the error stream, which can be null, and
		// then an empty body is sent.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		send(ex, c.getResponseCode(), in == null ? new byte[0] : in.readAllBytes(), false);
	}

	/** Sends the body whole, with its length or (chunked) without. */
	public static void send(HttpExchange ex, int status, byte[] body, boolean chunked) throws IOException {
		// For sendResponseHeaders 0 means chunked and -1 means no body, so an empty fixed-length
		// body must use -1.
		ex.sendResponseHeaders(status, chunked ? 0 : body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Sends the first half of the body, then drops the connection (the length is given, or it is chunked). */
	public static void cut(HttpExchange ex, byte[] body, boolean chunked) throws IOException {
		// The full length is announced (or chunked is used), but only the first body.length / 2
		// bytes are written, e.g. 5 of 11; the flush gets them to the client before the throw
		// drops the connection.
		ex.sendResponseHeaders(200, chunked ? 0 : body.length);
		ex.getResponseBody().write(Arrays.copyOf(body, body.length / 2));
		ex.getResponseBody().flush();
		throw new IOException("connection dropped");
	}

	/** No thread of the app runs code of that class (e.g. a download that has been answered). */
	public static boolean idle(Class<?> cls) {
		// Matches any frame of any live thread, the test's own included, whose text contains the
		// class name followed by a dot; frames of nested classes (Name$Inner) do not match.
		return Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains(cls.getName() + "."));
	}
}
