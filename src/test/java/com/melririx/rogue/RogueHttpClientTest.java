/*
 * Runs RogueHttpClient against a JDK HttpServer on a free loopback port. Its handlers echo the
 * request, send gzip-encoded text, answer 404 and trickle a slow body. Perform starts a request
 * that completes in the background. finish polls m_nStatus, idling the main looper each round,
 * until it reads successful or error, for at most about five seconds. Results are then read from
 * the client's public status, error, header and data fields.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RogueHttpClient against a server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RogueHttpClientTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException {
		// Port 0 picks a free port; a backlog of 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			// The cookie value is the server's port, so it can be matched exactly in later bodies.
			exchange.getResponseHeaders().add("Set-Cookie", "seat=" + server.getAddress().getPort() + "; Path=/");
			// The echo body joins method, X-Game, Cookie, Content-Type and request body with |. A
			// missing header prints as null.
			String body = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("X-Game")
					+ "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|" + exchange.getRequestHeaders().getFirst("Content-Type")
					+ "|" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			respond(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/gzip", exchange -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write("queen of spades".getBytes(StandardCharsets.UTF_8));
			}
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			respond(exchange, 200, zipped.toByteArray());
		});
		server.createContext("/missing", exchange -> respond(exchange, 404, "gone".getBytes(StandardCharsets.UTF_8)));
		// Streams 20 blocks of 2048 bytes 100 ms apart, about two seconds, so the client can be
		// shut down mid-transfer; errors from the client leaving are ignored.
		server.createContext("/slow", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream os = exchange.getResponseBody()) {
				for (int i = 0; i < 20; i++) {
					os.write(new byte[2048]);
					os.flush();
					Thread.sleep(100);
				}
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
		});
		// A cached pool serves requests in parallel, so the slow handler does not hold up others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void respond(HttpExchange exchange, int nStatus, byte[] body) throws IOException {
		exchange.sendResponseHeaders(nStatus, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static RogueHttpClient perform(String sUrl, String sMethod, String sFile, boolean bSave, byte[] post, String sHeaders)
			throws InterruptedException {
		RogueHttpClient client = new RogueHttpClient();
		// The fourth argument shows up as the multipart boundary in the POST test's Content-Type.
		assertTrue(client.Perform(sUrl, sMethod, sFile, "CARDS", bSave, post, sHeaders));
		finish(client);
		return client;
	}

	private static void finish(RogueHttpClient client) throws InterruptedException {
		for (int i = 0; i < 500 && client.m_nStatus != RogueHttpClient.STATUS_SUCCESSFUL
				&& client.m_nStatus != RogueHttpClient.STATUS_ERROR; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String body(RogueHttpClient client) {
		// Only the first m_nDataLen bytes of m_pData hold the response.
		return new String(client.m_pData, 0, client.m_nDataLen, StandardCharsets.UTF_8);
	}

	/**
	 * The first response's cookie must appear in m_strHeaders but not in the first request. The
	 * second, separate client must send it, so the clients share one cookie store. The lower-case
	 * "get" is accepted as GET.
	 */
	@Test
	public void getSendsHeadersAndSharesCookies() throws InterruptedException {
		RogueHttpClient first = perform(base + "/echo", "GET", "", false, null, "{\"X-Game\":\"hearts\"}");
		assertEquals(RogueHttpClient.STATUS_SUCCESSFUL, first.m_nStatus);
		assertEquals(200, first.m_nHttpStatus);
		assertEquals(RogueHttpClient.SFetchUrlError_Success, first.m_nError);
		String cookie = "seat=" + server.getAddress().getPort();
		assertTrue(first.m_strHeaders.contains(cookie + "; Path=/"));
		assertTrue(body(first).startsWith("GET|hearts|"));
		assertFalse(body(first).contains(cookie));
		RogueHttpClient second = perform(base + "/echo", "get", "", false, null, null);
		assertEquals("GET|null|" + cookie + "|null|", body(second));
	}

	@Test
	public void postsMultipartAndUnzipsAndSaves() throws InterruptedException, IOException {
		byte[] form = "--CARDS\r\nContent-Disposition: form-data; name=\"score\"\r\n\r\n26\r\n--CARDS--\r\n".getBytes(StandardCharsets.UTF_8);
		RogueHttpClient post = perform(base + "/echo", "POST", "", false, form, null);
		// A POST body is sent unchanged, with a multipart/form-data Content-Type whose boundary is
		// the fourth argument to Perform.
		assertTrue(body(post).endsWith("|multipart/form-data; boundary=CARDS|" + new String(form, StandardCharsets.UTF_8)));

		File file = File.createTempFile("download", ".txt");
		// With a file path and bSave false, the decompressed body goes only to the file and
		// m_pData stays null; with bSave true it goes to both.
		RogueHttpClient fileOnly = perform(base + "/gzip", "GET", file.getPath(), false, null, null);
		assertEquals(RogueHttpClient.STATUS_SUCCESSFUL, fileOnly.m_nStatus);
		assertNull(fileOnly.m_pData);
		assertArrayEquals("queen of spades".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
		RogueHttpClient both = perform(base + "/gzip", "GET", file.getPath(), true, null, null);
		assertEquals("queen of spades", body(both));
		assertEquals("queen of spades", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Failures end in STATUS_ERROR with a readable m_strError. A 404 gives "HTTP 404", PUT gives
	 * "Method not supported", a closed port gives a message containing refused, and Shutdown gives
	 * "Aborted".
	 */
	@Test
	public void failuresEndInError() throws InterruptedException, IOException {
		RogueHttpClient missing = perform(base + "/missing", "GET", "", false, null, null);
		assertEquals(RogueHttpClient.STATUS_ERROR, missing.m_nStatus);
		assertEquals(404, missing.m_nHttpStatus);
		assertEquals("HTTP 404", missing.m_strError);

		RogueHttpClient put = perform(base + "/echo", "PUT", "", false, null, null);
		assertEquals(RogueHttpClient.STATUS_ERROR, put.m_nStatus);
		assertTrue(put.m_strError.startsWith("Method not supported"));

		int nClosedPort;
		// Binding and then closing a socket yields a port nothing listens on, so the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			nClosedPort = socket.getLocalPort();
		}
		RogueHttpClient refused = perform("http://127.0.0.1:" + nClosedPort + "/", "GET", "", false, null, null);
		assertEquals(RogueHttpClient.STATUS_ERROR, refused.m_nStatus);
		assertTrue(refused.m_strError.contains("refused"));

		RogueHttpClient slow = new RogueHttpClient();
		// Started directly because perform would wait for the end. The test waits until some data
		// has arrived, then shuts the client down mid-transfer.
		slow.Perform(base + "/slow", "GET", "", "", false, null, null);
		for (int i = 0; i < 500 && slow.m_nDataLen == 0; i++)
			Thread.sleep(10);
		slow.Shutdown();
		finish(slow);
		assertEquals(RogueHttpClient.STATUS_ERROR, slow.m_nStatus);
		assertEquals("Aborted", slow.m_strError);
	}
}
