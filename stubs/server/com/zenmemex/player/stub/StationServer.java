/*
 * Stand-in for the station's server and for Facebook's and Twitter's feeds, none of which can be
 * had here. A JDK HttpServer on 127.0.0.1:80, which the app's host names reach through
 * stubs/hosts, answers every address that the app asks from the data in stubs/stations.xml:
 * configuration, now playing, recently played, votes, blackouts, ad campaigns, the live ICY
 * stream, on-demand files, pictures, and the social feeds.
 */
package com.zenmemex.player.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StationServer {

	private static final DateTimeFormatter DATA_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter PLAYLIST_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
	private static final int META_INT = 8192;
	private static StationServer running;
	private final HttpServer http;

	/** The server's time; a host may set it to a moment of the data (a song, an ad break, a blackout). */
	public volatile Clock clock = Clock.systemUTC();

	private final Map<String, Element> stations = new LinkedHashMap<>();
	private final Set<String> votes = ConcurrentHashMap.newKeySet();
	private volatile int streamGeneration;

	public static synchronized StationServer start() throws Exception {
		if (running == null) {
			running = new StationServer(new File("stubs/stations.xml"));
		}
		return running;
	}

	private StationServer(File data) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
		for (Element station : children(doc.getDocumentElement(), "station")) {
			stations.put(station.getAttribute("callSign"), station);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.setExecutor(Executors.newCachedThreadPool());
		serve("/dx/get_station_config.cfm", this::config);
		serve("/dx/now_playing.cfm", this::nowPlaying);
		serve("/dx/get_playlist_history.cfm", this::playlist);
		serve("/dx/media_rate.cfm", this::vote);
		serve("/dx/blackout_check.cfm", this::blackout);
		serve("/ads/get_campaign.cfm", this::campaigns);
		serve("/live/", this::stream);
		serve("/od/", this::onDemandFile);
		serve("/img/", this::image);
		serve("/feeds/page.php", this::facebookFeed);
		serve("/1.1/statuses/user_timeline.json", this::twitterTimeline);
		serve("/", this::facebookGraph);
		http.start();
	}

	/** Stops the server: the station's addresses answer nothing until it starts again. */
	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running = null;
		}
	}

	// Each address has one handler; a handler's failure is printed, and the request gets no answer
	private void serve(String path, HttpHandler handler) {
		http.createContext(path, exchange -> {
			try {
				handler.handle(exchange);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				exchange.close();
			}
		});
	}

	/** Changes a value of a station's configuration, as the station's staff would. */
	public void setConfig(String callSign, String tag, String value) {
		child(child(stations.get(callSign), "config"), tag).setTextContent(value);
	}

	/** Ends the live streams that are running, as a dropped connection would. */
	public void endStreams() {
		streamGeneration++;
	}

	// 1. configuration: the station's when the auth token is its own, else a refusal
	private void config(HttpExchange ex) throws IOException {
		Element station = authorized(ex);
		if (station == null) {
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stationConfig>\n");
		for (Element e : children(child(station, "config"), null)) {
			xml.append(serialize(e)).append('\n');
		}
		xml.append(tag("playSessionID", UUID.randomUUID().toString()));
		xml.append(tag("localServerTSUTC", SERVER_TIME.format(now())));
		for (Element other : stations.values()) {
			xml.append("<stGstation>").append(tag("callSign", other.getAttribute("callSign")))
					.append(tag("authToken", other.getAttribute("authToken")))
					.append(tag("stationSlogan", configValue(other, "stationSlogan"))).append("</stGstation>\n");
		}
		send(ex, 200, "text/xml", xml.append("</stationConfig>").toString());
	}

	// The station that the request names, when its auth token is the station's; else a refusal and null
	private Element authorized(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		Element station = stations.get(q.get("stationCallSign"));
		if (station == null || !station.getAttribute("authToken").equals(q.get("authToken"))) {
			send(ex, 403, "text/xml", "<error>unknown station or auth token</error>");
			return null;
		}
		return station;
	}

	// 2. now playing: the rotation item on air
	private void nowPlaying(HttpExchange ex) throws IOException {
		Element station = stations.get(query(ex).get("stationCallSign"));
		if (station == null) {
			send(ex, 404, "text/plain", "unknown station");
			return;
		}
		Slot slot = onAir(station, 0);
		send(ex, 200, "text/xml", "<nowPlaying>" + tag("programType", slot.item.getAttribute("type"))
				+ tag("title", slot.item.getAttribute("title")) + tag("artist", slot.item.getAttribute("artist"))
				+ tag("album", slot.item.getAttribute("album")) + tag("cover", slot.item.getAttribute("cover"))
				+ tag("duration", slot.item.getAttribute("duration"))
				+ tag("programStartTS", SERVER_TIME.format(slot.start)) + "</nowPlaying>");
	}

	// 3. recently played: the songs before the item on air, newest first
	private void playlist(HttpExchange ex) throws IOException {
		Element station = authorized(ex);
		if (station == null) {
			return;
		}
		StringBuilder xml = new StringBuilder("<playlist>");
		for (int back = 1; back <= 10; back++) {
			Slot slot = onAir(station, back);
			if (slot.item.getAttribute("type").equals("PGM")) {
				xml.append("<song>").append(tag("title", slot.item.getAttribute("title")))
						.append(tag("artist", slot.item.getAttribute("artist"))).append(tag("cover", slot.item.getAttribute("cover")))
						.append(tag("programStartTS", PLAYLIST_TIME.format(slot.start))).append("</song>");
			}
		}
		send(ex, 200, "text/xml", xml.append("</playlist>").toString());
	}

	// 4. a vote: the first of a play session for a title counts
	private void vote(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String title = q.getOrDefault("mediaRateTitle", "");
		boolean first = votes.add(q.get("playSessionID") + "|" + q.get("stationCallSign") + "|" + title);
		send(ex, 200, "text/xml", "<vote>" + tag("error", String.valueOf(!first))
				+ tag("message", first ? "Thanks for rating " + title + "." : "You have already rated " + title + ".") + "</vote>");
	}

	// 5. blackouts: whether now lies in one of the station's windows, and that window's end
	private void blackout(HttpExchange ex) throws IOException {
		Element station = stations.get(query(ex).get("stationCallSign"));
		String end = "";
		for (Element window : station == null ? List.<Element>of() : children(child(station, "blackouts"), "window")) {
			Instant now = now();
			if (!now.isBefore(dataTime(window.getAttribute("start"))) && now.isBefore(dataTime(window.getAttribute("end")))) {
				end = window.getAttribute("end");
			}
		}
		send(ex, 200, "text/xml", "<blackout>" + tag("blackoutActive", String.valueOf(!end.isEmpty()))
				+ tag("blackoutNextDTM", end) + "</blackout>");
	}

	// 6. ad campaigns: the station's first campaign of the asked type at the asked block position
	// (SEQ counts blocks; other modes ask for block 1), leaving out the excluded ones
	private void campaigns(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		Element station = stations.get(q.get("stationCallSign"));
		String[] position = q.getOrDefault("adTypePos", "1|1").split("\\|");
		String block = position.length > 1 ? position[1] : "1";
		List<String> excluded = List.of(q.getOrDefault("cClassExclusion", "").split(","));
		JSONObject answer = new JSONObject();
		JSONObject assets = new JSONObject();
		List<String> types = new ArrayList<>();
		try {
			for (Element campaign : station == null ? List.<Element>of() : children(child(station, "campaigns"), "campaign")) {
				String campaignBlock = campaign.hasAttribute("block") ? campaign.getAttribute("block") : "1";
				String classification = campaign.getAttribute("classification");
				if (!types.isEmpty() || !campaign.getAttribute("ctype").equals(q.get("ctype")) || !campaignBlock.equals(block)
						|| excluded.contains(classification + "|" + campaign.getAttribute("id"))) {
					continue;
				}
				for (Element asset : children(campaign, "asset")) {
					types.add(asset.getAttribute("type"));
					assets.put(asset.getAttribute("type"), new JSONObject().put("mediaType", asset.getAttribute("mediaType"))
							.put("mediaSRC", asset.getAttribute("src")).put("link", asset.getAttribute("link"))
							.put("bannerCode", asset.getAttribute("bannerCode")).put("providerCode", asset.getAttribute("providerCode"))
							.put("cClassificationID", classification).put("adCampaignId", campaign.getAttribute("id"))
							.put("cClassificationSeparation", campaign.getAttribute("separation")));
				}
			}
			answer.put("filledAssetCount", types.size()).put("filledAssetTypes", String.join(",", types)).put("adCampaignAssets", assets);
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		send(ex, 200, "application/json", answer.toString());
	}

	// 7. the live stream: endless ICY audio whose StreamTitle is the item on air
	private void stream(HttpExchange ex) throws IOException {
		Element station = stations.get(ex.getRequestURI().getPath().substring("/live/".length()));
		if (station == null) {
			send(ex, 404, "text/plain", "unknown stream");
			return;
		}
		int generation = streamGeneration;
		ex.getResponseHeaders().add("Content-Type", "audio/aacp");
		ex.getResponseHeaders().add("icy-name", configValue(station, "stationSlogan"));
		ex.getResponseHeaders().add("icy-metaint", String.valueOf(META_INT));
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			while (generation == streamGeneration) {
				Element item = onAir(station, 0).item;
				String title = item.hasAttribute("streamTitle") ? item.getAttribute("streamTitle")
						: item.getAttribute("artist") + " - " + item.getAttribute("title");
				byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
				byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
				meta[0] = (byte) ((meta.length - 1) / 16);
				System.arraycopy(text, 0, meta, 1, text.length);
				// The audio between metadata blocks is zero bytes rather than the AAC frames that
				// the audio/aacp type announces, so only the ICY framing and StreamTitle are like
				// a real stream.
				out.write(new byte[META_INT]);
				out.write(meta);
				out.flush();
				Thread.sleep(500);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		}
	}

	// 8. on-demand files (silence as long as the file's duration) and pictures
	private void onDemandFile(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/", 4);
		for (Element station : stations.values()) {
			Element ondemand = child(child(station, "config"), "ondemand");
			for (Element file : path.length == 4 && ondemand.getAttribute("path").equals(path[2]) ? children(ondemand, "file") : List.<Element>of()) {
				if (child(file, "fileName").getTextContent().equals(path[3])) {
					send(ex, 200, "audio/wav", silence(Integer.parseInt(child(file, "duration").getTextContent())));
					return;
				}
			}
		}
		send(ex, 404, "text/plain", "no such file");
	}

	private void image(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/img/".length());
		BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(0x404040 | (name.hashCode() & 0xBFBFBF));
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				picture.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	// 9. Facebook: a page's id and picture (graph.facebook.com), its feed (www.facebook.com)
	private void facebookGraph(HttpExchange ex) throws IOException {
		// Answers without reading any access token, unlike the Graph API, which refuses requests
		// that carry none; a page lookup here also returns only the id field.
		String[] path = ex.getRequestURI().getPath().split("/");
		for (Element station : stations.values()) {
			Element facebook = child(station, "facebook");
			if (facebook == null || path.length < 2 || !(path[1].equals(facebook.getAttribute("page")) || path[1].equals(facebook.getAttribute("id")))) {
				continue;
			}
			String id = facebook.getAttribute("id");
			if (path.length == 3 && path[2].equals("picture")) {
				ex.getResponseHeaders().add("Location", facebook.getAttribute("picture"));
				send(ex, 302, "text/plain", "");
			} else {
				send(ex, 200, "application/json", "{\"id\": \"" + id + "\"}");
			}
			return;
		}
		send(ex, 404, "application/json", "{\"error\": \"no such page\"}");
	}

	private void facebookFeed(HttpExchange ex) throws IOException {
		String id = query(ex).get("id");
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
		for (Element station : stations.values()) {
			Element facebook = child(station, "facebook");
			if (facebook != null && facebook.getAttribute("id").equals(id)) {
				rss.append(tag("title", configValue(station, "stationSlogan")));
				for (Element post : children(facebook, "post")) {
					rss.append("<item>").append(tag("title", post.getAttribute("title"))).append(tag("link", post.getAttribute("link")))
							.append(tag("description", post.getAttribute("description"))).append(tag("pubDate", post.getAttribute("pubDate")))
							.append("</item>");
				}
			}
		}
		// a type that jsoup reads as HTML only with ignoreContentType, as the app asks it to
		send(ex, 200, "application/octet-stream", rss.append("</channel></rss>").toString());
	}

	// Twitter: a screen name's timeline
	private void twitterTimeline(HttpExchange ex) throws IOException {
		// No OAuth credentials are checked, unlike the Twitter v1.1 API, which refuses
		// unauthenticated calls to this endpoint.
		String screenName = query(ex).get("screen_name");
		JSONArray statuses = new JSONArray();
		try {
			for (Element station : stations.values()) {
				Element twitter = child(station, "twitter");
				if (twitter != null && twitter.getAttribute("screenName").equalsIgnoreCase(screenName)) {
					JSONObject user = new JSONObject().put("id", Long.parseLong(twitter.getAttribute("userId")))
							.put("name", twitter.getAttribute("name")).put("screen_name", screenName)
							.put("profile_image_url", twitter.getAttribute("image"));
					for (Element status : children(twitter, "status")) {
						statuses.put(new JSONObject().put("id", Long.parseLong(status.getAttribute("id")))
								.put("text", status.getAttribute("text")).put("created_at", status.getAttribute("createdAt")).put("user", user));
					}
				}
			}
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		// Both an unknown screen name and a known one with no statuses get 404 with an empty
		// array, while the Twitter API gives 200 and [] for an account without tweets and an error
		// object, not an array, for an unknown one.
		send(ex, statuses.length() > 0 ? 200 : 404, "application/json", statuses.toString());
	}

	// The rotation item on air `back` items before now, with the moment it started
	private static class Slot {
		Element item;
		Instant start;
	}

	private Slot onAir(Element station, int back) {
		Element rotation = child(station, "rotation");
		List<Element> items = children(rotation, "item");
		long total = 0;
		for (Element item : items) {
			total += duration(item);
		}
		long elapsed = now().getEpochSecond() - dataTime(rotation.getAttribute("start")).getEpochSecond();
		long start = now().getEpochSecond() - Math.floorMod(elapsed, total);
		int index = 0;
		while (start + duration(items.get(index)) <= now().getEpochSecond()) {
			start += duration(items.get(index++));
		}
		for (int i = 0; i < back; i++) {
			index = (index + items.size() - 1) % items.size();
			start -= duration(items.get(index));
		}
		Slot slot = new Slot();
		slot.item = items.get(index);
		slot.start = Instant.ofEpochSecond(start);
		return slot;
	}

	private Instant now() {
		return clock.instant();
	}

	private static long duration(Element item) {
		return Long.parseLong(item.getAttribute("duration"));
	}

	private static Instant dataTime(String text) {
		return LocalDateTime.parse(text, DATA_TIME).toInstant(ZoneOffset.UTC);
	}

	// A WAV file of silence: 8 kHz, 8 bits, mono
	private static byte[] silence(int seconds) {
		int size = seconds * 8000;
		java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
		while (wav.hasRemaining()) {
			wav.put((byte) 0x80);
		}
		return wav.array();
	}

	private static String configValue(Element station, String tag) {
		return child(child(station, "config"), tag).getTextContent();
	}

	private static Element child(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (name == null || node.getNodeName().equals(name))) {
				found.add((Element) node);
			}
		}
		return found;
	}

	private static String tag(String name, String text) {
		return "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String serialize(Element element) {
		StringBuilder xml = new StringBuilder("<").append(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			xml.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
					.append(escape(attributes.item(i).getNodeValue()).replace("\"", "&quot;")).append('"');
		}
		xml.append('>');
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			xml.append(nodes.item(i) instanceof Element ? serialize((Element) nodes.item(i)) : escape(nodes.item(i).getTextContent()));
		}
		return xml.append("</").append(element.getTagName()).append('>').toString();
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
