// Stand-in for the IBM HMC REST API: not the real thing. HTTPS on 127.0.0.1:443 (TLSv1 accepted, self-signed key made
// at start) answering only the calls the PowerVM agent makes: PUT web/Logon, GET uom/ManagedSystem, the PCM
// AggregatedMetrics feed and the JSON it links to. Every answer is built from the World at the time of the request.
package hmc;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import org.json.JSONArray;
import org.json.JSONObject;

public class HmcRest {
	static final String BASE = "https://127.0.0.1/rest/api/", ME = "IBM Power Systems Management Console",
		UOM = "http://www.ibm.com/xmlns/systems/power/firmware/uom/mc/2012_10/",
		WEB = "http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/";
	static final DateTimeFormatter HTTP = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC),
		ATOM = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx"),
		SAMPLE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx").withZone(ZoneOffset.UTC),
		FILE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssxx").withZone(ZoneOffset.UTC),
		TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");
	static final Pattern AGG = Pattern.compile("/rest/api/pcm/ManagedSystem/([^/]+)/AggregatedMetrics"),
		DOC = Pattern.compile("/rest/api/pcm/AggregatedMetrics/ManagedSystem_([^_]+)_([^_]+)_([^_]+)_300\\.json");

	static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	static SSLContext ctx;
	static HttpsServer server;

	/** Serves world; a later call (a restart of the stand-in) stops the server of the previous world first. */
	public static synchronized void start(World world) throws Exception {
		if (server != null)
			server.stop(0);
		if (ctx == null)
			ctx = sslContext();
		HttpsServer s = server = HttpsServer.create(new InetSocketAddress(HmcStub.sshd.getHost(), 443), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			public void configure(HttpsParameters hp) {
				SSLParameters sp = ctx.getDefaultSSLParameters();
				sp.setProtocols(new String[] {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"});
				List<String> suites = new ArrayList<>(List.of(sp.getCipherSuites()));
				if (!suites.contains("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"))
					suites.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
				sp.setCipherSuites(suites.toArray(new String[0]));
				hp.setSSLParameters(sp);
			}
		});
		s.createContext("/", x -> {
			try {
				handle(world, x);
			} catch (Exception e) {
				e.printStackTrace();
				send(x, 500, "text/plain", String.valueOf(e));
			} finally {
				x.close();
			}
		});
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
	}

	/** A key pair made afresh by keytool into target/, with TLSv1 taken off this JVM's disabled protocols. */
	static SSLContext sslContext() throws Exception {
		Security.setProperty("jdk.tls.disabledAlgorithms",
			Security.getProperty("jdk.tls.disabledAlgorithms").replaceAll("TLSv1(\\.1)?\\s*,\\s*", ""));
		Path ks = Path.of("target", "hmc-rest.p12");
		Files.createDirectories(ks.getParent());
		Files.deleteIfExists(ks);
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
			"-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "hmcstub", "-alias", "hmc", "-keyalg", "RSA",
			"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1")
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed making " + ks);
		char[] pw = "hmcstub".toCharArray();
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(ks)) {
			k.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, pw);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	static void handle(World w, HttpExchange x) throws IOException {
		String m = x.getRequestMethod(), path = x.getRequestURI().getPath(), id = msId(w);
		Matcher agg = AGG.matcher(path), doc = DOC.matcher(path);
		// Apart from GETs, only PUT web/Logon is handled, so a DELETE to log off gets 405 and the
		// token stays in sessions. In the HMC REST API, DELETE web/Logon ends the session.
		if (path.equals("/rest/api/web/Logon") && m.equals("PUT"))
			logon(x);
		else if (!m.equals("GET"))
			send(x, 405, "text/plain", m + " not supported on " + path);
		else if (!authorised(x))
			send(x, 401, "text/plain", "no valid session: PUT /rest/api/web/Logon first");
		else if (path.equals("/rest/api/uom/ManagedSystem"))
			send(x, 200, "application/atom+xml", msFeed(w, id));
		else if (agg.matches() && agg.group(1).equals(id))
			aggregated(x, id);
		else if (doc.matches() && doc.group(1).equals(id))
			send(x, 200, "application/json", metrics(w, id, Instant.from(FILE.parse(doc.group(2))).getEpochSecond(),
				Instant.from(FILE.parse(doc.group(3))).getEpochSecond()).toString());
		else
			send(x, 404, "text/plain", "no such resource: " + path);
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		if (type != null)
			x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			x.getResponseBody().write(b);
	}

	static boolean authorised(HttpExchange x) {
		Headers h = x.getRequestHeaders();
		if (sessions.contains(String.valueOf(h.getFirst("X-API-Session"))))
			return true;
		for (String c : h.getOrDefault("Cookie", List.of()))
			for (String kv : c.split(";\\s*"))
				if (kv.startsWith("JSESSIONID=") && sessions.contains(kv.substring(11)))
					return true;
		return false;
	}

	static void logon(HttpExchange x) throws IOException {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), user = field(body, "UserID"), pass = field(body, "Password");
		Properties c = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of("conf", "config.properties"), StandardCharsets.UTF_8)) {
			c.load(in);
		}
		// User and password are checked against the powervm_hmc_u and powervm_hmc_p entries of
		// conf/config.properties, read again on each logon, not against the HMC's own user
		// accounts.
		if (user == null || pass == null || !user.equals(c.getProperty("powervm_hmc_u")) || !pass.equals(c.getProperty("powervm_hmc_p"))) {
			send(x, 401, "text/plain", "logon failed for user " + user);
			return;
		}
		byte[] r = new byte[48];
		new SecureRandom().nextBytes(r);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(r);
		sessions.add(token);
		Instant now = Instant.now();
		Headers h = x.getResponseHeaders();
		h.set("Date", HTTP.format(now));
		h.set("Expires", HTTP.format(now.plus(Duration.ofHours(2))));
		h.add("Set-Cookie", "JSESSIONID=" + token + "; Path=/; Secure; HttpOnly");
		send(x, 200, "application/vnd.ibm.powervm.web+xml; type=LogonResponse", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
			+ "<LogonResponse xmlns=\"" + WEB + "\" xmlns:ns2=\"" + WEB + "\" schemaVersion=\"V1_1_0\">\n"
			+ "    <Metadata>\n        <Atom/>\n    </Metadata>\n    <X-API-Session kb=\"ROR\" kxe=\"false\">" + token + "</X-API-Session>\n</LogonResponse>\n");
	}

	/** Text of the first element with this local name (any prefix, any case), XML entities undone; null if none. */
	static String field(String xml, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "\\b[^>]*>([^<]*)</", Pattern.CASE_INSENSITIVE).matcher(xml);
		return !m.find() ? null : m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
			.replace("&apos;", "'").replace("&amp;", "&");
	}

	static String msId(World w) {
		return UUID.nameUUIDFromBytes((w.sysType + w.sysModel + w.sysSerial).getBytes(StandardCharsets.UTF_8)).toString();
	}

	static String lparId(World w, Lpar l) {
		return UUID.nameUUIDFromBytes((w.sysSerial + "*" + l.id).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
	}

	static String xml(Object v) {
		return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String num(double d) {
		return BigDecimal.valueOf(r(d)).stripTrailingZeros().toPlainString();
	}

	static double r(double d) {
		return Math.round(d * 1000) / 1000.0;
	}

	static String e(String name, String kb, Object value) {
		return "<" + name + " kb=\"" + kb + "\" kxe=\"false\">" + value + "</" + name + ">";
	}

	static String feed(String self, String entries) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\" "
			+ "xmlns:ns2=\"http://a9.com/-/spec/opensearch/1.1/\" xmlns:ns3=\"http://www.w3.org/1999/xhtml\">\n    <id>"
			+ UUID.nameUUIDFromBytes(self.getBytes(StandardCharsets.UTF_8)) + "</id>\n    <updated>" + ATOM.format(ZonedDateTime.now())
			+ "</updated>\n    <link rel=\"SELF\" href=\"" + self + "\"/>\n    <generator>" + ME + "</generator>\n" + entries + "</feed>\n";
	}

	static String msFeed(World w, String id) {
		String self = BASE + "uom/ManagedSystem", c;
		synchronized (w) {
			// The ManagedSystem entry carries only these few elements. The HMC's entry holds far
			// more, such as links to the system's logical partitions.
			c = e("AssociatedSystemMemoryConfiguration", "CUD", e("ConfigurableSystemMemory", "ROR", w.sysMem)
					+ e("CurrentAvailableSystemMemory", "ROR", w.availMem()) + e("InstalledSystemMemory", "ROR", w.sysMem)
					+ e("MemoryUsedByHypervisor", "ROR", w.fwMem))
				+ e("AssociatedSystemProcessorConfiguration", "CUD", e("ConfigurableSystemProcessorUnits", "ROR", num(w.sysProcs))
					+ e("CurrentAvailableSystemProcessorUnits", "ROR", num(w.availUnits())) + e("InstalledSystemProcessorUnits", "ROR", num(w.sysProcs)))
				+ e("MachineTypeModelAndSerialNumber", "CUD", e("MachineType", "CUR", xml(w.sysType)) + e("Model", "CUR", xml(w.sysModel))
					+ e("SerialNumber", "CUR", xml(w.sysSerial)))
				+ e("PrimaryIPAddress", "ROR", xml(w.sysIp)) + e("State", "ROR", xml(w.sysState)) + e("SystemName", "CUR", xml(w.sysName));
		}
		return feed(self, "    <entry>\n        <id>" + id + "</id>\n        <title>ManagedSystem</title>\n        <published>"
			+ ATOM.format(ZonedDateTime.now()) + "</published>\n        <link rel=\"SELF\" href=\"" + self + "/" + id + "\"/>\n        <author><name>"
			+ ME + "</name></author>\n        <content type=\"application/vnd.ibm.powervm.uom+xml; type=ManagedSystem\">\n"
			+ "            <ManagedSystem:ManagedSystem xmlns:ManagedSystem=\"" + UOM + "\" xmlns=\"" + UOM + "\" schemaVersion=\"V1_0\">"
			+ "<Metadata><Atom><AtomID>" + id + "</AtomID></Atom></Metadata>" + c
			+ "</ManagedSystem:ManagedSystem>\n        </content>\n    </entry>\n");
	}

	/** Epoch seconds of a StartTS/EndTS value (yyyy-MM-ddTHH:mm:ss with Z, +hh:mm or +hhmm; UTC when no zone). */
	static long parseTS(String s) {
		TemporalAccessor t = TS.parseBest(s, OffsetDateTime::from, LocalDateTime::from);
		return t instanceof OffsetDateTime ? ((OffsetDateTime) t).toEpochSecond() : ((LocalDateTime) t).toEpochSecond(ZoneOffset.UTC);
	}

	static void aggregated(HttpExchange x, String id) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = x.getRequestURI().getQuery();
		for (String kv : String.valueOf(query).split("&"))
			if (kv.indexOf('=') > 0)
				q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		long start, end;
		try {
			end = Math.min(parseTS(q.get("EndTS")), Instant.now().getEpochSecond());
			start = Math.max(parseTS(q.get("StartTS")), end - 86400);
		} catch (RuntimeException e) {
			send(x, 400, "text/plain", "StartTS and EndTS must be like 2024-01-02T03:04:05Z: " + query);
			return;
		}
		if (start / 300 * 300 + 300 > end) { // no 5-minute sample falls in the window
			send(x, 204, null, "");
			return;
		}
		String file = "ManagedSystem_" + id + "_" + FILE.format(Instant.ofEpochSecond(start)) + "_" + FILE.format(Instant.ofEpochSecond(end)) + "_300.json";
		send(x, 200, "application/atom+xml", feed(BASE + "pcm/ManagedSystem/" + id + "/AggregatedMetrics", "    <entry>\n        <id>"
			+ UUID.nameUUIDFromBytes(file.getBytes(StandardCharsets.UTF_8)) + "</id>\n        <updated>" + ATOM.format(ZonedDateTime.now())
			+ "</updated>\n        <title type=\"text\">" + file + "</title>\n        <link type=\"application/json\" href=\"" + BASE
			+ "pcm/AggregatedMetrics/" + file + "\"/>\n        <author><name>" + ME + "</name></author>\n"
			+ "        <category term=\"ManagedSystem\" frequency=\"300\"/>\n    </entry>\n"));
	}

	/** [avg, min, max] of a figure that varies within the 5 minutes, and of one that does not. */
	static JSONArray var(double v) {
		return new JSONArray().put(r(v)).put(r(v * 0.9)).put(r(v * 1.1));
	}

	static JSONArray fix(double v) {
		return new JSONArray().put(r(v)).put(r(v)).put(r(v));
	}

	/** Share (0.2 to 0.74) of its entitlement that a running partition uses in the 5 minutes ending at t. */
	static double load(int id, long t) {
		return 0.2 + 0.06 * ((id * 7 + t / 300) % 10);
	}

	/** Metrics of a network adapter moving bytes a second; a null id or type is left out. */
	static JSONObject net(String id, String type, double bytes) {
		return new JSONObject().put("id", id).put("type", type).put("receivedPackets", var(bytes / 900)).put("sentPackets", var(bytes / 1100))
			.put("droppedPackets", fix(0)).put("receivedBytes", var(bytes * 0.55)).put("sentBytes", var(bytes * 0.45)).put("transferredBytes", var(bytes));
	}

	/** Metrics of a storage adapter doing ops I/Os a second of 4 KB; key is "type" or "wwpn". */
	static JSONObject disk(String id, String key, String value, double ops) {
		return new JSONObject().put("id", id).put(key, value).put("numOfReads", var(ops * 0.6)).put("numOfWrites", var(ops * 0.4))
			.put("readBytes", var(ops * 0.6 * 4096)).put("writeBytes", var(ops * 0.4 * 4096)).put("transmittedBytes", var(ops * 4096));
	}

	/** "viosId/seaDevice" of the running VIOS trunk adapter that bridges the VLAN of a client Ethernet adapter, or null. */
	static String sea(World w, World.Adapter c) {
		for (Lpar v : w.lpars)
			if (v.vio != null && v.running())
				for (World.Adapter a : v.cur)
					if (a.sea != null && a.vswitch.equals(c.vswitch) && (a.pvid == c.pvid || ("," + a.addl + ",").contains("," + c.pvid + ",")))
						return v.id + "/" + a.sea;
		return null;
	}

	static JSONObject proc(Lpar l, double used) {
		return new JSONObject().put("poolId", 0).put("weight", l.weight).put("mode", l.sharing).put("maxVirtualProcessors", fix(l.curProcs))
			.put("currentVirtualProcessors", fix(l.curProcs)).put("maxProcUnits", fix("uncap".equals(l.sharing) ? l.curProcs : l.curProcUnits))
			.put("entitledProcUnits", fix(l.curProcUnits)).put("utilizedProcUnits", var(used)).put("idleProcUnits", var(l.curProcUnits - used));
	}

	/**
	 * The PCM document for the 5-minute samples in (start, end]: running partitions use a share of their entitlement that
	 * moves with time; each client adapter carries traffic that also shows on the VIOS device serving it.
	 */
	static JSONObject metrics(World w, String id, long start, long end) {
		JSONArray sys = new JSONArray(), lps = new JSONArray();
		JSONObject info;
		synchronized (w) {
			for (long t = start / 300 * 300 + 300; t <= end; t += 300) {
				JSONArray vios = new JSONArray(), lpars = new JSONArray();
				Map<String, Double> carried = new HashMap<>(); // "viosId/device" -> bytes or I/Os a second its clients cause
				Map<Integer, Set<String>> clients = new HashMap<>();
				double used = 0;
				JSONArray ports = new JSONArray(); // the physical ports of the bridged (SEA) traffic, under serverUtil.network
				for (Lpar l : w.lpars) {
					// Usage comes from the load formula rather than measurement, so asking again
					// for the same window gives the same figures unless the World has changed. HMC
					// performance data is measured on the system.
					double f = l.running() ? load(l.id, t) : 0;
					used += l.curProcUnits * f;
					if (!l.running() || l.vio != null)
						continue;
					JSONArray eth = new JSONArray(), scsi = new JSONArray(), fc = new JSONArray();
					for (World.Adapter a : l.cur) {
						double b = 30000 * (l.id + 1) * f, ops = 100 * (l.id + 1) * f;
						Lpar v = w.lpar(a.remote);
						World.Adapter s = v == null ? null : v.slot(v.cur, a.rslot);
						if (a.kind.equals("eth")) {
							eth.put(net(null, null, b).put("physicalLocation", w.loc(l.id, a.slot)).put("vlanId", a.pvid).put("isPortVLANID", true));
							if (sea(w, a) != null)
								carried.merge(sea(w, a), b, Double::sum);
							continue;
						}
						if (s == null || !v.running())
							continue;
						clients.computeIfAbsent(v.id, k -> new TreeSet<>()).add(l.name);
						carried.merge(v.id + "/" + s.dev, ops, Double::sum);
						if (a.kind.equals("scsi"))
							scsi.put(disk(null, "type", "virtual", ops).put("physicalLocation", w.loc(l.id, a.slot)).put("viosId", v.id));
						else {
							carried.merge(v.id + "/" + s.fcp, ops, Double::sum);
							fc.put(disk(null, "wwpn", World.wwpns(l.id, a.slot).split(",")[0], ops).put("physicalLocation", w.loc(l.id, a.slot))
								.put("viosId", v.id));
						}
					}
					lpars.put(new JSONObject().put("id", l.id).put("uuid", lparId(w, l)).put("type", "AIX/Linux").put("name", l.name)
						.put("state", l.state).put("processor", proc(l, l.curProcUnits * f))
						.put("memory", new JSONObject().put("logicalMem", fix(l.curMem)).put("backedPhysicalMem", fix(l.curMem)))
						.put("network", new JSONObject().put("virtualEthernetAdapters", eth))
						.put("storage", new JSONObject().put("genericVirtualAdapters", scsi).put("virtualFiberChannelAdapters", fc)));
				}
				for (Lpar v : w.lpars) {
					if (v.vio == null || !v.running())
						continue;
					double f = load(v.id, t);
					JSONArray gen = new JSONArray(), sea = new JSONArray(), virt = new JSONArray(), fcs = new JSONArray();
					for (World.Adapter a : v.cur) {
						double b = carried.getOrDefault(v.id + "/" + (a.sea != null ? a.sea : a.dev), 0.0);
						if (a.sea != null) {
							gen.put(net(a.phys, "physical", b)).put(net(a.dev, "virtual", b));
							ports.put(net(a.phys, null, b));
							sea.put(net(a.sea, "sea", b).put("bridgedAdapters", new JSONArray().put(a.phys).put(a.dev)));
						} else if (a.kind.equals("scsi") && a.dev != null)
							virt.put(disk(a.dev, "type", "virtual", b).put("physicalLocation", w.loc(v.id, a.slot)));
					}
					for (World.FcPort p : v.vio.fcs)
						fcs.put(disk(p.name, "wwpn", String.format("10000090fa%06x", (w.sysSerial + p.name).hashCode() & 0xffffff),
							carried.getOrDefault(v.id + "/" + p.name, 0.0)).put("physicalLocation", p.physloc));
					vios.put(new JSONObject().put("id", v.id).put("uuid", lparId(w, v)).put("name", v.name).put("state", v.state)
						.put("processor", proc(v, v.curProcUnits * f))
						.put("memory", new JSONObject().put("assignedMem", fix(v.curMem)).put("utilizedMem", var(v.curMem * (0.3 + f / 2))))
						.put("network", new JSONObject().put("genericAdapters", gen).put("sharedAdapters", sea))
						.put("storage", new JSONObject().put("clientLpars", new JSONArray(clients.getOrDefault(v.id, Set.of())))
							.put("genericVirtualAdapters", virt).put("fiberChannelAdapters", fcs)));
				}
				JSONObject sample = new JSONObject().put("timeStamp", SAMPLE.format(Instant.ofEpochSecond(t))).put("status", 0);
				sys.put(new JSONObject().put("sampleType", "ManagedSystem").put("sampleInfo", sample)
					.put("serverUtil", new JSONObject()
						.put("processor", new JSONObject().put("totalProcUnits", fix(w.sysProcs)).put("utilizedProcUnits", var(used))
							.put("availableProcUnits", fix(w.availUnits())).put("configurableProcUnits", fix(w.sysProcs)))
						.put("memory", new JSONObject().put("totalMem", fix(w.sysMem)).put("availableMem", fix(w.availMem()))
							.put("configurableMem", fix(w.sysMem)).put("assignedMemToLpars", fix(w.sysMem - w.fwMem - w.availMem())))
						.put("network", new JSONObject().put("headapters", new JSONArray().put(new JSONObject().put("physicalPorts", ports)))))
					.put("viosUtil", vios));
				lps.put(new JSONObject().put("sampleType", "LogicalPartition").put("sampleInfo", sample).put("lparsUtil", lpars));
			}
			info = new JSONObject().put("version", "1.3.0").put("metricType", "Processed").put("frequency", 300)
				.put("startTimeStamp", SAMPLE.format(Instant.ofEpochSecond(start))).put("endTimeStamp", SAMPLE.format(Instant.ofEpochSecond(end)))
				.put("mtms", w.sysType + "-" + w.sysModel + "*" + w.sysSerial).put("name", w.sysName).put("uuid", id)
				.put("metricArrayOrder", new JSONArray().put("AVG").put("MIN").put("MAX"));
		}
		return new JSONObject().put("pcmSysUtilizationAgr", new JSONObject().put("systemUtil", new JSONObject().put("utilInfo", info).put("utilSamples", sys)))
			.put("pcmLparsUtilizationAgr", new JSONArray().put(new JSONObject().put("systemUtil",
				new JSONObject().put("utilInfo", new JSONObject(info.toMap())).put("utilSamples", lps))));
	}
}
