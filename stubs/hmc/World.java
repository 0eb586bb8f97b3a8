// Stand-in for the IBM HMC with its VIOS and NIM master: not the real thing. The whole world the stand-in answers
// from: one managed system, its partitions (with the VIOS's storage), virtual switches, I/O slots and the NIM
// master's objects and files, loaded from a seed file (format in stubs/hmc/seed.txt). Mutations hold this monitor.
package hmc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one managed system, its partitions, virtual switches, I/O slots and NIM objects in memory,
 * read from a seed file; power actions and installs only step reference codes on a fixed timer and
 * edit these fields, unlike a real HMC, where the partition firmware and operating system drive
 * them.
 */
public class World {
	public String sysName, sysType, sysModel, sysSerial, sysState, sysIp = "127.0.0.1";
	public long sysMem, fwMem = 2048;
	public float sysProcs;
	public String hmcName = "hmc1", hmcDomain = "localdomain", hmcVersion = "V8R8.6.0";
	public List<Lpar> lpars = new CopyOnWriteArrayList<>();
	public List<VSwitch> vswitches = new ArrayList<>();
	public List<IoSlot> ioslots = new ArrayList<>();
	public List<NimObj> nims = new ArrayList<>();
	public Path nimRoot = Paths.get("target", "nimroot").toAbsolutePath(), viosRoot = Paths.get("target", "viosroot").toAbsolutePath();
	long step = 1500; // ms between two reference codes of a boot
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "hmc-timer");
		t.setDaemon(true);
		return t;
	});

	public static class Adapter {
		public String kind /* eth scsi fc */, addl = "", vswitch = "ETHERNET0", dev, fcp, sea, phys;
		public int slot, remote, rslot, pvid = 1, trunk, ieee, required = 1;
		public boolean server;

		Adapter copy() {
			Adapter a = new Adapter();
			a.kind = kind; a.addl = addl; a.vswitch = vswitch; a.dev = dev; a.fcp = fcp; a.sea = sea; a.phys = phys;
			a.slot = slot; a.remote = remote; a.rslot = rslot; a.pvid = pvid; a.trunk = trunk; a.ieee = ieee;
			a.required = required; a.server = server;
			return a;
		}
	}

	public static class Vio {
		public List<Pv> pvs = new ArrayList<>();
		public List<Vg> vgs = new ArrayList<>();
		public List<Lv> lvs = new ArrayList<>();
		public List<Vtd> vtds = new ArrayList<>();
		public List<FcPort> fcs = new ArrayList<>();
		public List<String> devs = new ArrayList<>(); // other devices (physical adapters, SEA, ...)
	}

	public static class Pv { public String name, pvid, vg; public long size; }
	public static class Vg { public String name, vgid; public int pp; }
	public static class Lv { public String name, vg, type = "jfs", mount = "N/A"; public int pps; }
	public static class Vtd { public String name, vhost, backing, lun; }
	public static class FcPort { public String name, physloc; public int fabric = 1, tports = 64, swwpns = 2048; }
	public static class VSwitch { public String name; public boolean def; public TreeSet<Integer> vlans = new TreeSet<>(); }
	public static class IoSlot { public String drc, drcName, bus, loc, desc, devs = ""; public int lpar; }
	public static class NimObj {
		public String name, cls, type;
		public Map<String, String> a = new LinkedHashMap<>();
	}

	public static World load(Path seed) throws IOException {
		World w = new World();
		Lpar l = null, vios = null;
		List<String> hosts = new ArrayList<>();
		Map<String, List<String>> files = new LinkedHashMap<>();
		for (String line : Files.readAllLines(seed)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			List<String> t = HmcStub.words(line);
			Map<String, String> m = new LinkedHashMap<>();
			for (String s : t.subList(1, t.size())) {
				int i = s.indexOf('=');
				m.put(i < 0 ? s : s.substring(0, i), i < 0 ? "" : s.substring(i + 1));
			}
			switch (t.get(0)) {
				case "sys":
					w.sysName = m.get("name");
					String[] tm = m.get("type_model").split("-");
					w.sysType = tm[0];
					w.sysModel = tm[1];
					w.sysSerial = m.get("serial");
					w.sysState = m.getOrDefault("state", "Operating");
					w.sysMem = Long.parseLong(m.get("mem"));
					w.sysProcs = Float.parseFloat(m.get("procs"));
					w.sysIp = m.getOrDefault("ipaddr", w.sysIp);
					w.fwMem = Long.parseLong(m.getOrDefault("firmware_mem", "2048"));
					break;
				case "hmc":
					w.hmcName = m.getOrDefault("hostname", w.hmcName);
					w.hmcDomain = m.getOrDefault("domain", w.hmcDomain);
					w.hmcVersion = m.getOrDefault("version", w.hmcVersion);
					break;
				case "vswitch":
					VSwitch v = new VSwitch();
					v.name = m.get("name");
					v.def = "1".equals(m.get("default"));
					for (String s : m.getOrDefault("vlans", "1").split(","))
						v.vlans.add(Integer.parseInt(s));
					w.vswitches.add(v);
					break;
				case "lpar":
					l = new Lpar();
					l.id = Integer.parseInt(m.get("id"));
					l.name = m.get("name");
					l.env = m.getOrDefault("env", "aixlinux");
					l.state = m.getOrDefault("state", "Not Activated");
					l.rmc = m.getOrDefault("rmc", "inactive");
					l.ip = m.getOrDefault("ip", "");
					l.os = m.getOrDefault("os", "Unknown");
					l.hasOs = !"Unknown".equals(l.os);
					l.prof = m.getOrDefault("profile", l.name);
					String[] p = m.get("procs").split("/"), u = m.get("units").split("/"), me = m.get("mem").split("/");
					l.minProcs = Integer.parseInt(p[0]); l.procs = Integer.parseInt(p[1]); l.maxProcs = Integer.parseInt(p[2]);
					l.minUnits = Float.parseFloat(u[0]); l.units = Float.parseFloat(u[1]); l.maxUnits = Float.parseFloat(u[2]);
					l.minMem = Long.parseLong(me[0]); l.mem = Long.parseLong(me[1]); l.maxMem = Long.parseLong(me[2]);
					l.slots = Integer.parseInt(m.getOrDefault("slots", "20"));
					if ("vioserver".equals(l.env))
						(vios = l).vio = new Vio();
					if (l.running()) {
						l.curProcs = l.procs; l.curProcUnits = l.units; l.curMem = l.mem;
						l.refcode = l.hasOs ? "" : "CA00E1F1";
					}
					w.lpars.add(l);
					break;
				case "eth": case "scsi": case "fc":
					Adapter a = new Adapter();
					a.kind = t.get(0);
					a.slot = Integer.parseInt(m.get("slot"));
					a.server = "server".equals(m.get("type"));
					a.remote = Integer.parseInt(m.getOrDefault("remote", "0"));
					a.rslot = Integer.parseInt(m.getOrDefault("rslot", "0"));
					a.pvid = Integer.parseInt(m.getOrDefault("pvid", "1"));
					a.addl = m.getOrDefault("addl", "");
					a.trunk = Integer.parseInt(m.getOrDefault("trunk", "0"));
					a.ieee = Integer.parseInt(m.getOrDefault("ieee", "0"));
					a.vswitch = m.getOrDefault("vswitch", "ETHERNET0");
					a.required = Integer.parseInt(m.getOrDefault("required", a.server ? "0" : "1"));
					a.dev = m.get("dev");
					a.fcp = m.get("fcp");
					a.sea = m.get("sea");
					a.phys = m.get("phys");
					Lpar on = m.containsKey("lpar") ? w.lpar(m.get("lpar")) : l;
					on.pro.add(a);
					on.cur.add(a.copy());
					break;
				case "pv":
					Pv pv = new Pv();
					pv.name = m.get("name"); pv.pvid = m.getOrDefault("pvid", "none"); pv.vg = m.getOrDefault("vg", "None");
					pv.size = Long.parseLong(m.get("size"));
					vios.vio.pvs.add(pv);
					break;
				case "vg":
					Vg vg = new Vg();
					vg.name = m.get("name"); vg.vgid = m.get("vgid"); vg.pp = Integer.parseInt(m.getOrDefault("pp", "128"));
					vios.vio.vgs.add(vg);
					break;
				case "lv":
					Lv lv = new Lv();
					lv.name = m.get("name"); lv.vg = m.get("vg"); lv.type = m.getOrDefault("type", "jfs");
					lv.pps = Integer.parseInt(m.get("pps")); lv.mount = m.getOrDefault("mount", "N/A");
					vios.vio.lvs.add(lv);
					break;
				case "vtd":
					Vtd d = new Vtd();
					d.name = m.get("name"); d.vhost = m.get("vhost"); d.backing = m.get("backing"); d.lun = m.get("lun");
					vios.vio.vtds.add(d);
					break;
				case "fcport":
					FcPort f = new FcPort();
					f.name = m.get("name"); f.physloc = m.get("physloc");
					f.fabric = Integer.parseInt(m.getOrDefault("fabric", "1"));
					f.tports = Integer.parseInt(m.getOrDefault("tports", "64"));
					f.swwpns = Integer.parseInt(m.getOrDefault("swwpns", "2048"));
					vios.vio.fcs.add(f);
					break;
				case "dev":
					vios.vio.devs.addAll(List.of(m.get("names").split(",")));
					break;
				case "ioslot":
					IoSlot s = new IoSlot();
					s.drc = m.get("drc_index"); s.drcName = m.get("drc_name"); s.bus = m.get("bus_id"); s.loc = m.get("phys_loc");
					s.desc = m.get("desc"); s.devs = m.getOrDefault("devs", "");
					s.lpar = "none".equals(m.getOrDefault("lpar", "none")) ? 0 : Integer.parseInt(m.get("lpar"));
					w.ioslots.add(s);
					break;
				case "nim":
					NimObj n = new NimObj();
					n.name = m.remove("name"); n.cls = m.remove("class"); n.type = m.remove("type");
					if ("resources".equals(n.cls)) {
						n.a.put("Rstate", "ready for use");
						n.a.put("prev_state", "unavailable for use");
					}
					n.a.putAll(m);
					if ("resources".equals(n.cls)) {
						n.a.putIfAbsent("alloc_count", "0");
						n.a.putIfAbsent("server", "master");
					}
					w.nims.add(n);
					break;
				case "hosts":
					hosts.add(m.get("line"));
					break;
				case "file":
					files.computeIfAbsent(m.get("path"), k -> new ArrayList<>()).add(m.get("line"));
					break;
				default:
					throw new IOException("seed: unknown record " + line);
			}
		}
		w.lpars.sort(Comparator.comparingInt(x -> x.id));
		w.makeFiles(hosts);
		for (Map.Entry<String, List<String>> f : files.entrySet()) {
			Files.createDirectories(w.nimFile(f.getKey()).getParent());
			Files.write(w.nimFile(f.getKey()), f.getValue());
		}
		return w;
	}

	/** Lays out the NIM master's and the VIOS's own files afresh under target/. */
	void makeFiles(List<String> hosts) throws IOException {
		for (Path r : List.of(nimRoot, viosRoot)) {
			if (Files.exists(r))
				try (var s = Files.walk(r)) {
					s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
				}
			Files.createDirectories(r.resolve("etc"));
			Files.createDirectories(r.resolve("tmp"));
			Files.createDirectories(r.resolve("export"));
		}
		Files.write(nimRoot.resolve("etc/hosts"), hosts);
		Files.write(viosRoot.resolve("etc/hosts"), hosts);
		for (NimObj n : nims)
			if (n.a.containsKey("location"))
				makeLocation(n);
		Path perf = viosRoot.resolve("etc/perf/daily");
		Files.createDirectories(perf);
		// Writes a single line of text where a real VIOS daily topas recording holds binary
		// performance data.
		Files.writeString(perf.resolve("cyanway_" + sysSerial.toLowerCase() + "_"
			+ new java.text.SimpleDateFormat("yyMMdd_HHmm").format(new java.util.Date()) + ".topas"), "topas recording (stand-in)\n");
	}

	void makeLocation(NimObj n) throws IOException {
		Path p = nimFile(n.a.get("location"));
		if ("spot".equals(n.type) || "lpp_source".equals(n.type))
			Files.createDirectories(p);
		else {
			Files.createDirectories(p.getParent());
			// Resources other than spot and lpp_source get a one-line text file, where on a real
			// NIM master the file is the resource itself, such as a mksysb image.
			Files.writeString(p, n.type + " " + n.name + " (stand-in NIM resource)\n");
		}
	}

	/** The stand-in file for a path on the NIM master. */
	Path nimFile(String path) {
		return nimRoot.resolve(path.replaceFirst("^/+", ""));
	}

	public Lpar lpar(String name) {
		for (Lpar l : lpars)
			if (l.name.equals(name))
				return l;
		return null;
	}

	public Lpar lpar(int id) {
		for (Lpar l : lpars)
			if (l.id == id)
				return l;
		return null;
	}

	public NimObj nim(String name) {
		for (NimObj n : nims)
			if (n.name.equals(name))
				return n;
		return null;
	}

	String mtms() {
		return "U" + sysType + "." + sysModel + "." + sysSerial;
	}

	String loc(int lparId, int slot) {
		return mtms() + "-V" + lparId + "-C" + slot;
	}

	static String mac(int lparId, int slot) {
		return String.format("2A1B2C00%02X%02X", lparId & 0xff, slot & 0xff);
	}

	static String wwpns(int lparId, int slot) {
		return String.format("c0507603a2%02x%02x%02x,c0507603a2%02x%02x%02x", lparId & 0xff, slot & 0xff, 0, lparId & 0xff, slot & 0xff, 1);
	}

	long availMem() {
		long m = sysMem - fwMem;
		for (Lpar l : lpars)
			m -= l.curMem;
		return m;
	}

	float availUnits() {
		float u = sysProcs;
		for (Lpar l : lpars)
			u -= l.curProcUnits;
		return u;
	}

	/** Runs r after ms, holding this monitor, unless the LPAR had another power action meanwhile. */
	void later(Lpar l, long ms, Runnable r) {
		int g = l.gen;
		timer.schedule(() -> {
			synchronized (this) {
				if (l.gen == g && lpars.contains(l))
					r.run();
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	/** Walks the LPAR through reference codes, one per step; then runs end. */
	void boot(Lpar l, Runnable end, String... codes) {
		l.gen++;
		l.refcode = codes[0];
		for (int i = 1; i < codes.length; i++) {
			String c = codes[i];
			later(l, step * i, () -> l.refcode = c);
		}
		if (end != null)
			later(l, step * codes.length, end);
	}

	void powerOn(Lpar l) {
		l.state = "Running";
		l.cur.clear();
		for (Adapter a : l.pro)
			l.cur.add(a.copy());
		l.curProcs = l.procs;
		l.curProcUnits = l.units;
		l.curMem = l.mem;
		boot(l, () -> {
			if (l.hasOs)
				l.rmc = "active";
		}, "CA000040", "CA00E1F1", "");
	}

	void powerOff(Lpar l) {
		l.gen++;
		l.state = "Not Activated";
		l.refcode = "00000000";
		l.rmc = "inactive";
		l.curProcs = 0;
		l.curProcUnits = 0;
		l.curMem = 0;
	}

	/** lpar_netboot: installs from NIM when the NIM machine of that name is enabled for a BOS install. */
	void netboot(Lpar l, String ip) {
		NimObj m = nim(l.name);
		if (!l.running())
			powerOn(l);
		l.rmc = "inactive";
		if (m == null || !"standalone".equals(m.type) || !"BOS installation has been enabled".equals(m.a.get("Cstate"))) {
			boot(l, null, "CA00E175", "BA218001");
			return;
		}
		NimObj img = nim(m.a.get("mksysb"));
		// No image is written to any disk here: after the reference codes, the install only marks
		// the LPAR as having an OS, takes its level from the mksysb object's oslevel attribute (or
		// a fixed level when that is missing) and moves the machine's NIM states.
		boot(l, () -> {
			l.hasOs = true;
			l.os = "AIX " + (img == null ? "7.1 7100-05-02-1810" : img.a.getOrDefault("oslevel", "7.1 7100-05-02-1810"));
			l.ip = ip;
			l.rmc = "active";
			m.a.put("Cstate", "ready for a NIM operation");
			m.a.put("Mstate", "currently running");
			if (img != null)
				m.a.put("oslevel_r", img.a.getOrDefault("oslevel_r", "7100-05"));
			NimCli.deallocate(this, m);
		}, "CA00E175", "0610", "0517", "");
	}
}
