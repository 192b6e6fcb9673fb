/*
 * Stand-in for the push service's opened-message counter server, which is not here. It listens on
 * this machine at the address of the app's setting pnote_counter_url, takes the form posts that
 * PnoteUtil sends, and counts what it receives.
 */
package pnote.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CounterServer {
	private final HttpServer mServer;
	private final List<Map<String, String>> mReceived = new ArrayList<Map<String, String>>();

	/** Listens at the host, port and path of url, which must name this machine. */
	public CounterServer(String url) throws IOException {
		URI uri = URI.create(url);
		mServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		mServer.createContext(uri.getPath(), this::handle);
		mServer.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 405;
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> fields = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			status = fields.containsKey("mid") ? 200 : 400;
			if (status == 200) {
				synchronized (mReceived) {
					mReceived.add(fields);
					mReceived.notifyAll();
				}
			}
		}
		byte[] answer = (status == 200 ? "counted" : "refused").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** How many reports the message mid has had. */
	public int count(String mid) {
		int count = 0;
		synchronized (mReceived) {
			for (Map<String, String> fields : mReceived) {
				if (mid.equals(fields.get("mid"))) {
					count++;
				}
			}
		}
		return count;
	}

	/** The reports received so far, each as its form fields, after waiting up to timeoutMillis for at least n. */
	public List<Map<String, String>> awaitReceived(int n, long timeoutMillis) throws InterruptedException {
		synchronized (mReceived) {
			// Waits in slices rather than by the clock, which a test host may hold still.
			for (long slices = timeoutMillis / 50; mReceived.size() < n && slices > 0; slices--) {
				mReceived.wait(50);
			}
			return new ArrayList<Map<String, String>>(mReceived);
		}
	}

	public void stop() {
		mServer.stop(0);
	}
}
