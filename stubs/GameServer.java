/*
 * Stand-in for the crossword game server and the podcast API, on the JDK's own HTTP server.
 * It is not the real service: it serves the crosswords kept as kryss-<id>.txt in one folder.
 *
 *   java stubs/GameServer.java 8088 [folder]     (the folder defaults to stubs)
 *
 * game/getlist                              the list of crosswords; the newest is active, the
 *                                           others are finished and carry their facit
 * gamedata/<8-digit id>/<8-digit id>.xml    a crossword's layout, without its solution
 * game/savegame                             POST records an answer, GET answers 200
 * api/rssfeed/rssfeed.aspx?Poddfeed=15447   RSS 2.0, one episode a crossword, on its date
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public class GameServer {

	static final int X_SIZE = 10;
	static final int Y_SIZE = 9;

	/** One crossword as read from its file. */
	public static class Kryss {
		public int id;
		public String week, time, puretime;
		public final List<int[]> items = new ArrayList<>();
		/** Row-major, 90 characters: letters, '#' blocked, '-' and '|' line squares. */
		public String grid = "";

		boolean open(int x, int y) {
			return x >= 0 && y >= 0 && x < X_SIZE && y < Y_SIZE && grid.charAt(y * X_SIZE + x) != '#';
		}

		boolean letter(int x, int y) {
			return open(x, y) && "-|".indexOf(grid.charAt(y * X_SIZE + x)) == -1;
		}

		public String array() {
			StringBuilder sb = new StringBuilder();
			for (char c : grid.toCharArray()) sb.append(c == '#' ? '1' : '0');
			return sb.toString();
		}

		/** A letter square that starts a run of two or more squares across or down is numbered. */
		public String numbers() {
			StringBuilder sb = new StringBuilder();
			for (int y = 0; y < Y_SIZE; y++)
				for (int x = 0; x < X_SIZE; x++)
					sb.append(letter(x, y) && ((!open(x - 1, y) && open(x + 1, y))
							|| (!open(x, y - 1) && open(x, y + 1))) ? '1' : '0');
			return sb.toString();
		}

		/** The solution: letters, '_' on blocked and line squares. */
		public String facit() {
			StringBuilder sb = new StringBuilder();
			for (int p = 0; p < grid.length(); p++)
				sb.append(letter(p % X_SIZE, p / X_SIZE) ? grid.charAt(p) : '_');
			return sb.toString();
		}

		public List<int[]> allItems() {
			List<int[]> all = new ArrayList<>(items);
			for (int p = 0; p < grid.length(); p++) {
				int type = "-|".indexOf(grid.charAt(p));
				if (type != -1) all.add(new int[] {p % X_SIZE, p / X_SIZE, 3 + type});
			}
			return all;
		}
	}

	public static Kryss read(Path file) throws IOException {
		Kryss k = new Kryss();
		String name = file.getFileName().toString();
		k.id = Integer.parseInt(name.substring(name.indexOf('-') + 1, name.indexOf('.')));
		boolean grid = false;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.startsWith("#") && !grid || line.isBlank()) continue;
			String[] w = line.split(" ", 2);
			if (grid) k.grid += line;
			else if (w[0].equals("grid")) grid = true;
			else if (w[0].equals("week")) k.week = w[1];
			else if (w[0].equals("time")) k.time = w[1];
			else if (w[0].equals("puretime")) k.puretime = w[1];
			else if (w[0].equals("item")) {
				String[] n = w[1].split(" ");
				k.items.add(new int[] {Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2])});
			}
		}
		if (k.grid.length() != X_SIZE * Y_SIZE) throw new IOException(name + ": the grid is not 10 x 9");
		return k;
	}

	private final HttpServer server;
	/** By puretime, oldest first; the last one is active. */
	private final TreeMap<String, Kryss> byDate = new TreeMap<>();
	private final Map<Integer, Kryss> byId = new HashMap<>();
	private final List<Map<String, String>> answers = Collections.synchronizedList(new ArrayList<>());

	public GameServer(int port, Path folder) throws IOException {
		try (Stream<Path> files = Files.list(folder)) {
			for (Path f : (Iterable<Path>) files.filter(f -> f.getFileName().toString().matches("kryss-\\d+\\.txt"))::iterator) {
				Kryss k = read(f);
				byDate.put(k.puretime, k);
				byId.put(k.id, k);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/game/getlist", ex -> send(ex, 200, "text/xml", list()));
		server.createContext("/gamedata/", this::gameData);
		server.createContext("/game/savegame", this::save);
		server.createContext("/api/rssfeed/rssfeed.aspx", this::rss);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The answers posted so far, each the form's fields by name. */
	public List<Map<String, String>> answers() {
		return answers;
	}

	boolean active(Kryss k) {
		return k == byDate.lastEntry().getValue();
	}

	String list() {
		StringBuilder sb = new StringBuilder("<games>");
		for (Kryss k : byDate.descendingMap().values()) {
			sb.append("<game id=\"").append(k.id).append("\" week=\"").append(k.week)
					.append("\" time=\"").append(k.time).append("\" puretime=\"").append(k.puretime)
					.append("\" active=\"").append(active(k)).append('"');
			if (!active(k)) sb.append(" facit=\"").append(k.facit()).append('"');
			sb.append("/>");
		}
		return sb.append("</games>").toString();
	}

	void gameData(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		Kryss k = null;
		if (parts.length == 4 && parts[2].matches("\\d{8}") && parts[3].equals(parts[2] + ".xml"))
			k = byId.get(Integer.parseInt(parts[2]));
		if (k == null) {
			send(ex, 404, "text/plain", "no such crossword");
			return;
		}
		StringBuilder sb = new StringBuilder("<crossword><array>").append(k.array())
				.append("</array><numbers>").append(k.numbers()).append("</numbers>");
		for (int[] item : k.allItems())
			sb.append("<item x=\"").append(item[0]).append("\" y=\"").append(item[1])
					.append("\" type=\"").append(item[2]).append("\"/>");
		send(ex, 200, "text/xml", sb.append("</crossword>").toString());
	}

	void save(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			send(ex, 200, "text/plain", "");
			return;
		}
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Charset cs = type.contains("charset=") ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim())
				: StandardCharsets.ISO_8859_1;
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) form.put(URLDecoder.decode(kv[0], cs), URLDecoder.decode(kv[1], cs));
		}
		Kryss k = form.getOrDefault("id", "").matches("\\d+") ? byId.get(Integer.parseInt(form.get("id"))) : null;
		if (k == null || !active(k) || form.getOrDefault("da", "").length() != X_SIZE * Y_SIZE) {
			send(ex, 400, "text/plain", "bad answer");
			return;
		}
		boolean again;
		synchronized (answers) {
			again = answers.stream().anyMatch(a -> a.get("id").equals(form.get("id"))
					&& a.get("ep").equalsIgnoreCase(form.get("ep")));
			if (!again) answers.add(form);
		}
		// 1: recorded; 2: this e-mail has already sent an answer for this crossword.
		send(ex, 200, "text/plain", again ? "2" : "1");
	}

	void rss(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		DateTimeFormatter rfc = DateTimeFormatter.RFC_1123_DATE_TIME;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel>")
				.append("<title>Melodikrysset</title><description>Veckans melodikryss</description>");
		for (Kryss k : byDate.descendingMap().values()) {
			String date = rfc.format(LocalDate.parse(k.puretime).atTime(9, 0).atZone(ZoneId.of("Europe/Stockholm")));
			sb.append("<item><title>Melodikrysset vecka ").append(k.week).append("</title><pubDate>").append(date)
					.append("</pubDate><enclosure url=\"http://").append(host).append("/pod/").append(k.puretime)
					.append(".mp3\" type=\"audio/mpeg\"/></item>");
		}
		send(ex, 200, "application/rss+xml", sb.append("</channel></rss>").toString());
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		new GameServer(port, Paths.get(args.length > 1 ? args[1] : "stubs"));
		System.out.println("Stand-in game and podcast server on http://127.0.0.1:" + port);
	}
}
