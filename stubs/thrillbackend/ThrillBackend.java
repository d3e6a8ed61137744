// Stand-in for the app's own backend, which can't be had: a small in-memory replacement for runs and tests.
// Plain JDK only: every request is a POST to /thrill?event=...; see handle() for the events served.
package thrillbackend;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ThrillBackend {
	// GRIDTYPE codes
	static final int TEXTVIEW = 1, PROFILE_QUESTION = 5, PROFILE_ANSWER = 6, PROFILE_PIC = 9, GALLERYITEM = 10,
			ABOUT_ME = 11, GIFTS = 12, USERSTREAM_PIC = 13, USER_CONNECTIONS = 15, MESSAGES = 16, PREBUNDLED_ITEM = 17;
	// page type codes
	static final int PAGE_QUESTION_POST_SIGNUP = 2, PAGE_PROFILE_VIEW = 6, PAGE_USERSTREAM = 12,
			PAGE_CONNECTIONS = 13, PAGE_CHAT = 14;
	static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	static class Member {
		String id, email, password, gender, name, signup, session = UUID.randomUUID().toString();
		int points, defaultPic;
		boolean contentAdded;
		final Map<Integer, Integer> answers = new LinkedHashMap<>(); // question id -> answer picture id
	}

	static class Picture {
		int id, kind, questionId;
		String owner;
		byte[] bytes;
	}

	static class Message {
		final String from, text, datetime = LocalDateTime.now().format(DATETIME);
		final int type, ref; // ref = picture id or emoticon index, 0 for text
		Message(String from, int type, int ref, String text) {
			this.from = from; this.type = type; this.ref = ref; this.text = text;
		}
	}

	static class ChatThread {
		final int id;
		final String a, b;
		long lastActivity;
		final List<Message> messages = new ArrayList<>();
		final Map<String, Integer> readCount = new HashMap<>();
		ChatThread(int id, String a, String b) { this.id = id; this.a = a; this.b = b; }
		String other(String mid) { return a.equals(mid) ? b : a; }
		boolean has(String mid) { return a.equals(mid) || b.equals(mid); }
	}

	static class Question {
		int id;
		String text;
		final List<Integer> answers = new ArrayList<>();
	}

	static class Reply {
		int status;
		String contentType;
		byte[] body;
		Member member;
		final Map<String, String> extra = new LinkedHashMap<>();
	}

	private final Map<String, Member> members = new LinkedHashMap<>();
	private final Map<Integer, Picture> pictures = new LinkedHashMap<>();
	private final Map<Integer, ChatThread> threads = new LinkedHashMap<>();
	private final Map<Integer, Question> questions = new LinkedHashMap<>();
	private int nextMember = 1, nextPicture = 1, nextThread = 1;
	private long activity;
	private HttpServer server;
	private ExecutorService executor;

	public static ThrillBackend start(int port) {
		ThrillBackend b = new ThrillBackend();
		b.seed();
		try {
			b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new IllegalStateException("cannot bind port " + port, e);
		}
		b.executor = Executors.newCachedThreadPool();
		b.server.setExecutor(b.executor);
		b.server.createContext("/thrill", b::serve);
		b.server.start();
		return b;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/thrill";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] a) throws InterruptedException {
		ThrillBackend b = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
		System.out.println(b.url());
		new CountDownLatch(1).await();
	}

	public synchronized String memberIdOf(String email) {
		Member m = byEmail(email);
		return m == null ? null : m.id;
	}

	public synchronized void sendAs(String fromMid, String toMid, String text) {
		Member from = members.get(fromMid), to = members.get(toMid);
		if (from == null || to == null || from == to || text == null || text.isEmpty())
			throw new IllegalArgumentException("cannot send from " + fromMid + " to " + toMid);
		send(from, to, TEXTVIEW, 0, text);
	}

	// ---- seed data ----

	private void seed() {
		String[][] people = { { "anna", "female" }, { "bella", "female" }, { "carla", "female" },
				{ "david", "male" }, { "ethan", "male" } };
		for (int q = 1; q <= 2; q++) {
			Question question = new Question();
			question.id = q;
			question.text = q == 1 ? "What is your idea of a perfect evening?" : "Where would you rather travel?";
			questions.put(q, question);
			for (int i = 0; i < 3; i++)
				question.answers.add(addPicture("", PROFILE_ANSWER, null, q).id);
		}
		int n = 0;
		for (String[] p : people) {
			Member m = newMember(p[0] + "@seed.example", "secret");
			m.name = Character.toUpperCase(p[0].charAt(0)) + p[0].substring(1);
			m.gender = p[1];
			m.signup = n == 4 ? "facebook" : "email";
			m.contentAdded = true;
			m.points = 50 + 10 * n;
			addPicture(m.id, PROFILE_PIC, null, 0);
			addPicture(m.id, GALLERYITEM, null, 0);
			addPicture(m.id, GALLERYITEM, null, 0);
			for (Question q : questions.values())
				m.answers.put(q.id, q.answers.get(n % q.answers.size()));
			n++;
		}
		addPicture(byEmail("anna@seed.example").id, GIFTS, null, 0);
	}

	private Member newMember(String email, String password) {
		Member m = new Member();
		m.id = String.valueOf(nextMember++);
		m.email = email;
		m.password = password;
		m.gender = "";
		m.name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
		m.signup = "email";
		members.put(m.id, m);
		return m;
	}

	private Picture addPicture(String owner, int kind, byte[] bytes, int questionId) {
		Picture p = new Picture();
		p.id = nextPicture++;
		p.owner = owner;
		p.kind = kind;
		p.questionId = questionId;
		p.bytes = bytes != null ? bytes : generatedPng(p.id);
		pictures.put(p.id, p);
		Member m = members.get(owner);
		if (m != null && kind == PROFILE_PIC && m.defaultPic == 0)
			m.defaultPic = p.id;
		return p;
	}

	// ---- HTTP plumbing ----

	private void serve(HttpExchange ex) throws IOException {
		Reply r;
		Headers h = ex.getResponseHeaders();
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			synchronized (this) {
				r = handle(q, ex.getRequestHeaders(), body);
				Member m = r.member;
				if (m != null) {
					h.set("MEMBERID", m.id);
					h.set("SESSION", m.session);
					h.set("GENDER", m.gender);
					h.set("POINTS", String.valueOf(m.points));
					h.set("CONNECTIONS", String.valueOf(threadsOf(m.id).size()));
					h.set("CONTENTADDED", m.contentAdded ? "1" : "0");
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = text(500, "0");
		}
		r.extra.forEach(h::set);
		h.set("Content-Type", r.contentType);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null)
			return q;
		for (String part : raw.split("&")) {
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	/** Header value (case-insensitive name); bytes that form valid UTF-8 are read as UTF-8. */
	private static String header(Headers h, String name) {
		String v = h.getFirst(name);
		if (v == null)
			return "";
		try {
			return StandardCharsets.UTF_8.newDecoder()
					.decode(ByteBuffer.wrap(v.getBytes(StandardCharsets.ISO_8859_1))).toString().trim();
		} catch (CharacterCodingException e) {
			return v.trim();
		}
	}

	private static int num(String s, int dflt) {
		try {
			return s == null || s.isBlank() ? dflt : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static Reply reply(int status, Member m, String contentType, byte[] body) {
		Reply r = new Reply();
		r.status = status;
		r.member = m;
		r.contentType = contentType;
		r.body = body == null ? new byte[0] : body;
		return r;
	}

	private static Reply text(int status, String body) {
		return reply(status, null, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(Member m, String body) {
		return reply(200, m, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply xml(Member m, String body) {
		return reply(200, m, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** Plain bytes: the app reads pictures with getContent(), which on a desktop JDK makes image/* an image producer, not a stream. */
	private static Reply image(Member m, byte[] bytes) {
		return reply(bytes == null ? 404 : 200, m, "application/octet-stream", bytes);
	}

	// ---- events ----

	private Reply handle(Map<String, String> q, Headers h, byte[] body) {
		String event = q.getOrDefault("event", "");
		Member caller = members.get(header(h, "MEMBERID"));
		Member byParam = caller != null ? caller : members.get(q.getOrDefault("mid", ""));
		switch (event) {
		case "signup": return signup(header(h, "email"), header(h, "password"));
		case "imageset": return imageset(byParam, num(q.get("type"), 0), q);
		case "connections": return connections(byParam, num(q.get("type"), 0), q);
		case "sendchat": return sendchat(caller, q, h);
		case "notification": return text(caller, String.valueOf(caller == null ? 0 : unreadTotal(caller.id)));
		case "downloadicon": {
			Picture p = pictures.get(num(q.get("gid"), -1));
			return image(caller, p == null ? null : p.bytes);
		}
		case "profileview": return profileview(caller, q);
		case "profileaction": return profileaction(byParam, q);
		case "upload": return upload(caller, num(q.get("type"), 0), body);
		default: return text(400, "0");
		}
	}

	private Reply signup(String email, String password) {
		if (email.isEmpty() || password.isEmpty())
			return text(200, "Please enter an email and a password.");
		Member m = byEmail(email);
		if (m == null)
			m = newMember(email, password);
		else if (!m.password.equals(password))
			return text(200, "Wrong password for this email.");
		return text(m, "1");
	}

	private Reply imageset(Member caller, int type, Map<String, String> q) {
		List<Grid> list = new ArrayList<>();
		if (type == USERSTREAM_PIC) {
			for (Member m : members.values()) {
				if (m == caller || m.defaultPic == 0)
					continue;
				Grid g = new Grid(m.defaultPic, USERSTREAM_PIC, m.name, m.id);
				g.gender = m.gender;
				g.signup = m.signup;
				if (caller != null) {
					ChatThread t = threadBetween(caller.id, m.id);
					g.threadid = t == null ? 0 : t.id;
					g.allowed = allowed(t, caller.id);
				}
				list.add(g);
			}
			// The stream goes round: a window past its end gives the first window again.
			return xml(caller, page(type, PAGE_USERSTREAM, type, list, num(q.get("start"), 1) > list.size() ? Map.of() : q, true));
		}
		if (type != PROFILE_PIC && type != GALLERYITEM && type != ABOUT_ME && type != GIFTS)
			return text(400, "0");
		if (caller != null) {
			for (Picture p : picturesOf(caller, type)) {
				Grid g = new Grid(p.id, type, "", caller.id);
				g.gender = caller.gender;
				g.signup = caller.signup;
				if (type == ABOUT_ME) {
					g.parent = p.questionId;
					g.text = questions.get(p.questionId).text;
				}
				list.add(g);
			}
		}
		return xml(caller, page(type, PAGE_PROFILE_VIEW, type, list, q, true));
	}

	private Reply connections(Member caller, int type, Map<String, String> q) {
		if (caller == null)
			return text(200, "0");
		List<Grid> list = new ArrayList<>();
		if (type == USER_CONNECTIONS) {
			List<ChatThread> mine = threadsOf(caller.id);
			mine.sort((x, y) -> Long.compare(y.lastActivity, x.lastActivity));
			for (ChatThread t : mine) {
				Member o = members.get(t.other(caller.id));
				int unread = unread(t, caller.id); // shown in the tile's caption, which the app overlays on the picture
				Grid g = new Grid(o.defaultPic, USER_CONNECTIONS, unread > 0 ? o.name + " (" + unread + ")" : o.name, o.id);
				g.gender = o.gender;
				g.signup = o.signup;
				g.threadid = t.id;
				g.total = t.messages.size();
				g.unread = unread;
				g.allowed = allowed(t, caller.id);
				list.add(g);
			}
			return xml(caller, page(type, PAGE_CONNECTIONS, type, list, q, true));
		}
		if (type != MESSAGES)
			return text(400, "0");
		ChatThread t = threads.get(num(q.get("threadid"), -1));
		if (t != null && t.has(caller.id)) {
			String allowed = allowed(t, caller.id);
			for (Message msg : t.messages) {
				Member from = members.get(msg.from);
				Grid g = new Grid(msg.ref, msg.type, msg.text, from.id);
				g.from = from.id;
				g.datetime = msg.datetime;
				g.frompic = from.defaultPic;
				g.fromgender = from.gender;
				g.gender = from.gender;
				g.allowed = allowed;
				g.threadid = t.id;
				list.add(g);
			}
			t.readCount.put(caller.id, t.messages.size());
		}
		return xml(caller, page(t == null ? 0 : t.id, PAGE_CHAT, type, list, q, false));
	}

	private Reply sendchat(Member caller, Map<String, String> q, Headers h) {
		if (caller == null)
			return text(200, "0");
		Member to = members.get(q.getOrDefault("mid", ""));
		ChatThread byId = threads.get(num(q.get("threadid"), -1));
		if (to == null && byId != null && byId.has(caller.id))
			to = members.get(byId.other(caller.id));
		if (to == null || to == caller)
			return text(caller, "0");
		int type = num(q.get("type"), TEXTVIEW), ref = num(header(h, "id"), -1);
		String text = header(h, "text");
		boolean ok = switch (type) {
		case TEXTVIEW -> !text.isEmpty();
		case PREBUNDLED_ITEM -> ref >= 0;
		case GALLERYITEM, PROFILE_PIC -> pictures.containsKey(ref);
		default -> false;
		};
		if (!ok)
			return text(caller, "0");
		send(caller, to, type, type == TEXTVIEW ? 0 : ref, text);
		return text(caller, "1");
	}

	private void send(Member from, Member to, int type, int ref, String text) {
		ChatThread t = threadBetween(from.id, to.id);
		if (t == null) {
			t = new ChatThread(nextThread++, from.id, to.id);
			threads.put(t.id, t);
		}
		t.messages.add(new Message(from.id, type, ref, text));
		t.lastActivity = ++activity;
		from.points += 10;
	}

	private Reply profileview(Member caller, Map<String, String> q) {
		Member m = members.get(q.getOrDefault("mid", ""));
		if (m == null)
			m = caller;
		int type = num(q.get("type"), PROFILE_PIC);
		List<Picture> list = m == null ? List.of() : picturesOf(m, type);
		Picture first = list.isEmpty() ? null : list.get(0);
		if (type == PROFILE_PIC && m != null && m.defaultPic != 0)
			first = pictures.get(m.defaultPic);
		Reply r = image(caller, first == null ? null : first.bytes);
		r.extra.put("gridSetMax", String.valueOf(list.size()));
		return r;
	}

	private Reply profileaction(Member caller, Map<String, String> q) {
		if (caller == null)
			return text(200, "0");
		int action = num(q.get("action"), -1), type = num(q.get("type"), 0), cid = num(q.get("cid"), -1);
		Picture p = pictures.get(cid);
		boolean own = p != null && p.owner.equals(caller.id);
		switch (action) {
		case 0: // MAKEDEFAULT
			if (!own || p.kind != PROFILE_PIC)
				return text(caller, "0");
			caller.defaultPic = p.id;
			return text(caller, "1");
		case 1: // DELETE
			if (type == ABOUT_ME || (p != null && p.kind == PROFILE_ANSWER)) {
				boolean removed = p != null && caller.answers.remove(p.questionId, p.id);
				return text(caller, removed ? "1" : "0");
			}
			if (!own)
				return text(caller, "0");
			pictures.remove(p.id);
			if (caller.defaultPic == p.id) {
				List<Picture> rest = picturesOf(caller, PROFILE_PIC);
				caller.defaultPic = rest.isEmpty() ? 0 : rest.get(0).id;
			}
			return text(caller, "1");
		case 2: // SHARE
			if (p == null)
				return text(caller, "0");
			caller.points += 5;
			return text(caller, "1");
		case 3: { // EDIT
			Question question = p == null ? null : questions.get(p.questionId);
			if (question == null)
				return text(caller, "0");
			List<Grid> list = new ArrayList<>();
			for (int aid : question.answers) {
				Grid g = new Grid(aid, PROFILE_ANSWER, "", "");
				g.parent = question.id;
				list.add(g);
			}
			Map<String, String> window = Map.of("start", "1", "end", String.valueOf(list.size()));
			String xml = page(question.id, PAGE_QUESTION_POST_SIGNUP, PROFILE_ANSWER, list, window, true);
			Grid head = new Grid(question.id, PROFILE_QUESTION, question.text, "");
			head.row = 13; head.col = 1; head.height = 2; head.width = 12; // below the answers, clear of the app's caption at row 1
			int at = xml.indexOf("/>") + 2; // right after the gridset
			return xml(caller, xml.substring(0, at) + head + xml.substring(at));
		}
		case 4: { // UPDATE
			String[] resp = q.getOrDefault("response", "").split(":");
			Question question = resp.length == 2 ? questions.get(num(resp[0], -1)) : null;
			int answer = resp.length == 2 ? num(resp[1], -1) : -1;
			if (question == null || !question.answers.contains(answer))
				return text(caller, "0");
			caller.answers.put(question.id, answer);
			caller.points += 10;
			return text(caller, "1");
		}
		default:
			return text(caller, "0");
		}
	}

	private Reply upload(Member caller, int type, byte[] body) {
		if (caller == null || body.length == 0 || (type != PROFILE_PIC && type != GALLERYITEM))
			return text(caller, "0");
		addPicture(caller.id, type, body, 0);
		if (type == GALLERYITEM)
			caller.contentAdded = true;
		caller.points += 20;
		return text(caller, "1");
	}

	// ---- queries over the data ----

	private Member byEmail(String email) {
		for (Member m : members.values())
			if (m.email.equalsIgnoreCase(email))
				return m;
		return null;
	}

	/** The member's pictures of a kind, oldest first; ABOUT_ME gives the chosen answer pictures. */
	private List<Picture> picturesOf(Member m, int kind) {
		List<Picture> list = new ArrayList<>();
		if (kind == ABOUT_ME) {
			for (int pid : m.answers.values())
				if (pictures.containsKey(pid))
					list.add(pictures.get(pid));
			return list;
		}
		for (Picture p : pictures.values())
			if (p.kind == kind && p.owner.equals(m.id))
				list.add(p);
		return list;
	}

	private List<ChatThread> threadsOf(String mid) {
		List<ChatThread> list = new ArrayList<>();
		for (ChatThread t : threads.values())
			if (t.has(mid))
				list.add(t);
		return list;
	}

	private ChatThread threadBetween(String x, String y) {
		for (ChatThread t : threads.values())
			if (t.has(x) && t.has(y) && !x.equals(y))
				return t;
		return null;
	}

	private static int unread(ChatThread t, String reader) {
		int n = 0;
		for (int i = t.readCount.getOrDefault(reader, 0); i < t.messages.size(); i++)
			if (!t.messages.get(i).from.equals(reader))
				n++;
		return n;
	}

	private int unreadTotal(String reader) {
		int n = 0;
		for (ChatThread t : threadsOf(reader))
			n += unread(t, reader);
		return n;
	}

	/** "0" only while the viewer has written and the other side never answered (then the viewer spoke last). */
	private static String allowed(ChatThread t, String viewer) {
		if (t == null || t.messages.isEmpty())
			return "1";
		for (Message m : t.messages)
			if (!m.from.equals(viewer))
				return "1";
		return "0";
	}

	// ---- page XML ----

	static class Grid {
		int id, parent = -1, row, col, height, width, type, threadid, total, unread, frompic;
		String text, color, mid, gender = "", signup = "", allowed = "1", from = "", datetime = "", fromgender = "";

		Grid(int id, int type, String text, String mid) {
			this.id = id;
			this.type = type;
			this.text = text == null ? "" : text;
			this.mid = mid == null ? "" : mid;
			this.color = type == TEXTVIEW || type == PROFILE_QUESTION ? "#000000" : String.format("#%06X", colour(id));
		}

		@Override public String toString() {
			Object[] kv = { "id", id, "parent", parent, "row", row, "col", col, "height", height, "width", width,
					"type", type, "text", text, "color", color, "mid", mid, "gender", gender, "signup", signup,
					"threadid", threadid, "total", total, "unread", unread, "allowed", allowed, "from", from,
					"datetime", datetime, "frompic", frompic, "fromgender", fromgender };
			StringBuilder sb = new StringBuilder("<grid");
			for (int i = 0; i < kv.length; i += 2)
				sb.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]))).append('"');
			return sb.append("/>").toString();
		}
	}

	/**
	 * A page holding items start..end (1-based, inclusive, clipped) of the list; tiles in a 2x2 layout, or chat
	 * messages two rows each from row 3 (the chat screen's scroll area) down, at columns 3 to 12: the app puts
	 * each sender's picture in columns 1 and 2 of its message's row.
	 */
	private static String page(int id, int pageType, int gridType, List<Grid> all, Map<String, String> q, boolean tiles) {
		int start = Math.max(1, num(q.get("start"), 1));
		int end = Math.min(all.size(), num(q.get("end"), start + 3));
		boolean none = start > end; // also when the list is empty
		StringBuilder sb = new StringBuilder("<page id=\"" + id + "\" type=\"" + pageType + "\">");
		sb.append("<gridset start=\"").append(none ? 0 : start).append("\" end=\"").append(none ? 0 : end)
				.append("\" max=\"").append(all.size()).append("\" type=\"").append(gridType).append("\"/>");
		for (int i = 0; !none && i <= end - start; i++) {
			Grid g = all.get(start - 1 + i);
			g.row = tiles ? 3 + 5 * ((i % 4) / 2) : 3 + 2 * i;
			g.col = tiles ? 1 + 6 * (i % 2) : 3;
			g.height = tiles ? 5 : 2;
			g.width = tiles ? 6 : 10;
			sb.append(g);
		}
		return sb.append("</page>").toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;").replace("\n", "&#10;");
	}

	// ---- tiny PNG encoder ----

	/** A colour per picture id, spread around so neighbours differ. */
	static int colour(int id) {
		int r = (id * 97 + 60) % 200 + 40, g = (id * 57 + 150) % 200 + 40, b = (id * 151 + 20) % 200 + 40;
		return (r << 16) | (g << 8) | b;
	}

	/** 120x120 solid colour with an inverted block whose place and size depend on the id. */
	static byte[] generatedPng(int id) {
		int w = 120, h = 120, c = colour(id), inv = 0xffffff ^ c;
		int bx = 10 + (id * 23) % 50, by = 10 + (id * 37) % 50, bs = 30 + (id * 11) % 30;
		byte[] raw = new byte[h * (1 + w * 3)];
		int k = 0;
		for (int y = 0; y < h; y++) {
			raw[k++] = 0; // filter: none
			for (int x = 0; x < w; x++) {
				int px = x >= bx && x < bx + bs && y >= by && y < by + bs ? inv : c;
				raw[k++] = (byte) (px >> 16);
				raw[k++] = (byte) (px >> 8);
				raw[k++] = (byte) px;
			}
		}
		return png(w, h, raw);
	}

	static byte[] png(int w, int h, byte[] raw) {
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		d.end();
		ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0)
				.put((byte) 0).put((byte) 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ihdr.array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
