/*
 * Checks the result codes that AppController reports, and its page cache. Replies come from the
 * video server of AppTestCase, from a loopback HttpServer that answers every request with one
 * fixed status and body, or from a dead port. The shared listener records each result in call
 * order. keepAppId stores the app id that requestAppId then answers from preferences, so later
 * requests do not need to fetch it. Each test redirects http.proxyPort, and AppTestCase restores
 * it after each test.
 */
package com.cyrorix.film;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import model.ResponseSerializable;
import model.ResponseSerializable.ResultResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import util.StUtils;

public class AppControllerTest extends AppTestCase {

	private final List<ResultResponse> results = new ArrayList<>();
	/**
	 * Records only the result, in the order the callbacks arrive.
	 */
	private final ResponseSerializable.Listener listener = new ResponseSerializable.Listener() {
		@Override
		public void onResponse(ResponseSerializable rs, ResultResponse result) {
			results.add(result);
		}
	};

	private static AppController app() {
		return AppController.getInstance();
	}

	private static void keepAppId() {
		// Stores 7 under "Film"; the first test shows requestAppId then answers with this id.
		StUtils.saveInt(RuntimeEnvironment.getApplication(), "Film", 7);
	}

	/** Points the app at a server that answers every request with that status and body. */
	private static HttpServer answering(int status, String body) throws Exception {
		// Loopback address with port 0, so the system picks a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is sent exactly, so the body of an empty 500 is zero bytes.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The app reaches its server through this proxy port, so every request now lands on this
		// server.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	@Test
	public void aKeptAppIdAnswersAtOnceWithoutTheNetwork() throws Exception {
		// With the server down, Success can only come from the kept id. The result is checked
		// right after the call, so it must arrive without waiting.
		serverDown();
		keepAppId();
		app().requestAppId(new ResponseSerializable.Listener() {
			@Override
			public void onResponse(ResponseSerializable rs, ResultResponse result) {
				results.add(result);
				assertEquals(7, rs.id_app);
			}
		});
		assertEquals(List.of(ResultResponse.Success), results);
	}

	@Test
	public void aCachedPageComesFirstAndAFailedRefreshAfterIt() throws Exception {
		keepAppId();
		// The first request fills the cache for category 1, page 0, size 18.
		app().requestVideoByCategory(1, 0, 18, listener);
		waitFor(() -> results.size() == 1);
		serverDown();
		// The repeated request answers from the cache at once, hence the two Successes before any
		// wait. Its refresh then fails against the dead port and adds NoConnectionError as the
		// third result.
		app().requestVideoByCategory(1, 0, 18, listener);
		assertEquals(List.of(ResultResponse.Success, ResultResponse.Success), results);
		waitFor(() -> results.size() == 3);
		assertEquals(ResultResponse.NoConnectionError, results.get(2));
	}

	@Test
	public void anUnreachableServerIsANoConnectionErrorButAPlainErrorForCategories() throws Exception {
		serverDown();
		// Against the same dead port a video request gives NoConnectionError while the category
		// request gives Error. The two may finish in either order, so only membership is checked.
		app().requestVideoByCategory(-1, 0, 18, listener);
		app().requestCategory(listener);
		waitFor(() -> results.size() == 2);
		assertTrue(results.contains(ResultResponse.NoConnectionError));
		assertTrue(results.contains(ResultResponse.Error));
	}

	@Test
	public void aStatusOtherThan200IsANoAddressError() throws Exception {
		keepAppId();
		// A 500 with an empty body is reported as NoAddressError.
		HttpServer server = answering(500, "");
		try {
			app().searchVideo("ocean", -1, 0, 18, listener);
			waitFor(() -> results.size() == 1);
		} finally {
			server.stop(0);
		}
		assertEquals(ResultResponse.NoAddressError, results.get(0));
	}

	@Test
	public void aReplyThatDoesNotParseIsAJsonParseError() throws Exception {
		HttpServer server = answering(200, "not json");
		try {
			// Runs before keepAppId, so requestAppId has to ask the server and gets the unparsable
			// body.
			app().requestAppId(listener);
			waitFor(() -> results.size() == 1);
			keepAppId();
			// The id is kept before this call, so the related search goes straight to its own
			// request.
			app().searchVideoRelated(null, -1, 0, 18, listener);
			waitFor(() -> results.size() == 2);
			app().requestCategory(listener);
			waitFor(() -> results.size() == 3);
		} finally {
			server.stop(0);
		}
		assertEquals(List.of(ResultResponse.JsonParseError, ResultResponse.JsonParseError,
				ResultResponse.JsonParseError), results);
	}
}
