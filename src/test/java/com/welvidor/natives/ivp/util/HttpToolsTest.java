/*
 * Runs HttpTools.post against a local HttpServer that is restarted for each test. The handler
 * records the request body, raw query and Content-Type, then answers JSON that wraps the body.
 * That answer is sent with the status in the status field. One test checks the reply, the UTF-8
 * body, the header and how sessionId is appended to the query. The other checks that a server
 * error or refused connection yields "2", and no active network yields "3".
 */
package com.welvidor.natives.ivp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class HttpToolsTest {
	private HttpServer server;
	private String url;
	/**
	 * These are written on the server's handler thread and read on the test thread, hence
	 * volatile.
	 */
	private volatile String gotBody, gotQuery, gotType;
	private volatile int status = 200;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which url later reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					buf.write(b);
				}
				gotBody = buf.toString("UTF-8");
				gotQuery = ex.getRequestURI().getRawQuery();
				gotType = ex.getRequestHeaders().getFirst("Content-Type");
				// The reply embeds the raw body, so it is valid JSON only when the body is.
				byte[] reply = ("{\"code\":200,\"echo\":" + gotBody + "}").getBytes("UTF-8");
				ex.sendResponseHeaders(status, reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		// The URL already has a query, so the session must be appended after '&'.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/open/open.do?ACID=1002&VERS=3.0.0";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void postSendsBodyAndSessionAndReturnsReply() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String body = "{\"data\":{\"nickname\":\"小明\"}}";

		assertEquals("{\"code\":200,\"echo\":" + body + "}", HttpTools.post(ctx, url, body, "s1 &2"));
		assertEquals(body, gotBody);
		assertEquals("application/json; charset=utf-8", gotType);
		String session = "ACID=1002&VERS=3.0.0&sessionId=";
		assertEquals(session, gotQuery.substring(0, session.length()));
		// "s1 &2" holds a space and an '&', so it must arrive encoded; otherwise it would split
		// into a second parameter.
		assertEquals("s1 &2", URLDecoder.decode(gotQuery.substring(session.length()), "UTF-8"));

		HttpTools.post(ctx, url, body, "");
		// An empty session leaves the query exactly as given.
		assertEquals("ACID=1002&VERS=3.0.0", gotQuery);
	}

	@Test
	public void failuresAnswerErrorCodes() {
		Context ctx = RuntimeEnvironment.getApplication();
		status = 500;
		assertEquals("2", HttpTools.post(ctx, url, "{}", ""));

		server.stop(0);
		// With the server stopped the connection fails, and that answers the same "2" as an HTTP
		// 500.
		assertEquals("2", HttpTools.post(ctx, url, "{}", ""));

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// gotBody is cleared so that assertNull proves no request reached the server once there is
		// no network.
		gotBody = null;
		assertEquals("3", HttpTools.post(ctx, url, "{}", ""));
		assertNull(gotBody);
	}
}
