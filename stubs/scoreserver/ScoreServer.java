// Stand-in for the game's score server (the "AgesGamesServer" that ScoreHolder talks to). It keeps
// everything in memory and answers the four requests ScoreHolder makes; the login is a form in the
// request body, and service requests need the session cookie that it gives. Start it with
// `java scoreserver.ScoreServer <port>` or from a test; point the app at it with the system
// property scores.server=127.0.0.1:<port>.
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ScoreServer implements HttpHandler {
	public static final String GAME_ID = "YOUR_GAME_ID";
	public static final String GAME_PASSWORD = "YOUR_GAME_PASSWORD";
	private static final int PAGE_SIZE = 10;

	private static final class Entry {
		String userKey, name, image;
		int score;
	}

	private final HttpServer server;
	private final Map<String, Entry> entries = new HashMap<String, Entry>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Set<String> sessions = new HashSet<String>();

	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/AgesGamesServer/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ScoreServer s = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Score server on 127.0.0.1:" + s.getPort());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			byte[] body = readAll(exchange.getRequestBody());
			if (path.endsWith("/j_spring_security_check")) {
				q = query(new String(body, "UTF-8"));
				boolean ok = GAME_ID.equals(q.get("j_username")) && GAME_PASSWORD.equals(q.get("j_password"));
				if (ok)
					exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + newSession() + "; Path=/AgesGamesServer");
				send(exchange, ok ? 200 : 401, new byte[0], "text/plain");
			} else if (!signedIn(exchange.getRequestHeaders().getFirst("Cookie"))) {
				send(exchange, 403, new byte[0], "text/plain");
			} else if (path.endsWith("/service/postScore.htm")) {
				postScore(q.get("username"), q.get("viewName"), Integer.parseInt(q.get("score")), body);
				send(exchange, 200, page(q.get("username"), 0).getBytes("UTF-8"), "text/xml");
			} else if (path.endsWith("/service/showScore.htm")) {
				int n = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 0;
				send(exchange, 200, page(q.get("username"), n).getBytes("UTF-8"), "text/xml");
			} else if (path.endsWith("/service/getImage.htm")) {
				byte[] image;
				synchronized (this) {
					image = images.get(q.get("filename"));
				}
				if (image == null)
					send(exchange, 404, new byte[0], "text/plain");
				else
					send(exchange, 200, image, "image/png");
			} else {
				send(exchange, 404, new byte[0], "text/plain");
			}
		} catch (RuntimeException e) {
			send(exchange, 400, String.valueOf(e).getBytes("UTF-8"), "text/plain");
		}
	}

	private synchronized String newSession() {
		String id = UUID.randomUUID().toString();
		sessions.add(id);
		return id;
	}

	/** Service requests need the session cookie of a login to this server. */
	private synchronized boolean signedIn(String cookie) {
		return cookie != null && sessions.contains(cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1"));
	}

	/** Keeps the user's best score, with its name and picture. */
	private synchronized void postScore(String userKey, String viewName, int score, byte[] image) {
		Entry e = entries.get(userKey);
		if (e != null && e.score >= score)
			return;
		if (e == null) {
			e = new Entry();
			e.userKey = userKey;
			e.image = userKey + ".png";
			entries.put(userKey, e);
		}
		e.name = viewName;
		e.score = score;
		images.put(e.image, image);
	}

	/** One page of the ranking, best first, then the asking user's own entry (id -1 without one). */
	private synchronized String page(String userKey, int page) {
		List<Entry> ranked = new ArrayList<Entry>(entries.values());
		Collections.sort(ranked, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				return b.score - a.score;
			}
		});
		int pages = Math.max(1, (ranked.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		if (page < 0)
			throw new IllegalArgumentException("no page " + page);
		int from = page * PAGE_SIZE;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<Scores pagesCount=\"").append(pages).append("\"><Page>");
		for (int i = from; i < Math.min(from + PAGE_SIZE, ranked.size()); i++)
			user(xml, i, ranked.get(i));
		xml.append("</Page>");
		Entry own = entries.get(userKey);
		user(xml, own == null ? -1 : ranked.indexOf(own), own);
		return xml.append("</Scores>").toString();
	}

	private static void user(StringBuilder xml, int id, Entry e) {
		xml.append("<User id=\"").append(id).append('"');
		if (e != null)
			xml.append(" scores=\"").append(e.score).append("\" username=\"").append(escape(e.name))
					.append("\" image=\"").append(escape(e.image)).append('"');
		xml.append("/>");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
