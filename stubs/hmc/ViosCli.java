// Stand-in for the IBM VIOS padmin command line (as reached through the HMC's viosvrcmd) and for the few root
// commands the agent's topas collector sends over SSH: not the real thing. Storage, adapters and mappings come
// from the VIOS's part of the World; mklv/extendlv/rmlv/mkvdev/rmvdev/rmdev/vfcmap/cfgdev change it.
package hmc;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hmc.HmcStub.Err;
import hmc.HmcStub.Opts;
import hmc.World.Adapter;
import hmc.World.Lv;
import hmc.World.Pv;
import hmc.World.Vg;
import hmc.World.Vtd;

/**
 * Dispatches padmin command names through a map of handlers bound to one VIOS LPAR and its part of
 * the World, and answers a few root commands from fixed or derived text rather than from a running
 * system.
 */
class ViosCli {
	/** Commands the direct root login answers from the model; anything else there runs in the VIOS's folder. */
	static final Set<String> ROOT_CMDS = Set.of("date", "ps", "topasout", "topasrec", "kill");

	final World w;
	final Lpar v;
	final World.Vio s;
	final Map<String, HmcCli.H> cmds = new LinkedHashMap<>();

	ViosCli(World w, Lpar v) {
		this.w = w;
		this.v = v;
		this.s = v.vio;
		cmds.put("lsvg", this::lsvg);
		cmds.put("lspv", this::lspv);
		cmds.put("lslv", this::lslv);
		cmds.put("lsmap", this::lsmap);
		cmds.put("lsdev", this::lsdev);
		cmds.put("lsnports", this::lsnports);
		cmds.put("cfgdev", this::cfgdev);
		cmds.put("mklv", this::mklv);
		cmds.put("extendlv", this::extendlv);
		cmds.put("rmlv", this::rmlv);
		cmds.put("mkvdev", this::mkvdev);
		cmds.put("rmvdev", this::rmvdev);
		cmds.put("rmdev", this::rmdev);
		cmds.put("vfcmap", this::vfcmap);
		cmds.put("unloadopt", this::unloadopt);
		cmds.put("ioslevel", a -> v.os.replaceAll("[^0-9.]", ""));
	}

	String run(List<String> a) throws Err {
		HmcCli.H h = cmds.get(a.get(0));
		if (h == null)
			throw new Err("rksh: " + a.get(0) + ": not found");
		return h.run(a);
	}

	/** Rows joined by the -fmt delimiter, or space-padded columns under a header. */
	static String table(List<List<String>> rows, String fmt, String... header) {
		StringBuilder b = new StringBuilder();
		if (fmt == null && header.length > 0)
			rows.add(0, List.of(header));
		for (List<String> r : rows) {
			if (fmt != null)
				b.append(String.join(fmt, r));
			else
				for (String c : r)
					b.append(String.format("%-16s ", c));
			b.append('\n');
		}
		return b.toString().replaceAll(" +\n", "\n");
	}

	// ---------------- storage ----------------

	Vg vg(String n) throws Err {
		for (Vg g : s.vgs)
			if (g.name.equals(n))
				return g;
		throw new Err("0516-306 getlvodm: Unable to find volume group " + n + " in the Device Configuration Database.");
	}

	Lv lv(String n) {
		for (Lv l : s.lvs)
			if (l.name.equals(n))
				return l;
		return null;
	}

	Pv pv(String n) {
		for (Pv p : s.pvs)
			if (p.name.equals(n))
				return p;
		return null;
	}

	Vtd backed(String dev) {
		for (Vtd d : s.vtds)
			if (d.backing.equals(dev))
				return d;
		return null;
	}

	int total(Vg g) {
		long mb = 0;
		for (Pv p : s.pvs)
			if (g.name.equals(p.vg))
				mb += p.size;
		return (int) (mb / g.pp);
	}

	int used(Vg g) {
		int n = 0;
		for (Lv l : s.lvs)
			if (l.vg.equals(g.name))
				n += l.pps;
		return n;
	}

	String lsvg(List<String> a) throws Err {
		Opts o = new Opts(a, "-fmt -lv", "", "");
		String fmt = o.get("-fmt");
		List<List<String>> rows = new ArrayList<>();
		if (o.has("-lv")) {
			Vg g = vg(o.get("-lv"));
			for (Lv l : s.lvs)
				if (l.vg.equals(g.name))
					rows.add(List.of(l.name, l.type, "" + l.pps, "" + l.pps, "1", (l.mount.equals("N/A") && backed(l.name) == null ? "closed" : "open")
						+ "/syncd", l.mount));
			return (fmt == null ? g.name + ":\n" : "") + table(rows, fmt, "LV NAME", "TYPE", "LPs", "PPs", "PVs", "LV STATE", "MOUNT POINT");
		}
		if (o.pos.isEmpty()) {
			for (Vg g : s.vgs)
				rows.add(List.of(g.name));
			return table(rows, null);
		}
		Vg g = vg(o.pos.get(0));
		int t = total(g), u = used(g), lvs = 0, pvs = 0;
		for (Lv l : s.lvs)
			lvs += l.vg.equals(g.name) ? 1 : 0;
		for (Pv p : s.pvs)
			pvs += g.name.equals(p.vg) ? 1 : 0;
		// Apart from the name, id, partition size and the figures counted from partitions, logical
		// and physical volumes, every field is fixed text, where a real VIOS reports the volume
		// group's own settings.
		rows.add(List.of(g.name, g.vgid, "active", g.pp + " megabyte(s)", "read/write", t + " (" + (long) t * g.pp + " megabytes)", "256",
			(t - u) + " (" + (long) (t - u) * g.pp + " megabytes)", "" + lvs, u + " (" + (long) u * g.pp + " megabytes)", "" + lvs,
			"2 (Enabled)", "" + pvs, "" + (pvs + 1), "0", "0", "" + pvs, "yes", "32512", "1016", "32", "512 kilobyte(s)", "no", "no",
			"relocatable", "no"));
		return table(rows, fmt == null ? " " : fmt);
	}

	String lspv(List<String> a) throws Err {
		Opts o = new Opts(a, "-fmt", "-size -free", "");
		List<List<String>> rows = new ArrayList<>();
		boolean size = o.has("-size") || o.has("-free");
		for (Pv p : s.pvs)
			if (!o.has("-free") || "None".equals(p.vg) && backed(p.name) == null)
				rows.add(size ? List.of(p.name, p.pvid, "" + p.size) : List.of(p.name, p.pvid, p.vg, "None".equals(p.vg) ? "" : "active"));
		return size ? table(rows, o.get("-fmt"), "NAME", "PVID", "SIZE(megabytes)") : table(rows, o.get("-fmt"), "NAME", "PVID", "VG", "STATUS");
	}

	String lslv(List<String> a) throws Err {
		Opts o = new Opts(a, "-fmt", "-free", "");
		// Only the -free form is served; a real lslv also takes a logical volume name and shows
		// its attributes.
		if (!o.has("-free"))
			throw new Err("Usage: lslv -free [-fmt delimiter]");
		List<List<String>> rows = new ArrayList<>();
		for (Lv l : s.lvs)
			if (l.mount.equals("N/A") && l.type.equals("jfs") && backed(l.name) == null) {
				int pp = 128;
				for (Vg g : s.vgs)
					pp = g.name.equals(l.vg) ? g.pp : pp;
				rows.add(List.of(l.name, "" + (long) l.pps * pp, l.vg));
			}
		return table(rows, o.get("-fmt"), "LV NAME", "SIZE(megabytes)", "VOLUME GROUP");
	}

	/** Size text of mklv/extendlv (10G, 512M, or a number of partitions) as PPs of g. */
	static int pps(String t, Vg g) throws Err {
		try {
			String u = t.substring(t.length() - 1).toUpperCase();
			double n = Double.parseDouble(u.matches("[GM]") ? t.substring(0, t.length() - 1) : t);
			return (int) Math.ceil(u.equals("G") ? n * 1024 / g.pp : u.equals("M") ? n / g.pp : n);
		} catch (RuntimeException e) {
			throw new Err("Invalid size " + t + ": use a number followed by M or G.");
		}
	}

	void room(Vg g, int n) throws Err {
		if (n > total(g) - used(g))
			throw new Err("0516-404 allocp: This system cannot fulfill the allocation request.\nThere are not enough free partitions or not enough physical volumes\nto keep strictness and satisfy allocation requests.  The command should\nbe retried with different allocation characteristics.");
	}

	String mklv(List<String> a) throws Err {
		Opts o = new Opts(a, "-lv -type", "", "");
		if (o.pos.size() < 2)
			throw new Err("Usage: mklv [-lv NewLogicalVolume] [-type Type] VolumeGroup Size [PhysicalVolume ...]");
		// Physical volumes named after the size are accepted but ignored; the space is taken from
		// the group as a whole.
		Vg g = vg(o.pos.get(0));
		int n = pps(o.pos.get(1), g);
		room(g, n);
		String name = o.get("-lv");
		if (name == null)
			for (int i = 0; lv(name = String.format("lv%02d", i)) != null; i++)
				;
		else if (lv(name) != null || dev(name) != null)
			throw new Err("0516-1254 mklv: Logical volume name " + name + " is already in use.");
		Lv l = new Lv();
		l.name = name;
		l.vg = g.name;
		l.pps = n;
		l.type = o.get("-type") == null ? "jfs" : o.get("-type");
		s.lvs.add(l);
		return name;
	}

	String extendlv(List<String> a) throws Err {
		Opts o = new Opts(a, "", "", "");
		if (o.pos.size() != 2)
			throw new Err("Usage: extendlv LogicalVolume Size");
		Lv l = lv(o.pos.get(0));
		if (l == null)
			throw new Err("0516-1201 extendlv: Logical volume " + o.pos.get(0) + " was not found.");
		Vg g = vg(l.vg);
		int n = pps(o.pos.get(1), g);
		room(g, n);
		l.pps += n;
		return "";
	}

	String rmlv(List<String> a) throws Err {
		Opts o = new Opts(a, "", "-f", "");
		if (o.pos.size() != 1)
			throw new Err("Usage: rmlv [-f] LogicalVolume");
		Lv l = lv(o.pos.get(0));
		if (l == null)
			throw new Err("0516-062 lquerylv: Unable to read or write logical volume manager record. " + o.pos.get(0) + " was not found.");
		if (!l.mount.equals("N/A") || backed(l.name) != null)
			throw new Err("0516-1008 rmlv: Logical volume " + l.name + " must be closed: it is in use" + (backed(l.name) != null
				? " as the backing device of " + backed(l.name).name + "." : "."));
		s.lvs.remove(l);
		return "";
	}

	// ---------------- virtual adapters and mappings ----------------

	/** The VIOS virtual adapter with this device name. */
	Adapter dev(String n) {
		for (Adapter e : v.cur)
			if (n.equals(e.dev))
				return e;
		return null;
	}

	List<Vtd> vtds(String vhost) {
		List<Vtd> r = new ArrayList<>();
		for (Vtd d : s.vtds)
			if (d.vhost.equals(vhost))
				r.add(d);
		return r;
	}

	String type(String backing) {
		return lv(backing) != null ? "lv" : pv(backing) != null ? "disk" : backing.startsWith("cd") || backing.endsWith(".iso") ? "optical" : "file";
	}

	String lsmap(List<String> a) throws Err {
		Opts o = new Opts(a, "-vadapter -fmt -plc", "-all -npiv -net", "-field -type");
		String kind = o.has("-npiv") ? "fc" : o.has("-net") ? "eth" : "scsi", fmt = o.get("-fmt") == null ? ":" : o.get("-fmt");
		List<Adapter> ads = new ArrayList<>();
		if (o.has("-vadapter")) {
			Adapter e = dev(o.get("-vadapter"));
			if (e == null || e.kind.equals("eth") != kind.equals("eth"))
				throw new Err("Device \"" + o.get("-vadapter") + "\" is not a " + (kind.equals("eth") ? "Shared Ethernet Adapter" : "Server Virtual Adapter") + ".");
			if (!e.kind.equals(kind))
				return "";
			ads.add(e);
		} else if (o.has("-all")) {
			for (Adapter e : HmcCli.sorted(v.cur))
				if (e.kind.equals(kind) && e.dev != null && (e.server || kind.equals("eth")))
					ads.add(e);
		} else
			throw new Err("Usage: lsmap {-vadapter ServerVirtualAdapter | -all} [-npiv | -net] [-type BackingDeviceType ...] [-field FieldName ...] [-fmt delimiter]");
		List<String> fields = new ArrayList<>();
		for (String x : o.all("-field"))
			fields.add(x.toLowerCase());
		StringBuilder b = new StringBuilder();
		for (Adapter e : ads) {
			Lpar c = w.lpar(e.remote);
			Map<String, String> m = new LinkedHashMap<>();
			List<Map<String, String>> subs = new ArrayList<>();
			String loc = w.loc(v.id, e.slot);
			if (kind.equals("scsi")) {
				m.putAll(HmcStub.row("svsa", e.dev, "physloc", loc, "clientid", String.format("0x%08x", e.remote)));
				for (Vtd d : vtds(e.dev))
					if (!o.has("-type") || o.all("-type").contains(type(d.backing)))
						subs.add(HmcStub.row("vtd", d.name, "status", "Available", "lun", d.lun, "backing", d.backing, "bdphysloc",
							pv(d.backing) != null ? "U78C9.001.WZS0ABC-P2-D" + (s.pvs.indexOf(pv(d.backing)) + 1) : "", "mirrored", "N/A"));
				if (subs.isEmpty() && !o.has("-type")) // -fmt prints a blank for each empty field of an unmapped adapter
					subs.add(HmcStub.row("vtd", " ", "status", " ", "lun", " ", "backing", " ", "bdphysloc", " ", "mirrored", " "));
			} else if (kind.equals("fc")) {
				World.FcPort p = null;
				for (World.FcPort x : s.fcs)
					p = x.name.equals(e.fcp) ? x : p;
				boolean in = p != null && c != null && c.running() && c.hasOs;
				// For a logged-in client the OS is always AIX and the client port always fcs0.
				m.putAll(HmcStub.row("name", e.dev, "physloc", loc, "clntid", c == null ? "" : c.id, "clntname", in ? c.name : "",
					"clntos", in ? "AIX" : "", "status", in ? "LOGGED_IN" : "NOT_LOGGED_IN", "fc", p == null ? "" : p.name, "fcphysloc",
					p == null ? "" : p.physloc, "ports", in ? 1 : 0, "flags", in ? "a<LOGGED_IN,STRIP_MERGE>" : p != null ? "4<NOT_LOGGED>" : "1<NOT_MAPPED,NOT_CONNECTED>",
					"vfcclient", in ? "fcs0" : "", "vfcclientdrc", in ? w.loc(c.id, e.rslot) : ""));
			} else
				m.putAll(HmcStub.row("svea", e.dev, "physloc", loc + "-T1", "sea", e.sea == null ? "" : e.sea, "backing",
					e.phys == null ? "" : e.phys, "status", e.sea == null ? "" : "Available"));
			List<String> r = new ArrayList<>();
			for (String k : m.keySet())
				if (fields.isEmpty() || fields.contains(k))
					r.add(m.get(k));
			for (Map<String, String> sm : subs)
				for (String k : sm.keySet())
					if (fields.isEmpty() || fields.contains(k))
						r.add(sm.get(k));
			if (!r.isEmpty())
				b.append(String.join(fmt, r)).append('\n');
		}
		return b.toString();
	}

	String lsdev(List<String> a) throws Err {
		Opts o = new Opts(a, "-dev -fmt", "-slots -virtual", "-field");
		// Only lsdev -slots is served, and every physical slot gets the same fixed description.
		if (!o.has("-slots"))
			throw new Err("Usage: lsdev -slots");
		StringBuilder b = new StringBuilder(String.format("%-28s %-40s %s%n", "# Slot", "Description", "Device(s)"));
		for (World.IoSlot x : w.ioslots)
			if (x.lpar == v.id)
				b.append(String.format("%-28s %-40s %s%n", x.drcName, "PCI-E capable, Rev 2 slot with 8x lanes", x.devs));
		b.append(String.format("%-28s %-40s %s%n", w.loc(v.id, 0), "Virtual I/O Slot", "vsa0"));
		for (Adapter e : HmcCli.sorted(v.cur))
			b.append(String.format("%-28s %-40s %s%n", w.loc(v.id, e.slot), "Virtual I/O Slot", e.dev == null ? "Unknown" : e.dev));
		return b.toString().replaceAll("(Virtual I/O Slot) +", "$1  ");
	}

	String lsnports(List<String> a) throws Err {
		Opts o = new Opts(a, "-fmt", "", "");
		List<List<String>> rows = new ArrayList<>();
		for (World.FcPort p : s.fcs) {
			int used = 0;
			for (Adapter e : v.cur)
				used += p.name.equals(e.fcp) ? 1 : 0;
			// Each mapped virtual Fibre Channel adapter is taken to use one port and two WWPNs of
			// the physical port.
			rows.add(List.of(p.name, p.physloc, "" + p.fabric, "" + p.tports, "" + (p.tports - used), "" + p.swwpns, "" + (p.swwpns - 2 * used)));
		}
		return table(rows, o.get("-fmt"), "name", "physloc", "fabric", "tports", "aports", "swwpns", "awwpns");
	}

	String next(String prefix) {
		for (int i = 0;; i++) {
			String n = prefix + i;
			if (dev(n) == null && !s.devs.contains(n) && lv(n) == null && pv(n) == null && s.vtds.stream().noneMatch(d -> d.name.equals(n)))
				return n;
		}
	}

	String cfgdev(List<String> a) throws Err {
		// The -dev option is parsed but ignored: every adapter without a device name gets one,
		// whereas a real cfgdev -dev configures only that device and its children.
		new Opts(a, "-dev", "", "");
		for (Adapter e : HmcCli.sorted(v.cur))
			if (e.dev == null)
				e.dev = next(e.kind.equals("scsi") ? "vhost" : e.kind.equals("fc") ? "vfchost" : "ent");
		return "";
	}

	String mkvdev(List<String> a) throws Err {
		Opts o = new Opts(a, "-vdev -vadapter -dev", "-f", "");
		String vd = o.need("-vdev"), va = o.need("-vadapter");
		Adapter e = dev(va);
		if (e == null || !e.kind.equals("scsi") || !e.server)
			throw new Err("Device \"" + va + "\" is not a Server Virtual SCSI Adapter (SVSA).");
		Pv p = pv(vd);
		if (lv(vd) == null && p == null)
			throw new Err("\"" + vd + "\" is not a valid backing device: no such logical or physical volume.");
		if (p != null && !"None".equals(p.vg))
			throw new Err("\"" + vd + "\" is already being used as a backing device or is in volume group " + p.vg + ".");
		if (backed(vd) != null)
			throw new Err("\"" + vd + "\" is already being used as a backing device by " + backed(vd).name + ".");
		String n = o.get("-dev") != null ? o.get("-dev") : next("vtscsi");
		if (dev(n) != null || s.vtds.stream().anyMatch(d -> d.name.equals(n)))
			throw new Err("Device name " + n + " is already in use.");
		Vtd d = new Vtd();
		d.name = n;
		d.vhost = va;
		d.backing = vd;
		d.lun = String.format("0x8%d00000000000000", vtds(va).size() + 1);
		s.vtds.add(d);
		return n + " Available";
	}

	Vtd vtd(String name) {
		for (Vtd d : s.vtds)
			if (d.name.equals(name))
				return d;
		return null;
	}

	String rmvdev(List<String> a) throws Err {
		Opts o = new Opts(a, "-vdev -vtd", "-f", "");
		Vtd d = o.has("-vtd") ? vtd(o.get("-vtd")) : o.has("-vdev") ? backed(o.get("-vdev")) : null;
		if (d == null)
			throw new Err("No virtual target device found for " + (o.has("-vtd") ? o.get("-vtd") : o.get("-vdev")) + ".");
		s.vtds.remove(d);
		return d.name + " deleted";
	}

	String rmdev(List<String> a) throws Err {
		Opts o = new Opts(a, "-dev -pdev", "-recursive -ucfg -f", "");
		String n = o.need("-dev");
		Adapter e = dev(n);
		Vtd d = vtd(n);
		if (e != null) {
			if (!vtds(n).isEmpty() && !o.has("-recursive"))
				throw new Err("Method error (/usr/lib/methods/ucfgdevice):\n        0514-062 Cannot perform the requested function because the\n                 specified device is busy.");
			StringBuilder b = new StringBuilder();
			for (Vtd x : vtds(n))
				b.append(x.name).append(" deleted\n");
			s.vtds.removeIf(x -> x.vhost.equals(n));
			e.dev = null;
			e.fcp = null;
			return b + n + " deleted";
		}
		if (d != null)
			s.vtds.remove(d);
		else if (pv(n) != null && "None".equals(pv(n).vg) && backed(n) == null)
			s.pvs.remove(pv(n));
		else
			throw new Err("rmdev: 0514-519 The following device was not found in the customized\n        device configuration database:\n        " + n);
		return n + " deleted";
	}

	String vfcmap(List<String> a) throws Err {
		Opts o = new Opts(a, "-vadapter -fcp", "", "");
		String va = o.need("-vadapter"), fcp = o.get("-fcp");
		Adapter e = dev(va);
		if (e == null || !e.kind.equals("fc"))
			throw new Err("Device \"" + va + "\" is not a virtual Fibre Channel server adapter.");
		if (fcp == null || fcp.isEmpty()) {
			e.fcp = null;
			return "";
		}
		for (World.FcPort p : s.fcs)
			if (p.name.equals(fcp)) {
				if (p.fabric != 1)
					throw new Err("The port " + fcp + " is not connected to an NPIV capable switch.");
				e.fcp = fcp;
				return "";
			}
		throw new Err("\"" + fcp + "\" is not a valid NPIV capable Fibre Channel port.");
	}

	String unloadopt(List<String> a) throws Err {
		Opts o = new Opts(a, "-vtd", "-release", "");
		Vtd d = vtd(o.need("-vtd"));
		if (d == null || !type(d.backing).equals("optical"))
			throw new Err("Device \"" + o.get("-vtd") + "\" is not a virtual optical device.");
		// The backing is left in place, where a real unloadopt removes the media from the virtual
		// optical device.
		return "";
	}

	// ---------------- direct root login (topas collector) ----------------

	static String root(World w, List<String> a) throws Err {
		Lpar v = null;
		for (Lpar l : w.lpars)
			v = v == null && l.vio != null ? l : v;
		switch (a.get(0)) {
			case "date":
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			case "ps":
				// The process list is a fixed single line of a topas recorder, whatever is
				// running.
				return "     UID      PID     PPID   C    STIME    TTY  TIME CMD\n    root  4325512        1   0 03:00:00      -  0:01 /usr/bin/topasrec -C -s 600 -o /etc/perf/daily/cyanway -ypersistent=1";
			case "topasout":
				Opts o = new Opts(a, "-b -e -c", "-m", "");
				String t = new SimpleDateFormat("HH:mm:ss").format(new Date()), p = "Time=" + t + ",";
				// The values written come from the World's memory and processor totals, with
				// in-use memory fixed at six tenths and idle as 70 plus the LPAR id modulo 20; the
				// -b, -e and -m options are ignored.
				StringBuilder b = new StringBuilder(p + " CEC/Mem/online=" + w.sysMem + "\n" + p + " CEC/Mem/consumed=" + (w.sysMem - w.availMem())
					+ "\n" + p + " CEC/CPU/poolsize=" + w.sysProcs + "\n" + p + " CEC/CPU/app=" + HmcStub.f(w.availUnits()) + "\n");
				for (Lpar l : w.lpars)
					if (l.running())
						b.append(p).append(l.name).append("/LPAR/Mem/inuse=").append(l.curMem * 6 / 10).append('\n').append(p).append(l.name)
							.append("/LPAR/Mem/onlinemem=").append(l.curMem).append('\n').append(p).append(l.name).append("/LPAR/CPU/idle=")
							.append(70 + l.id % 20).append('\n');
				try {
					Files.writeString(w.viosRoot.resolve(o.need("-c").replaceFirst("^/+", "") + "_01"), b);
				} catch (IOException e) {
					throw new Err("topasout: cannot write " + o.get("-c") + "_01: " + e.getMessage());
				}
				return "";
			default:
				// topasrec and kill do nothing and print nothing.
				return ""; // topasrec, kill
		}
	}
}
