/*
 * Stand-in game server (not part of the app): serves the client's requests (circuit XML, circuit
 * files and images, search, the Furet2, Furet3 and Baladenigm web services, crash reports) on a
 * free port of 127.0.0.1, from a data folder of circuits: circuits/<ID>/circuit<ID>.xml,
 * circuits/<ID>/file_downloads/<path>, an optional draft circuits/<ID>/test/circuit<ID>.xml with its files in
 * circuits/<ID>/test/file_downloads/<path>, and users.txt. Session circuits and those marked listed="0" (bundled with
 * the apps) are found by their id only, not by a search.
 * Circuit XML is served with fresh md5s, ratings averaged with the votes, and "{server}" replaced by
 * this server's base URL; a circuit with a price only to a device connected to an account that bought it.
 * Votes, play counts, dynamic lists, Furet3 queues, devices' bought circuits and crash reports are
 * kept in memory.
 */
package com.oblavan.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GameServer implements HttpHandler
{
	static final String[] ROOT_ATTRS = { "id", "latitude", "longitude", "version", "format_version", "first_paid_question_id",
			"opening_duration", "reset", "show_unlock", "need_gps", "start_time", "end_time", "ext_id", "difficulty" };
	static final String[] OBJECT_ATTRS = { "id", "type", "reference_id", "parent_id", "order", "value" };
	static final String[] ANSWER_ATTRS = { "id", "type", "max_attempts", "points_reward" };
	static final List<String> SUMMARY = Arrays.asList("title", "icon", "header_image", "description", "price", "genre", "author",
			"author_url", "sponsor", "beneficiary", "opening_image", "f2_user_name", "f2_genre", "f2_difficulty", "f2_date", "f2_user_id");
	static final String[] RATINGS = { "rating", "ratings_count", "difficulty_rating", "difficulty_ratings_count" };

	/** What the server knows of one circuit file. */
	static class Info
	{
		File xml;
		int id, f2Id = -1;
		String sessionId, text;
		Map<String, String> attrs = new LinkedHashMap<String, String>(), summary = new LinkedHashMap<String, String>();
		Map<Integer, Integer> destRoles = new HashMap<Integer, Integer>(), playerRoles = new LinkedHashMap<Integer, Integer>();
		List<String> files = new ArrayList<String>();
	}

	private final HttpServer server;
	private final File dataDir;
	public final int port;

	// state: votes "id|type|device" -> value, counters by furet2 id, dynamic lists "udid|circuit|list" -> object ids
	public final Map<String, Integer> votes = new LinkedHashMap<String, Integer>();
	public final Map<Integer, Integer> played = new HashMap<Integer, Integer>(), completed = new HashMap<Integer, Integer>();
	public final Map<String, Set<Integer>> dynLists = new TreeMap<String, Set<Integer>>();
	public final List<String> dynLogs = new ArrayList<String>(), codeChecks = new ArrayList<String>(), downloads = new ArrayList<String>();
	// Furet3: player id -> (object id -> object XML) waiting for that player; "player|object" already acknowledged
	public final Map<Integer, Map<Integer, String>> f3Queues = new HashMap<Integer, Map<Integer, String>>();
	private final Set<String> f3Delivered = new HashSet<String>();
	public final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
	// udid -> circuits bought by the accounts that device connected to (iphoneconnec, iphoneverif)
	public final Map<String, Set<Integer>> bought = new HashMap<String, Set<Integer>>();

	private GameServer(File dataDir) throws IOException
	{
		this.dataDir = dataDir;
		circuits(); // validates the data before serving
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		port = server.getAddress().getPort();
	}

	public static GameServer start(File dataDir) throws IOException
	{
		return new GameServer(dataDir);
	}

	public String baseUrl()
	{
		return "http://127.0.0.1:" + port;
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		GameServer s = start(new File(args.length > 0 ? args[0] : "stubs/server/data"));
		System.out.println(s.baseUrl() + "/");
	}

	// ---------------------------------------------------------------- data

	/** Reads and checks every circuit, keyed by id. */
	Map<Integer, Info> circuits() throws IOException
	{
		Map<Integer, Info> res = new TreeMap<Integer, Info>();
		Map<String, String> paths = new HashMap<String, String>();
		File[] dirs = new File(dataDir, "circuits").listFiles();
		if (dirs == null)
			throw new IOException("no circuits in " + dataDir);
		for (File dir : dirs)
		{
			File f = new File(dir, "circuit" + dir.getName() + ".xml");
			if (!f.isFile())
				continue;
			Info c = parse(f);
			if (!dir.getName().equals("" + c.id))
				throw new IOException(f + ": id " + c.id);
			File test = new File(dir, "test/" + f.getName());
			for (Info v : test.isFile() ? Arrays.asList(c, parse(test)) : Arrays.asList(c))
				for (String p : v.files)
				{
					String md5 = md5(new File(v.xml.getParentFile(), "file_downloads/" + p));
					String old = paths.put(p, md5);
					if (old != null && !old.equals(md5))
						throw new IOException("two different files named " + p);
				}
			res.put(c.id, c);
		}
		return res;
	}

	Info parse(File f) throws IOException
	{
		final Info c = new Info();
		c.xml = f;
		c.text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.newSAXParser().parse(new InputSource(new StringReader(c.text)), new DefaultHandler() {
				List<String> stack = new ArrayList<String>();
				Set<String> seen = new HashSet<String>();
				StringBuilder value = new StringBuilder();

				void need(Attributes a, String[] names, String what)
				{
					for (String n : names)
						if (a.getValue(n) == null || (!n.equals("ext_id") && !n.equals("reset") && !n.equals("show_unlock") && !a.getValue(n).matches("-?[0-9.]+")))
							throw new IllegalArgumentException(what + " needs a numeric " + n);
				}

				public void startElement(String uri, String name, String q, Attributes a)
				{
					String parent = stack.isEmpty() ? "" : stack.get(stack.size() - 1);
					if (stack.isEmpty())
					{
						if (!name.equals("circuit"))
							throw new IllegalArgumentException("the root must be <circuit>");
						need(a, ROOT_ATTRS, "<circuit>");
						for (int i = 0; i < a.getLength(); i++)
							c.attrs.put(a.getLocalName(i), a.getValue(i));
						c.id = Integer.parseInt(a.getValue("id"));
						// A test version (test/) may be newer than the app: the client refuses it.
						if (Integer.parseInt(a.getValue("format_version")) > 25 && !f.getParentFile().getName().equals("test"))
							throw new IllegalArgumentException("format_version above 25");
						c.sessionId = a.getValue("session_id");
						if (a.getValue("furet2_id") != null)
							c.f2Id = Integer.parseInt(a.getValue("furet2_id"));
					}
					else if (name.equals("circuit"))
					{
						if (!parent.equals("object"))
							throw new IllegalArgumentException("a nested <circuit> must sit in an <object>");
						need(a, ROOT_ATTRS, "<circuit>");
					}
					else if (name.equals("question"))
					{
						need(a, new String[] { "id", "compulsory" }, "<question>");
						seen.clear();
					}
					else if (name.equals("object"))
					{
						need(a, OBJECT_ATTRS, "<object>");
						if (!Arrays.asList("starting_objects", "tips", "rewards").contains(parent))
							throw new IllegalArgumentException("<object id=" + a.getValue("id") + "> outside a list");
						if (a.getValue("dest_role_id") != null)
							c.destRoles.put(Integer.valueOf(a.getValue("id")), Integer.valueOf(a.getValue("dest_role_id")));
					}
					else if (name.equals("answer"))
					{
						need(a, ANSWER_ATTRS, "<answer>");
						if (!parent.equals("answers"))
							throw new IllegalArgumentException("<answer> outside <answers>");
					}
					else if (name.equals("f3player"))
						c.playerRoles.put(Integer.valueOf(a.getValue("id")), Integer.valueOf(a.getValue("role_id")));
					if (parent.equals("question"))
					{
						if (name.equals("tips") && seen.contains("rewards"))
							throw new IllegalArgumentException("<tips> after <rewards>");
						seen.add(name);
					}
					stack.add(name);
					value.setLength(0);
				}

				public void endElement(String uri, String name, String q)
				{
					stack.remove(stack.size() - 1);
					String v = value.toString();
					if (v.getBytes(StandardCharsets.UTF_8).length > 65535)
						throw new IllegalArgumentException("<" + name + "> is too long");
					if (stack.size() == 1 && SUMMARY.contains(name))
						c.summary.put(name, v);
					if (stack.size() == 1 && Arrays.asList(RATINGS).contains(name))
						c.attrs.put("#" + name, v);
					if (name.equals("file_download") && stack.size() == 2 && v.length() > 0)
						c.files.add(v);
					if (name.equals("question"))
						for (String n : new String[] { "title", "html_question", "html_answer", "answers", "tips", "rewards" })
							if (!seen.contains(n))
								throw new IllegalArgumentException("a <question> lacks <" + n + ">");
					value.setLength(0);
				}

				public void characters(char[] ch, int start, int length)
				{
					value.append(ch, start, length);
				}
			});
		}
		catch (SAXException | IllegalArgumentException | javax.xml.parsers.ParserConfigurationException e)
		{
			throw new IOException(f + ": " + e.getMessage(), e);
		}
		for (String p : c.files)
			if (p.contains("..") || !new File(f.getParentFile(), "file_downloads/" + p).isFile())
				throw new IOException(f + ": missing file_downloads/" + p);
		return c;
	}

	/** The file served under upload/ for this path, in any circuit or draft (test/), or null. */
	File upload(String path)
	{
		if (path.contains(".."))
			return null;
		File[] dirs = new File(dataDir, "circuits").listFiles();
		for (File dir : dirs == null ? new File[0] : dirs)
			for (String sub : new String[] { "file_downloads/", "test/file_downloads/" })
			{
				File f = new File(dir, sub + path);
				if (f.isFile())
					return f;
			}
		return null;
	}

	static String md5(File f) throws IOException
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}

	/** Average and count of the authored rating plus the votes of that type (1 quality, 2 difficulty). */
	int[] rating(Info c, int type)
	{
		String[] n = type == 1 ? new String[] { RATINGS[0], RATINGS[1] } : new String[] { RATINGS[2], RATINGS[3] };
		long count = toInt(c.attrs.get("#" + n[1]), 0), sum = toInt(c.attrs.get("#" + n[0]), 0) * count;
		for (Map.Entry<String, Integer> v : votes.entrySet())
			if (v.getKey().startsWith(c.id + "|" + type + "|"))
			{
				sum += v.getValue();
				count++;
			}
		return new int[] { count == 0 ? 0 : (int) Math.round((double) sum / count), (int) count };
	}

	String ratingElements(Info c)
	{
		int[] q = rating(c, 1), d = rating(c, 2);
		return "<rating>" + q[0] + "</rating><ratings_count>" + q[1] + "</ratings_count><difficulty_rating>" + d[0]
				+ "</difficulty_rating><difficulty_ratings_count>" + d[1] + "</difficulty_ratings_count>";
	}

	/** The circuit XML as served: md5 of every file, ratings from the votes, {server} = this server. */
	String circuitXml(Info c) throws IOException
	{
		Matcher m = Pattern.compile("<file_download(\\s+md5=\"[^\"]*\")?\\s*>([^<]*)</file_download>").matcher(c.text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			File f = upload(m.group(2));
			m.appendReplacement(sb, f == null ? m.group() : "<file_download md5=\"" + md5(f) + "\">" + m.group(2) + "</file_download>");
		}
		m.appendTail(sb);
		String xml = sb.toString();
		for (String n : RATINGS)
			if (c.attrs.containsKey("#" + n))
				xml = xml.replaceFirst("<" + n + ">[^<]*</" + n + ">", "");
		Matcher root = Pattern.compile("<circuit\\s[^>]*>").matcher(xml);
		if (root.find())
			xml = xml.substring(0, root.end()) + ratingElements(c) + xml.substring(root.end());
		return xml.replace("{server}", baseUrl());
	}

	String summary(Info c, boolean test)
	{
		StringBuilder sb = new StringBuilder("<circuit");
		for (Map.Entry<String, String> a : c.attrs.entrySet())
			if (!a.getKey().startsWith("#") && !(test && a.getKey().equals("test")))
				sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
		if (test)
			sb.append(" test=\"1\"");
		sb.append('>');
		for (Map.Entry<String, String> e : c.summary.entrySet())
			sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
		return sb.append(ratingElements(c)).append("</circuit>").toString();
	}

	String searchXml(List<Info> list, boolean test)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><circuits>");
		for (Info c : list)
			sb.append(summary(c, test));
		return sb.append("</circuits>").toString();
	}

	// ---------------------------------------------------------------- requests

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		// The body is read before the lock: a client that stalls mid-request holds up no other request.
		byte[] body = ex.getRequestMethod().equals("POST") ? ex.getRequestBody().readAllBytes() : new byte[0];
		synchronized (this)
		{
			route(ex, body);
		}
	}

	void route(HttpExchange ex, byte[] body) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (ex.getRequestMethod().equals("POST"))
				q.putAll(form(new String(body, StandardCharsets.UTF_8)));
			String[] seg = path.substring(1).split("/");
			for (int i = 0; i < seg.length; i++)
				seg[i] = URLDecoder.decode(seg[i], "UTF-8");
			String r = q.get("r");
			if (path.equals("/special/circuit.php"))
				circuit(ex, q);
			else if (seg[0].equals("upload") && seg.length > 1)
			{
				File f = upload(path.substring("/upload/".length()));
				if (f == null)
					send(ex, 404, "text/plain", "");
				else
					send(ex, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
			}
			else if (path.equals("/index.php") && "search/query".equals(r))
				send(ex, 200, "text/xml; charset=utf-8", searchXml(search(q), q.get("q") != null && q.get("q").startsWith("test@ID")));
			else if (seg[0].equals("service"))
				furet2(ex, seg, q);
			else if (path.equals("/index.php") && "Webservices/snddynamiclistlogs".equals(r))
				send(ex, 200, "text/plain", dynamicLists(q.get("logs"), q.get("UDID")) ? "OK" : "KO");
			else if (path.equals("/index.php") && "f3Api/sndrcvobjects".equals(r))
				send(ex, 200, "text/xml; charset=utf-8", furet3(q));
			else if (path.equals("/index.php") && "webservices/androiderrorreport".equals(r))
			{
				crashReports.add(q);
				String st = q.containsKey("STACK_TRACE") ? q.get("STACK_TRACE").split("\n")[0] : "";
				System.out.println("[stubserver] crash report: " + st);
				send(ex, 200, "text/plain", "OK");
			}
			else if (seg[0].equals("iphoneverif") && seg.length == 3)
				send(ex, 200, "application/json", checkCode(seg[1], seg[2]));
			else if (seg[0].equals("iphoneconnec") && seg.length == 4)
				send(ex, 200, "application/json", connect(seg[1], seg[2], seg[3]));
			else
				send(ex, 404, "text/plain", "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(ex, 500, "text/plain", "" + e);
		}
	}

	void circuit(HttpExchange ex, Map<String, String> q) throws IOException
	{
		Info c = circuits().get(toInt(q.get("id"), -1));
		if (c == null)
		{
			send(ex, 404, "text/plain", "");
			return;
		}
		String price = c.summary.getOrDefault("price", "");
		File test = new File(c.xml.getParentFile(), "test/" + c.xml.getName());
		if ("1".equals(q.get("test")) && test.isFile())
			c = parse(test);
		// A circuit with a price (or its draft with one) goes only to a device connected to an account that bought it;
		// any other device is answered as for an unknown circuit.
		if (!(price + c.summary.getOrDefault("price", "")).isEmpty() && !bought.getOrDefault(q.get("deviceid"), Set.of()).contains(c.id))
		{
			send(ex, 404, "text/plain", "");
			return;
		}
		downloads.add(c.id + " test=" + q.get("test") + " os=" + q.get("os") + " osversion=" + q.get("osversion") + " device="
				+ q.get("device") + " deviceid=" + q.get("deviceid") + " time=" + System.currentTimeMillis() / 1000);
		send(ex, 200, "text/xml; charset=utf-8", circuitXml(c));
	}

	List<Info> search(Map<String, String> q) throws IOException
	{
		String key = q.containsKey("q") ? q.get("q") : "";
		List<Info> res = new ArrayList<Info>();
		Map<Integer, Info> all = circuits();
		if (key.startsWith("@ID") || key.startsWith("test@ID"))
		{
			Info c = all.get(toInt(key.substring(key.indexOf("@ID") + 3), -1));
			File test = c == null ? null : new File(c.xml.getParentFile(), "test/" + c.xml.getName());
			if (c != null)
				res.add(key.startsWith("test") && test.isFile() ? parse(test) : c);
			return res;
		}
		for (Info c : all.values())
		{
			if (key.startsWith("@SESS"))
			{
				String k = key.substring(5);
				if (c.sessionId != null && k.length() > 0 && (k.equals(c.sessionId) || k.equalsIgnoreCase(c.attrs.get("ext_id"))))
					res.add(c);
			}
			else if (c.sessionId == null && !"0".equals(c.attrs.get("listed")))
			{
				String text = c.summary.get("title") + " " + c.summary.get("description") + " " + c.summary.get("genre") + " "
						+ c.summary.get("author") + " " + c.attrs.get("ext_id");
				if (plain(text).contains(plain(key)))
					res.add(c);
			}
		}
		final String lat = q.get("lat"), lon = q.get("lon");
		if (lat != null && lon != null && lat.length() > 0 && lon.length() > 0)
			res.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
		int count = toInt(q.get("count"), 0);
		return count > 0 && res.size() > count ? res.subList(0, count) : res;
	}

	static double distance(Info c, String lat, String lon)
	{
		double la1 = Math.toRadians(Double.parseDouble(lat)), la2 = Math.toRadians(Double.parseDouble(c.attrs.get("latitude")));
		double dlo = Math.toRadians(Double.parseDouble(c.attrs.get("longitude")) - Double.parseDouble(lon));
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	void furet2(HttpExchange ex, String[] seg, Map<String, String> q) throws IOException
	{
		String what = seg.length > 1 ? seg[1] : "";
		if (what.equals("login"))
			send(ex, 200, "text/plain", account("f2", q.get("F2User[name]"), q.get("F2AuthPwd[password]")) != null ? "OK" : "KO");
		else if ((what.equals("gamePlayed") || what.equals("gameCompleted")) && seg.length == 3)
		{
			boolean known = false;
			for (Info c : circuits().values())
				known |= c.f2Id == toInt(seg[2], -2);
			if (known)
				(what.equals("gamePlayed") ? played : completed).merge(toInt(seg[2], 0), 1, Integer::sum);
			send(ex, 200, "text/plain", known ? "OK" : "KO");
		}
		else if (what.equals("rate") && seg.length == 3)
		{
			Info c = null;
			for (Info i : circuits().values())
				if (i.id == toInt(seg[2], -2) || i.f2Id == toInt(seg[2], -2))
					c = i;
			int type = toInt(q.get("type"), 0), value = toInt(q.get("value"), -1);
			String device = q.get("device_id");
			if (c == null || (type != 1 && type != 2) || value < 0 || device == null || device.length() == 0)
			{
				send(ex, 200, "text/xml", "<response><error>bad rating</error></response>");
				return;
			}
			boolean again = votes.put(c.id + "|" + type + "|" + device, Math.min(value, 100)) != null;
			int[] avg = rating(c, type);
			send(ex, 200, "text/xml", "<response>" + (again ? "<warning>ALREADY_VOTED</warning>" : "") + "<rating>" + avg[0]
					+ "</rating><ratings_count>" + avg[1] + "</ratings_count></response>");
		}
		else if (what.equals("user") && seg.length == 3)
		{
			List<Info> res = new ArrayList<Info>();
			for (Info c : circuits().values())
				if (seg[2].equals(c.summary.get("f2_user_id")))
					res.add(c);
			send(ex, 200, "text/xml; charset=utf-8", searchXml(res, false));
		}
		else
			send(ex, 404, "text/plain", "");
	}

	/** Applies "objectID#circuitID#action#unixSec[#listObjectID]|…" to the player's lists. */
	boolean dynamicLists(String logs, String udid)
	{
		if (logs == null)
			return false;
		List<int[]> entries = new ArrayList<int[]>();
		for (String log : logs.split("\\|"))
		{
			if (log.length() == 0)
				continue;
			String[] f = log.split("#");
			if (f.length < 4 || f.length > 5)
				return false;
			int[] e = new int[5];
			for (int i = 0; i < f.length; i++)
				if (!f[i].matches("-?[0-9]+"))
					return false;
				else
					e[i] = (int) Long.parseLong(f[i]);
			entries.add(e);
		}
		for (int[] e : entries)
		{
			Set<Integer> list = dynLists.computeIfAbsent(udid + "|" + e[1] + "|" + e[4], k -> new LinkedHashSet<Integer>());
			if (e[2] == 1)
				list.add(e[0]);
			else
				list.remove(e[0]);
		}
		dynLogs.add(udid + " " + logs);
		return true;
	}

	String furet3(Map<String, String> q) throws IOException
	{
		int player = toInt(q.get("player_id"), -1);
		Info c = null;
		for (Info i : circuits().values())
			if (i.sessionId != null && i.playerRoles.containsKey(player))
				c = i;
		if (c == null)
			return "<response><error>unknown player</error></response>";
		Map<Integer, String> queue = f3Queues.computeIfAbsent(player, k -> new LinkedHashMap<Integer, String>());
		List<Integer> ids = new ArrayList<Integer>();
		Matcher m = Pattern.compile("\"object_id\"\\s*:\\s*\"?(-?[0-9]+)").matcher(q.containsKey("objects") ? q.get("objects") : "");
		while (m.find())
			ids.add(Integer.valueOf(m.group(1)));
		if ("1".equals(q.get("ack")))
		{
			for (Integer id : ids)
				if (queue.remove(id) != null)
					f3Delivered.add(player + "|" + id);
			return "<response><error></error></response>";
		}
		for (Integer id : ids)
		{
			Matcher o = Pattern.compile("<object\\b[^>]*?\\sid=\"" + id + "\"[^>]*?(/>|>.*?</object>)", Pattern.DOTALL).matcher(c.text);
			Integer role = c.destRoles.get(id);
			if (role == null || !o.find())
				continue;
			String xml = o.group().replaceFirst("<object", "<object from_player_id=\"" + player + "\"");
			for (Map.Entry<Integer, Integer> p : c.playerRoles.entrySet())
				if (p.getKey() != player && p.getValue().equals(role) && !f3Delivered.contains(p.getKey() + "|" + id))
					f3Queues.computeIfAbsent(p.getKey(), k -> new LinkedHashMap<Integer, String>()).putIfAbsent(id, xml);
		}
		StringBuilder sb = new StringBuilder("<response><error></error>");
		for (String xml : queue.values())
			sb.append(xml);
		return sb.append("</response>").toString();
	}

	String checkCode(String code, String udid) throws IOException
	{
		codeChecks.add(code + " " + udid);
		String[] a = account("code", code, null);
		if (a == null || a.length <= 2)
			return "{\"error\":\"invalid code\"}";
		bought.computeIfAbsent(udid, k -> new HashSet<Integer>()).add(toInt(a[2], -1));
		return "{\"balade_id\":\"" + a[2] + "\"}";
	}

	String connect(String email, String password, String udid) throws IOException
	{
		String[] a = account("balade", email, password);
		if (a == null)
			return "{\"connexion\":\"0\"}";
		StringBuilder sb = new StringBuilder("{\"connexion\":\"1\",\"balades_new\":[");
		Map<Integer, Info> all = circuits();
		for (String id : a.length > 3 ? a[3].split(",") : new String[0])
		{
			bought.computeIfAbsent(udid, k -> new HashSet<Integer>()).add(toInt(id, -1));
			Info c = all.get(toInt(id, -1));
			if (c != null)
				sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"id\":\"").append(c.id).append("\",\"title\":\"")
						.append(c.summary.getOrDefault("title", "").replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
		}
		return sb.append("]}").toString();
	}

	/** The users.txt line "kind login password …" matching (kind, login[, password]), split on blanks. */
	String[] account(String kind, String login, String password) throws IOException
	{
		for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath(), StandardCharsets.UTF_8))
		{
			String[] a = line.trim().split("\\s+");
			if (a.length >= 2 && a[0].equals(kind) && a[1].equals(login) && (password == null || (a.length > 2 && a[2].equals(password))))
				return a;
		}
		return null;
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, String> form(String s) throws IOException
	{
		Map<String, String> res = new LinkedHashMap<String, String>();
		if (s != null)
			for (String kv : s.split("&"))
				if (kv.length() > 0)
				{
					int i = kv.indexOf('=');
					res.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
		return res;
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException
	{
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD"))
			body = new byte[0];
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static String type(String name)
	{
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		Map<String, String> types = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
				"html", "text/html; charset=utf-8", "json", "application/json", "xml", "text/xml", "mp3", "audio/mpeg", "mp4", "video/mp4");
		return types.getOrDefault(ext, "application/octet-stream");
	}

	static int toInt(String s, int def)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	static String plain(String s)
	{
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
