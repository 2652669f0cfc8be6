/*
 * Replacement of the operator's server, which cannot be had: a small HTTP server (JDK only) that
 * answers every request the app sends under /mas/v2.1/ and serves the files it downloads, written
 * from the app's own requests and parsers. What no request of the app feeds (the phones, their
 * missed calls and voice mails, the tones, the releases, what the phones' SMS did) comes from a
 * data file; everything else is state kept per phone while the server runs.
 *
 * Run: java stubs/server/operator/OperatorServer.java stubs/server/sample-data.txt [port]
 *
 * Replies are always status 200, with errors in the headers Result, Error-Code and Error-Reason,
 * written in the exact case the app compares them in.
 */
package operator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OperatorServer {
	static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** One subscriber, keyed by IMSI. */
	public static class Phone {
		public final String imsi;
		public String reg = "0";
		public String order = "0";
		public String forward = "";
		public String poa = "0";
		public String tone = "";
		public String validateDate;
		public final List<String> smsRecord = new ArrayList<>();
		public final List<String[]> missed = new ArrayList<>();
		public final List<String[]> voiceMails = new ArrayList<>();
		public final List<String> tonesSent = new ArrayList<>();
		public final Map<String, String> situationMode = new LinkedHashMap<>();
		public final List<String> feedback = new ArrayList<>();
		public final List<String> activeImei = new ArrayList<>();

		Phone(String imsi) {
			this.imsi = imsi;
		}
	}

	static class Session {
		final String imsi;
		long expires;

		Session(String imsi, long expires) {
			this.imsi = imsi;
			this.expires = expires;
		}
	}

	public final Map<String, Phone> phones = new LinkedHashMap<>();
	/** How many requests each path has had. */
	public final Map<String, Integer> requests = new HashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	/** name -> desc, group type, group name */
	public final Map<String, String[]> tones = new LinkedHashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	String appVersion = "0", appCode = "0", regionVersion = "0";
	String interval = "24";
	long sessionTtl = 30 * 60 * 1000L;
	final String base;
	private ServerSocket serverSocket;
	private Thread acceptor;

	public OperatorServer(File data, String host, int port) throws IOException {
		base = "http://" + host + ":" + port;
		load(data);
	}

	private void load(File data) throws IOException {
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|");
			switch (f[0]) {
			case "phone":
				Phone p = phone(f[1]);
				for (int i = 2; i < f.length; i++) {
					String[] kv = f[i].split("=", 2);
					switch (kv[0]) {
					case "reg": p.reg = kv[1]; break;
					case "order": p.order = kv[1]; break;
					case "forward": p.forward = kv[1]; break;
					case "poa": p.poa = kv[1]; break;
					case "tone": p.tone = kv[1]; break;
					default: throw new IOException("unknown phone field " + kv[0]);
					}
				}
				break;
			case "sms":
				phone(f[1]).smsRecord.add(f[2]);
				break;
			case "missed":
				phone(f[1]).missed.add(new String[] { f[2], time(f[3]) });
				break;
			case "voicemail":
				phone(f[1]).voiceMails.add(new String[] { f[2], time(f[3]), f[4] });
				files.put("/voice/" + f[4], wav(f[4]));
				break;
			case "tone":
				tones.put(f[1], new String[] { f[2], f[3], f[4] });
				files.put("/tone/" + f[1], wav(f[1]));
				break;
			case "release":
				byte[] bytes = Files.readAllBytes(new File(data.getParentFile(), f[f.length - 1]).toPath());
				if ("app".equals(f[1])) {
					appVersion = f[2];
					appCode = f[3];
					files.put("/app/CommAssistant.apk", bytes);
				} else {
					regionVersion = f[2];
					files.put("/data/phone_attr.zip", bytes);
				}
				break;
			case "interval":
				interval = f[1];
				break;
			case "session-ttl":
				sessionTtl = Long.parseLong(f[1]) * 1000L;
				break;
			default:
				throw new IOException("unknown data line: " + line);
			}
		}
	}

	/** A time as given, or "now-90m" / "now-2h": that long before the server started. */
	static String time(String t) {
		if (!t.startsWith("now-")) {
			return t;
		}
		long n = Long.parseLong(t.substring(4, t.length() - 1));
		long unit = t.endsWith("h") ? 3600000L : 60000L;
		return new SimpleDateFormat(TIME_FORMAT).format(new Date(System.currentTimeMillis() - n * unit));
	}

	private Phone phone(String imsi) {
		return phones.computeIfAbsent(imsi, Phone::new);
	}

	/** A short 8 kHz mono WAV whose pitch follows the name, so every file differs. */
	static byte[] wav(String name) {
		int n = 4000, period = 8 + Math.abs(name.hashCode() % 24);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] h = new byte[44];
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(n);
		out.write(h, 0, 44);
		for (int i = 0; i < n; i++) {
			out.write((i / (period / 2)) % 2 == 0 ? 96 : 160);
		}
		return out.toByteArray();
	}

	public void start(InetAddress address, int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, address);
		acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket s = serverSocket.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "operator-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
		try {
			// The port is free once the blocked accept has returned.
			acceptor.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * An SMS from the phone reaches the operator: the registration SMS (to 12114) registers the
	 * phone, and the order command (KTLDTX to 10086) orders the service, each when the data file's
	 * sms lines say the operator acts on it.
	 */
	public synchronized void receiveSms(String imsi, String to, String text) {
		Phone p = phones.get(imsi);
		if (p == null) {
			return;
		}
		if ("12114".equals(to) && p.smsRecord.contains("register")) {
			p.reg = "1";
		} else if ("10086".equals(to) && "KTLDTX".equalsIgnoreCase(text) && p.smsRecord.contains("order")) {
			p.order = "1";
		}
	}

	/** Ends every session now, as the operator's server does when they time out. */
	public synchronized void expireSessions() {
		for (Session s : sessions.values()) {
			s.expires = 0;
		}
	}

	static class Reply {
		final Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];
		int status = 200;

		Reply result(String result) {
			headers.put("Result", result);
			return this;
		}

		Reply error(String code, String reason) {
			headers.put("Result", "ERROR");
			headers.put("Error-Code", code);
			headers.put("Error-Reason", reason);
			return this;
		}

		Reply body(String xml) {
			body = xml.getBytes(StandardCharsets.UTF_8);
			return this;
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				return;
			}
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
				int c = line.indexOf(':');
				headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
			}
			int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
			byte[] body = in.readNBytes(length);
			String path = requestLine.split(" ")[1];
			Reply reply = handle(path, headers, new String(body, StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			StringBuilder sb = new StringBuilder("HTTP/1.1 " + reply.status + (reply.status == 206 ? " Partial Content" : " OK") + "\r\n");
			for (Map.Entry<String, String> e : reply.headers.entrySet()) {
				sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			}
			sb.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			out.write(reply.body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
	}

	static String now() {
		return new SimpleDateFormat(TIME_FORMAT).format(new Date());
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	synchronized Reply handle(String path, Map<String, String> h, String body) throws Exception {
		String session = h.get("session-id");
		int js = path.indexOf(";jsessionid=");
		if (js >= 0) {
			if (session == null || session.isEmpty()) {
				session = path.substring(js + ";jsessionid=".length());
			}
			path = path.substring(0, js);
		}
		if (files.containsKey(path)) {
			return file(files.get(path), h.get("range"));
		}
		if (!path.startsWith("/mas/v2.1/")) {
			Reply r = new Reply();
			r.status = 404;
			return r;
		}
		String op = path.substring("/mas/v2.1/".length());
		requests.merge(op, 1, Integer::sum);
		Reply r = new Reply();
		switch (op) {
		case "info_validate": {
			Phone p = phones.get(h.get("imsi"));
			if (p == null) {
				return r.error("501", "unknown user");
			}
			p.validateDate = now();
			r.headers.put("Validate-Date", p.validateDate);
			return r.result("SUCCESS");
		}
		case "login": {
			Phone p = phones.get(h.get("imsi"));
			if (p == null) {
				return r.error("501", "unknown user");
			}
			if (p.validateDate == null || !md5("CommAssistant" + p.validateDate).equals(h.get("m-digest"))) {
				return r.error("502", "digest check failed");
			}
			p.validateDate = null;
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.put(id, new Session(p.imsi, System.currentTimeMillis() + sessionTtl));
			r.headers.put("Session-ID", id);
			r.result(newer(h.get("version"), appVersion) ? "UPDATE_VER" : "SUCCESS");
			return r.body("<?xml version=\"1.0\" encoding=\"utf-8\"?><mas><subscribe><subscribe-ver>20110101</subscribe-ver>"
					+ "<subscribe-type>1</subscribe-type>"
					+ "<command><cmd-type>0</cmd-type><cmd-content>KTLDTX</cmd-content><cmd-code>10086</cmd-code>"
					+ "<cmd-desc>漏话提醒 5元/月</cmd-desc></command>"
					+ "<command><cmd-type>2</cmd-type><cmd-content>ZC</cmd-content><cmd-code>12114</cmd-code>"
					+ "<cmd-desc>注册</cmd-desc></command></subscribe></mas>");
		}
		case "get_call_and_voice": {
			Phone p = phones.get(h.get("imsi"));
			if (p == null) {
				return r.error("501", "unknown user");
			}
			return r.result("SUCCESS").body("<?xml version=\"1.0\" encoding=\"utf-8\"?><mas>"
					+ callNotify(p, tag(body, "comment-date")) + voiceMail(p) + "</mas>");
		}
		case "net_ascertain": {
			// The heartbeat: the phone (known by its session when it has one) is marked active.
			Session active = sessions.get(session);
			String imei = tag(body, "imei");
			if (active != null && imei != null && !phones.get(active.imsi).activeImei.contains(imei)) {
				phones.get(active.imsi).activeImei.add(imei);
			}
			return r.result("SUCCESS").body("<?xml version=\"1.0\" encoding=\"utf-8\"?><mas><request-time-interval>"
					+ interval + "</request-time-interval></mas>");
		}
		default:
			break;
		}
		Session s = sessions.get(session);
		if (s == null) {
			return r.error("421", "session invalid");
		}
		if (s.expires < System.currentTimeMillis()) {
			sessions.remove(session);
			return r.error("422", "session expired");
		}
		Phone p = phones.get(s.imsi);
		switch (op) {
		case "ld_service": {
			String status = "1".equals(p.reg) ? ("1".equals(p.order) ? "1" : "0") : "-1";
			return r.result("SUCCESS").body("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><mas><service-status>" + status
					+ "</service-status><call-forwarding-num>" + p.forward + "</call-forwarding-num>"
					+ "<power-on-alert><poa-status>" + p.poa + "</poa-status></power-on-alert>"
					+ (p.tone.isEmpty() ? "" : "<user-specific-tone><specific-tone-value>" + p.tone
							+ "</specific-tone-value></user-specific-tone>")
					+ voiceMail(p) + "</mas></root>");
		}
		case "client_status": {
			r.headers.put("Business-Status", p.order);
			return r.result("SUCCESS");
		}
		case "service_status": {
			return r.result("SUCCESS").body("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><mas><customer>"
					+ "<service-type>10</service-type><service-status>" + p.order + "</service-status><reg-status>"
					+ p.reg + "</reg-status></customer></mas></root>");
		}
		case "client_upgrade": {
			boolean region = "2".equals(h.get("version-type"));
			String have = h.get("version");
			if (region ? !newer(have, regionVersion) : !(newer(have, appVersion) || newer(have, appCode))) {
				return r.result("SUCCESS");
			}
			r.result("UPDATE_VER");
			if (region) {
				return r.body("<?xml version=\"1.0\" encoding=\"utf-8\"?><mas><number-region-data><data-ver>" + regionVersion
						+ "</data-ver><data-desc>region data</data-desc><data-url>" + base + "/data/phone_attr.zip"
						+ "</data-url></number-region-data></mas>");
			}
			return r.body("<?xml version=\"1.0\" encoding=\"utf-8\"?><mas><ma-client><ma-ver>" + appVersion
					+ "</ma-ver><ma-desc>new release</ma-desc><ma-url>" + base + "/app/CommAssistant.apk"
					+ "</ma-url></ma-client></mas>");
		}
		case "call_notify": {
			String records = callNotify(p, tag(body, "comment-date"));
			if (!records.contains("<call-notify-record>")) {
				return r.error("534", "no new record");
			}
			return r.result("SUCCESS").body("<?xml version=\"1.0\" encoding=\"utf-8\"?><mas>" + records + "</mas>");
		}
		case "specific_tone_list": {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String[]> t : tones.entrySet()) {
				if (p.tonesSent.contains(t.getKey())) {
					continue;
				}
				p.tonesSent.add(t.getKey());
				String[] v = t.getValue();
				sb.append("<ring-record><ring-name>").append(esc(t.getKey())).append("</ring-name><ring-desc>")
						.append(esc(v[0])).append("</ring-desc><ring-group-type>").append(esc(v[1]))
						.append("</ring-group-type><ring-group-name>").append(esc(v[2]))
						.append("</ring-group-name><ring-url>").append(base).append("/tone/").append(esc(t.getKey()))
						.append("</ring-url></ring-record>");
			}
			if (sb.length() == 0) {
				return r.error("534", "no new record");
			}
			return r.result("SUCCESS").body("<?xml version=\"1.0\" encoding=\"utf-8\"?><mas><specific-tone-list>" + sb
					+ "</specific-tone-list></mas>");
		}
		case "call_specific_tone": {
			String name = tag(body, "operation-value");
			if (name == null || !tones.containsKey(name)) {
				return r.error("503", "unknown tone");
			}
			p.tone = name;
			return r.result("SUCCESS");
		}
		case "situation_mode": {
			String type = h.get("operation-type");
			if ("1".equals(type)) {
				p.situationMode.clear();
				for (String k : new String[] { "mode-type", "mode-name", "mode-ring", "duration", "previous-ring" }) {
					String v = tag(body, k);
					if (v != null) {
						p.situationMode.put(k, v);
					}
				}
			} else if ("0".equals(type)) {
				p.situationMode.clear();
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : p.situationMode.entrySet()) {
				sb.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
			}
			return r.result("SUCCESS").body("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><mas><situation-mode>" + sb
					+ "</situation-mode></mas></root>");
		}
		case "voice_mail_down": {
			String name = h.get("operation-value");
			for (String[] v : p.voiceMails) {
				if (v[2].equals(name)) {
					return r.result("SUCCESS");
				}
			}
			return r.error("504", "unknown voice mail");
		}
		case "info_feedback": {
			String content = tag(body, "content");
			if (content == null || content.isEmpty()) {
				return r.error("505", "empty feedback");
			}
			p.feedback.add(content);
			return r.result("SUCCESS");
		}
		default:
			r.status = 404;
			return r;
		}
	}

	private String callNotify(Phone p, String since) {
		StringBuilder sb = new StringBuilder("<call-notify><platform-date>" + now() + "</platform-date>");
		for (String[] m : p.missed) {
			if (since == null || "null".equals(since) || m[1].compareTo(since) > 0) {
				sb.append("<call-notify-record><caller-number>").append(m[0]).append("</caller-number><time>")
						.append(m[1]).append("</time></call-notify-record>");
			}
		}
		return sb.append("</call-notify>").toString();
	}

	private String voiceMail(Phone p) {
		StringBuilder sb = new StringBuilder("<voice-mail>");
		for (String[] v : p.voiceMails) {
			sb.append("<voice-mail-record><caller-number>").append(v[0]).append("</caller-number><time>").append(v[1])
					.append("</time><message-name>").append(v[2]).append("</message-name><message-url>").append(base)
					.append("/voice/").append(v[2]).append("</message-url></voice-mail-record>");
		}
		return sb.append("</voice-mail>").toString();
	}

	/** Whether the offered version is newer than the one the phone has (numbers compared part by part). */
	static boolean newer(String have, String offered) {
		if (have == null || offered == null) {
			return false;
		}
		String[] a = have.split("\\."), b = offered.split("\\.");
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			try {
				long x = Long.parseLong(a[i]), y = Long.parseLong(b[i]);
				if (x != y) {
					return y > x;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	private static Reply file(byte[] bytes, String range) {
		Reply r = new Reply();
		int from = 0;
		if (range != null && range.startsWith("bytes=")) {
			from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			if (from > 0) {
				r.status = 206;
				r.headers.put("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
			}
		}
		r.body = java.util.Arrays.copyOfRange(bytes, Math.min(from, bytes.length), bytes.length);
		return r;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		OperatorServer server = new OperatorServer(new File(args[0]), "api.server.example", port);
		server.start(InetAddress.getByName("127.0.0.1"), port);
		System.out.println("operator server on 127.0.0.1:" + port + " with " + server.phones.size() + " phones");
		Thread.currentThread().join();
	}
}
