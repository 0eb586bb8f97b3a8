// Stand-in for an AIX NIM master's lsnim and nim commands: not the real thing. NIM objects live in the World;
// their files (mksysb images, spot folders, /etc/hosts) in the stand-in's folder target/nimroot, never in /etc.
package hmc;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hmc.HmcStub.Err;
import hmc.HmcStub.Opts;
import hmc.World.NimObj;

/**
 * Parses lsnim and nim argument lists, changes the NimObj entries in the shared World and answers
 * with NIM-style text or error codes; unlike a real NIM master, nothing is run on the client
 * machines.
 */
class NimCli {
	static final Set<String> CMDS = Set.of("lsnim", "nim");
	/** Resource attributes of a machine that hold an allocation. */
	static final List<String> ALLOC = List.of("mksysb", "spot", "lpp_source", "fb_script", "bosinst_data", "installp_bundle", "boot", "nim_script");

	final World w;

	NimCli(World w) {
		this.w = w;
	}

	String run(List<String> a) throws Err {
		return a.get(0).equals("lsnim") ? lsnim(a) : nim(a);
	}

	NimObj obj(String n, String cmd) throws Err {
		NimObj o = w.nim(n);
		if (o == null)
			throw new Err("0042-053 " + cmd + ": there is no NIM object named \"" + n + "\"");
		return o;
	}

	static String line(NimObj o) {
		return String.format("%-24s %-16s %s%n", o.name, o.cls, o.type);
	}

	String lsnim(List<String> a) throws Err {
		Opts o = new Opts(a, "-t -c", "-l -Z", "");
		StringBuilder b = new StringBuilder();
		if (!o.pos.isEmpty()) {
			for (String n : o.pos) {
				NimObj x = obj(n, "lsnim");
				if (!o.has("-l"))
					b.append(line(x));
				else {
					b.append(x.name).append(":\n").append(String.format("   %-14s = %s%n   %-14s = %s%n", "class", x.cls, "type", x.type));
					for (Map.Entry<String, String> e : x.a.entrySet())
						b.append(String.format("   %-14s = %s%n", e.getKey(), e.getValue()));
				}
			}
			return b.toString();
		}
		for (NimObj x : w.nims)
			if ((!o.has("-t") || x.type.equals(o.get("-t"))) && (!o.has("-c") || x.cls.equals(o.get("-c"))))
				b.append(line(x));
		return b.toString();
	}

	String nim(List<String> a) throws Err {
		List<String> l = new ArrayList<>(a);
		l.replaceAll(x -> x.equals("-Fo") ? "-F" : x);
		if (l.contains("-F") && a.contains("-Fo"))
			l.add(l.indexOf("-F") + 1, "-o");
		Opts o = new Opts(l, "-o -t -a", "-F", "");
		String op = o.need("-o");
		if (o.pos.size() != 1)
			throw new Err("0042-160 nim: the operation " + op + " needs exactly one NIM object name.");
		String name = o.pos.get(0);
		Map<String, String> at = new LinkedHashMap<>();
		for (String x : o.all("-a")) {
			int i = x.indexOf('=');
			if (i < 1)
				throw new Err("0042-023 nim: \"" + x + "\" is not a valid attribute assignment.");
			at.merge(x.substring(0, i), x.substring(i + 1), (p, q) -> p + " " + q);
		}
		switch (op) {
			case "define":
				return define(name, o.need("-t"), at);
			case "remove":
				return remove(obj(name, "nim"), o.has("-F"));
			case "reset":
				NimObj m = machine(name);
				m.a.put("Cstate", "ready for a NIM operation");
				m.a.remove("Cstate_result");
				return "";
			case "deallocate":
				m = machine(name);
				if ("all".equals(at.get("subclass")))
					deallocate(w, m);
				else
					for (String k : at.keySet()) {
						if (!m.a.containsKey(k))
							throw new Err("0042-001 nim: \"" + at.get(k) + "\" is not allocated to \"" + name + "\".");
						free(w, m, k);
					}
				return "";
			case "bos_inst":
				return bosInst(machine(name), at);
			default:
				throw new Err("0042-008 nim: the operation \"" + op + "\" is not valid.");
		}
	}

	NimObj machine(String name) throws Err {
		NimObj m = obj(name, "nim");
		if (!"standalone".equals(m.type))
			throw new Err("0042-001 nim: \"" + name + "\" is not a standalone machine.");
		return m;
	}

	NimObj res(String name, String type) throws Err {
		NimObj r = obj(name, "nim");
		if (!type.equals(r.type))
			throw new Err("0042-001 nim: \"" + name + "\" is not a " + type + " resource.");
		return r;
	}

	String define(String name, String type, Map<String, String> at) throws Err {
		if (w.nim(name) != null)
			throw new Err("0042-081 nim: \"" + name + "\" is already being used as a NIM object name.");
		NimObj n = new NimObj();
		n.name = name;
		n.type = type;
		if (type.equals("standalone")) {
			n.cls = "machines";
			String[] if1 = at.getOrDefault("if1", "").split(" ");
			if (if1.length < 2)
				throw new Err("0042-001 nim: the if1 attribute is required: if1=\"network hostname adapter\".");
			if (!hosts().contains(if1[1]))
				throw new Err("0042-129 nim: unable to resolve the hostname \"" + if1[1] + "\" (not in /etc/hosts).");
			String net = null;
			for (NimObj x : w.nims)
				net = net == null && "networks".equals(x.cls) ? x.name : net;
			n.a.put("connect", at.getOrDefault("connect", "shell"));
			n.a.put("platform", at.getOrDefault("platform", "chrp"));
			n.a.put("netboot_kernel", at.getOrDefault("netboot_kernel", "64"));
			n.a.put("if1", (if1[0].equals("find_net") ? net : if1[0]) + " " + if1[1] + " " + (if1.length > 2 ? if1[2] : "0"));
			n.a.put("cable_type1", at.getOrDefault("cable_type1", "N/A"));
			n.a.put("Cstate", "ready for a NIM operation");
			n.a.put("prev_state", "ready for a NIM operation");
			n.a.put("Mstate", "not running");
			w.nims.add(n);
			return "";
		}
		n.cls = "resources";
		String loc = at.get("location");
		if (loc == null)
			throw new Err("0042-001 nim: the location attribute is required.");
		n.a.put("Rstate", "ready for use");
		n.a.put("prev_state", "unavailable for use");
		n.a.put("location", loc);
		n.a.put("alloc_count", "0");
		n.a.put("server", at.getOrDefault("server", "master"));
		NimObj src = null;
		if (type.equals("mksysb") && "yes".equals(at.get("mk_image"))) {
			src = machine(at.getOrDefault("source", ""));
			Lpar l = w.lpar(src.name);
			if (l != null && (!l.running() || !"active".equals(l.rmc)))
				throw new Err("0042-001 nim: processing error encountered on \"master\":\n   0042-006 m_mkbosi: (To: " + src.name
					+ ") rcmd connection refused");
			// Without an oslevel_r on the source, the level is a fixed value rather than one read
			// from the image.
			n.a.put("oslevel_r", src.a.getOrDefault("oslevel_r", "7100-05"));
			n.a.put("source_image", src.name);
		} else if (type.equals("spot")) {
			src = res(at.getOrDefault("source", ""), "mksysb");
			n.a.put("location", loc.replaceAll("/+$", "") + "/" + name + "/usr");
			n.a.put("oslevel_r", src.a.getOrDefault("oslevel_r", "7100-05"));
			n.a.put("Rstate_result", "success");
			n.a.put("mksysb_source", src.name);
		} else if (!Files.exists(w.nimFile(loc)))
			throw new Err("0042-001 nim: processing error encountered on \"master\":\n   0042-154 m_mk" + type + ": the file " + loc + " does not exist.");
		n.a.put("Rstate", "unavailable for use"); // busy while the image or spot is made
		n.a.put("locked", "" + (4000000 + w.nims.size()));
		w.nims.add(n);
		try {
			if (src != null) {
				// A fixed two-second wait replaces the real backup of the client or extraction of
				// the spot; the files are only laid out by makeLocation.
				w.wait(2000); // releases the World while the image or spot is made
				w.makeLocation(n);
			}
		} catch (IOException | InterruptedException e) {
			w.nims.remove(n);
			throw new Err("0042-001 nim: processing error encountered on \"master\": " + e.getMessage());
		}
		n.a.put("Rstate", "ready for use");
		n.a.remove("locked");
		if (type.equals("spot"))
			src.a.put("extracted_spot", name);
		return "";
	}

	String remove(NimObj n, boolean force) throws Err {
		if (!force && ("resources".equals(n.cls) && !"0".equals(n.a.getOrDefault("alloc_count", "0"))
			|| n.a.keySet().stream().anyMatch(ALLOC::contains)))
			throw new Err("0042-001 nim: processing error encountered on \"master\":\n   0042-091 m_rm: \"" + n.name + "\" is allocated or has allocations; deallocate first.");
		deallocate(w, n);
		w.nims.remove(n);
		for (NimObj x : w.nims) {
			x.a.remove("extracted_spot", n.name);
			for (String k : ALLOC)
				x.a.remove(k, n.name);
		}
		if ("spot".equals(n.type))
			try (var s = Files.walk(w.nimFile(n.a.get("location").replaceFirst("/usr$", "")))) {
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (IOException e) {
				// already gone
			}
		return "";
	}

	String bosInst(NimObj m, Map<String, String> at) throws Err {
		if (!"ready for a NIM operation".equals(m.a.get("Cstate")))
			throw new Err("0042-001 nim: processing error encountered on \"master\":\n   0042-042 m_bos_inst: the state of \"" + m.name
				+ "\" (" + m.a.get("Cstate") + ") does not allow this operation; reset it first.");
		if (!"mksysb".equals(at.get("source")) && !"rte".equals(at.get("source")))
			throw new Err("0042-001 nim: the source attribute must be mksysb or rte.");
		Map<String, String> give = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : at.entrySet())
			if (ALLOC.contains(e.getKey()))
				for (String r : e.getValue().split(" "))
					res(r, e.getKey());
		if (at.get("spot") == null || "mksysb".equals(at.get("source")) && at.get("mksysb") == null)
			throw new Err("0042-001 nim: the spot" + ("mksysb".equals(at.get("source")) ? " and mksysb resources are" : " resource is") + " required.");
		give.putAll(at);
		give.keySet().retainAll(ALLOC);
		give.put("boot", "boot");
		give.put("nim_script", "nim_script");
		for (Map.Entry<String, String> e : give.entrySet())
			for (String r : e.getValue().split(" ")) {
				NimObj x = w.nim(r);
				if (x != null)
					x.a.put("alloc_count", "" + (Integer.parseInt(x.a.getOrDefault("alloc_count", "0")) + 1));
			}
		// Only attributes and counts change here: the client is not booted over the network, which
		// a real bos_inst starts unless told not to.
		m.a.putAll(give);
		m.a.put("control", "master");
		m.a.put("Cstate", "BOS installation has been enabled");
		if (at.containsKey("accept_licenses"))
			m.a.put("accept_licenses", at.get("accept_licenses"));
		return "";
	}

	static void free(World w, NimObj m, String k) {
		for (String r : m.a.remove(k).split(" ")) {
			NimObj x = w.nim(r);
			if (x != null && x.a.containsKey("alloc_count"))
				x.a.put("alloc_count", "" + Math.max(0, Integer.parseInt(x.a.get("alloc_count")) - 1));
		}
	}

	/** Releases every resource allocated to machine m. */
	static void deallocate(World w, NimObj m) {
		for (String k : ALLOC)
			if ("machines".equals(m.cls) && m.a.containsKey(k))
				free(w, m, k);
		m.a.remove("control");
		m.a.remove("accept_licenses");
	}

	List<String> hosts() throws Err {
		List<String> r = new ArrayList<>();
		try {
			for (String l : Files.readAllLines(w.nimFile("/etc/hosts"))) {
				String[] t = l.replaceAll("#.*", "").trim().split("\\s+");
				for (int i = 1; i < t.length; i++)
					r.add(t[i]);
			}
		} catch (IOException e) {
			throw new Err("0042-001 nim: cannot read /etc/hosts: " + e.getMessage());
		}
		return r;
	}
}
