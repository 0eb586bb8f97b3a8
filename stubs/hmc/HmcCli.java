// Stand-in for the IBM HMC command line: not the real thing. Answers the HMC commands the PowerVM agent sends
// (lssyscfg, lshwres, lsrefcode, lshmc, mksyscfg, chsyscfg, rmsyscfg, chhwres, chsysstate, rmvterm, viosvrcmd,
// lpar_netboot) from the World, in the HMC's key=value / -F output, and changes the World for the mk/ch/rm ones.
package hmc;

import static hmc.HmcStub.f;
import static hmc.HmcStub.list;
import static hmc.HmcStub.row;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import hmc.HmcStub.Err;
import hmc.HmcStub.Opts;
import hmc.World.Adapter;

class HmcCli {
	interface H {
		String run(List<String> a) throws Err;
	}

	final World w;
	final Map<String, H> cmds = new LinkedHashMap<>();

	HmcCli(World w) {
		this.w = w;
		cmds.put("lssyscfg", this::lssyscfg);
		cmds.put("lshwres", this::lshwres);
		cmds.put("lsrefcode", this::lsrefcode);
		cmds.put("lshmc", this::lshmc);
		cmds.put("mksyscfg", this::mksyscfg);
		cmds.put("chsyscfg", this::chsyscfg);
		cmds.put("rmsyscfg", this::rmsyscfg);
		cmds.put("chhwres", this::chhwres);
		cmds.put("chsysstate", this::chsysstate);
		cmds.put("rmvterm", this::rmvterm);
		cmds.put("viosvrcmd", this::viosvrcmd);
		cmds.put("lpar_netboot", this::netboot);
		// echo swaps every $? for 0, whatever the previous command returned. In a real shell, $?
		// gives the last command's exit status.
		cmds.put("echo", a -> String.join(" ", a.subList(1, a.size())).replace("$?", "0"));
	}

	String run(List<String> a) throws Err {
		H h = cmds.get(a.get(0));
		if (h == null)
			throw new Err("HSCL8012 The command " + a.get(0) + " is not valid on this HMC.");
		return h.run(a);
	}

	void sys(Opts o) throws Err {
		String m = o.need("-m");
		if (!m.equals(w.sysName) && !m.equals(w.sysType + "-" + w.sysModel + "*" + w.sysSerial))
			throw new Err("HSCL8012 The managed system " + m + " was not found.");
	}

	Lpar lpar(Opts o, String nameOpt) throws Err {
		String n = o.get(nameOpt), id = o.get("--id");
		Lpar l = id != null ? w.lpar(Integer.parseInt(id)) : n != null ? w.lpar(n) : null;
		if (l == null)
			throw new Err(n == null && id == null ? "HSCL8012 The option --id or " + nameOpt + " is required."
				: "HSCL8012 The partition " + (id != null ? "with ID " + id : n) + " was not found.");
		return l;
	}

	static Err bad(String what, String v) {
		return new Err("HSCL8012 The value " + v + " for " + what + " is not valid.");
	}

	// ---------------- listings ----------------

	String lssyscfg(List<String> a) throws Err {
		Opts o = new Opts(a, "-r -m --filter -F", "--header", "");
		List<Map<String, String>> rows = new ArrayList<>();
		String r = o.need("-r");
		if (r.equals("sys"))
			rows.add(row("name", w.sysName, "type_model", w.sysType + "-" + w.sysModel, "serial_num", w.sysSerial, "ipaddr", w.sysIp,
				"state", w.sysState, "detailed_state", "None", "sys_time", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()),
				"power_off_policy", 1, "active_lpar_mobility_capable", 1, "max_lpars", 480, "service_lpar_id", "none",
				"lpar_proc_compat_modes", "default,POWER6,POWER6+,POWER7,POWER8"));
		else if (r.equals("lpar") || r.equals("prof")) {
			sys(o);
			for (Lpar l : w.lpars)
				rows.add(r.equals("lpar") ? lparRow(l) : profRow(l));
		} else
			throw bad("-r", r);
		return list(rows, o);
	}

	Map<String, String> lparRow(Lpar l) {
		return row("name", l.name, "lpar_id", l.id, "lpar_env", l.env, "state", l.state, "resource_config", 1, "os_version", l.os,
			"logical_serial_num", w.sysSerial + l.id, "default_profile", l.prof, "curr_profile", l.prof, "work_group_id", "none",
			"shared_proc_pool_util_auth", 0, "allow_perf_collection", 0, "power_ctrl_lpar_ids", "none", "boot_mode", l.bootMode,
			"lpar_keylock", "norm", "auto_start", l.autoStart, "redundant_err_path_reporting", 0, "rmc_state", l.rmc, "rmc_ipaddr", l.ip,
			"time_ref", 0, "lpar_avail_priority", l.vio != null ? 191 : 127, "desired_lpar_proc_compat_mode", "default",
			"curr_lpar_proc_compat_mode", "POWER8", "suspend_capable", 0, "remote_restart_capable", 0, "affinity_group_id", "none",
			"migration_disabled", 0);
	}

	Map<String, String> profRow(Lpar l) {
		List<String> io = new ArrayList<>();
		for (World.IoSlot s : w.ioslots)
			if (s.lpar == l.id)
				io.add(s.drc + "/none/1");
		return row("name", l.prof, "lpar_name", l.name, "lpar_id", l.id, "lpar_env", l.env, "all_resources", 0, "min_mem", l.minMem,
			"desired_mem", l.mem, "max_mem", l.maxMem, "min_num_huge_pages", 0, "desired_num_huge_pages", 0, "max_num_huge_pages", 0,
			"mem_mode", "ded", "hpt_ratio", "1:128", "proc_mode", l.procMode, "min_proc_units", f(l.minUnits), "desired_proc_units",
			f(l.units), "max_proc_units", f(l.maxUnits), "min_procs", l.minProcs, "desired_procs", l.procs, "max_procs", l.maxProcs,
			"sharing_mode", l.sharing, "uncap_weight", l.weight, "shared_proc_pool_id", 0, "shared_proc_pool_name", "DefaultPool",
			"affinity_group_id", "none", "io_slots", io.isEmpty() ? "none" : String.join(",", io), "lpar_io_pool_ids", "none",
			"max_virtual_slots", l.slots, "virtual_serial_adapters", "0/server/1/any//any/1,1/server/1/any//any/1",
			"virtual_scsi_adapters", specs(l, "scsi"), "virtual_eth_adapters", specs(l, "eth"), "virtual_fc_adapters", specs(l, "fc"),
			"vtpm_adapters", "none", "hca_adapters", "none", "boot_mode", l.bootMode, "conn_monitoring", l.conn, "auto_start", l.autoStart,
			"power_ctrl_lpar_ids", "none", "work_group_id", "none", "redundant_err_path_reporting", 0, "lpar_proc_compat_mode", "default",
			"sriov_eth_logical_ports", "none");
	}

	String rname(int id) {
		Lpar r = w.lpar(id);
		return r == null ? "" : r.name;
	}

	/** The profile's adapter list in the HMC's slash form. */
	String specs(Lpar l, String kind) {
		List<String> s = new ArrayList<>();
		for (Adapter a : sorted(l.pro))
			if (a.kind.equals(kind)) {
				String e = kind.equals("eth")
					? a.slot + "/" + a.ieee + "/" + a.pvid + "/" + a.addl + "/" + a.trunk + "/" + a.required + "/" + a.vswitch + "//all/none"
					: a.slot + "/" + (a.server ? "server" : "client") + "/" + a.remote + "/" + rname(a.remote) + "/" + a.rslot + "/"
						+ (kind.equals("fc") ? (a.server ? "" : World.wwpns(l.id, a.slot)) + "/" : "") + a.required;
				s.add(e.contains(",") ? "\"\"" + e + "\"\"" : e);
			}
		return s.isEmpty() ? "none" : String.join(",", s);
	}

	static List<Adapter> sorted(List<Adapter> l) {
		List<Adapter> r = new ArrayList<>(l);
		r.sort((x, y) -> x.slot - y.slot);
		return r;
	}

	String lshwres(List<String> a) throws Err {
		Opts o = new Opts(a, "-r -m --level --rsubtype -F --filter", "--header", "");
		sys(o);
		String r = o.need("-r"), lv = o.get("--level"), st = o.get("--rsubtype");
		List<Map<String, String>> rows = new ArrayList<>();
		if ((r.equals("mem") || r.equals("proc")) && "sys".equals(lv)) {
			long used = 0;
			for (Lpar l : w.lpars)
				used += l.curMem;
			rows.add(r.equals("mem")
				? row("configurable_sys_mem", w.sysMem, "curr_avail_sys_mem", w.availMem(), "pend_avail_sys_mem", w.availMem(),
					"installed_sys_mem", w.sysMem, "max_capacity_sys_mem", w.sysMem, "deconfig_sys_mem", 0, "sys_firmware_mem", w.fwMem,
					"mem_region_size", 256, "configurable_num_sys_huge_pages", 0, "curr_avail_num_sys_huge_pages", 0)
				: row("configurable_sys_proc_units", f(w.sysProcs), "curr_avail_sys_proc_units", f(w.availUnits()),
					"pend_avail_sys_proc_units", f(w.availUnits()), "installed_sys_proc_units", f(w.sysProcs), "deconfig_sys_proc_units", 0,
					"min_proc_units_per_virtual_proc", "0.05", "max_virtual_procs_per_lpar", 64, "max_procs_per_lpar", 64,
					"max_curr_virtual_procs_per_aixlinux_lpar", 64, "max_curr_procs_per_aixlinux_lpar", 64, "max_shared_proc_pools", 64));
		} else if ((r.equals("mem") || r.equals("proc")) && "lpar".equals(lv)) {
			for (Lpar l : w.lpars) {
				boolean on = l.running();
				rows.add(r.equals("mem")
					? row("lpar_name", l.name, "lpar_id", l.id, "curr_min_mem", on ? l.minMem : 0, "curr_mem", l.curMem, "curr_max_mem",
						on ? l.maxMem : 0, "pend_min_mem", l.minMem, "pend_mem", on ? l.curMem : l.mem, "pend_max_mem", l.maxMem,
						"run_min_mem", on ? l.minMem : 0, "run_mem", l.curMem, "mem_mode", "ded")
					: row("lpar_name", l.name, "lpar_id", l.id, "curr_shared_proc_pool_id", 0, "curr_proc_mode", l.procMode,
						"curr_min_proc_units", f(on ? l.minUnits : 0), "curr_proc_units", f(l.curProcUnits), "curr_max_proc_units",
						f(on ? l.maxUnits : 0), "curr_min_procs", on ? l.minProcs : 0, "curr_procs", l.curProcs, "curr_max_procs",
						on ? l.maxProcs : 0, "curr_sharing_mode", l.sharing, "curr_uncap_weight", l.weight, "pend_proc_units",
						f(on ? l.curProcUnits : l.units), "pend_procs", on ? l.curProcs : l.procs, "run_proc_units", f(l.curProcUnits),
						"run_procs", l.curProcs));
			}
		} else if (r.equals("io") && "slot".equals(st)) {
			for (World.IoSlot s : w.ioslots) {
				Lpar l = w.lpar(s.lpar);
				rows.add(row("unit_phys_loc", s.drcName.replaceFirst("-P.*", ""), "bus_id", s.bus, "phys_loc", s.loc,
					"parent_slot_drc_index", "none", "drc_index", s.drc, "drc_name", s.drcName, "lpar_name", l == null ? "null" : l.name,
					"lpar_id", l == null ? "none" : l.id, "slot_io_pool_id", "none", "description", s.desc, "feature_codes", "none",
					"pci_vendor_id", "1014", "bus_grouping", 0, "iop", 0, "vpd_type", "null"));
			}
		} else if (r.equals("virtualio") && ("vswitch".equals(st) || "vnetwork".equals(st))) {
			for (World.VSwitch v : w.vswitches) {
				TreeSet<Integer> vl = new TreeSet<>(v.vlans), tagged = new TreeSet<>();
				for (Lpar l : w.lpars)
					for (Adapter e : l.view())
						if (e.kind.equals("eth") && e.vswitch.equals(v.name)) {
							vl.add(e.pvid);
							for (String x : e.addl.split("[,.]"))
								if (!x.isEmpty())
									tagged.add(Integer.parseInt(x));
						}
				vl.addAll(tagged);
				if ("vswitch".equals(st))
					rows.add(row("vswitch", v.name + (v.def ? "(Default)" : ""), "vlan_ids", join(vl)));
				else
					for (int id : vl)
						rows.add(row("vnetwork", "VLAN" + id + "-" + v.name, "vlan_id", id, "vswitch", v.name, "is_tagged", tagged.contains(id) ? 1 : 0));
			}
		} else if (r.equals("virtualio") && "lpar".equals(lv) && Set.of("eth", "scsi", "fc", "slot").contains(st)) {
			for (Lpar l : w.lpars) {
				if (st.equals("slot")) {
					rows.add(row("lpar_name", l.name, "lpar_id", l.id, "curr_max_virtual_slots", l.slots, "pend_max_virtual_slots", l.slots,
						"next_avail_virtual_slot", l.nextSlot()));
					continue;
				}
				for (Adapter e : sorted(l.view())) {
					if (!e.kind.equals(st))
						continue;
					Map<String, String> m = row("lpar_name", l.name, "lpar_id", l.id, "slot_num", e.slot, "state", l.running() ? 1 : 0,
						"is_required", e.required);
					if (st.equals("eth")) {
						m.putAll(row("is_trunk", e.trunk > 0 ? 1 : 0));
						if (e.trunk > 0)
							m.put("trunk_priority", "" + e.trunk);
						m.putAll(row("ieee_virtual_eth", e.ieee, "port_vlan_id", e.pvid, "vswitch", e.vswitch, "addl_vlan_ids", e.addl,
							"mac_addr", World.mac(l.id, e.slot), "allowed_os_mac_addrs", "all", "qos_priority", "none"));
					} else {
						m.putAll(row("adapter_type", e.server ? "server" : "client", "remote_lpar_id", e.remote, "remote_lpar_name",
							rname(e.remote), "remote_slot_num", e.rslot));
						if (st.equals("scsi") && e.server)
							m.put("backing_devices", "none");
						if (st.equals("fc") && !e.server)
							m.put("wwpns", World.wwpns(l.id, e.slot));
					}
					rows.add(m);
				}
			}
		} else
			throw new Err("HSCL8012 The combination of -r " + r + (st == null ? "" : " --rsubtype " + st) + (lv == null ? "" : " --level " + lv)
				+ " is not valid.");
		return list(rows, o);
	}

	static String join(Set<Integer> s) {
		StringBuilder b = new StringBuilder();
		for (int i : s)
			b.append(b.length() > 0 ? "," : "").append(i);
		return b.toString();
	}

	String lsrefcode(List<String> a) throws Err {
		Opts o = new Opts(a, "-r -m --filter -F -n", "--header", "");
		sys(o);
		if (!"lpar".equals(o.need("-r")))
			throw bad("-r", o.get("-r"));
		List<Map<String, String>> rows = new ArrayList<>();
		// Every row gets the time of the request as its time stamp. The HMC reports the time each
		// reference code was posted.
		String ts = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
		for (Lpar l : w.lpars)
			rows.add(row("lpar_name", l.name, "lpar_id", l.id, "time_stamp", ts, "refcode", l.refcode, "word2", l.refcode.isEmpty() ? "" : "03D00000",
				"fru_call_out_loc_codes", ""));
		return list(rows, o);
	}

	String lshmc(List<String> a) throws Err {
		Opts o = new Opts(a, "-F", "-V -n -v -b -r", "");
		if (o.has("-V"))
			return "\"version= Version: 8\n Release: " + w.hmcVersion.replaceAll("^V\\d+R", "") + "\n Service Pack: 0\nHMC Build level 20170307.1\n\",\"base_version="
				+ w.hmcVersion + "\n\"";
		if (o.has("-n"))
			return HmcStub.kv(row("hostname", w.hmcName, "domain", w.hmcDomain, "description", "", "ipaddr", "127.0.0.1", "networkmask",
				"255.0.0.0", "gateway", "127.0.0.1", "nameserver", "", "domainsuffix", "", "lparcomm", "off", "ssh", "enable",
				"remote_webui_access", "enable"));
		// Only -V and -n produce output here. Other accepted flags, such as -v, end in this error,
		// while the HMC's lshmc answers them.
		throw new Err("HSCL8012 lshmc needs one of -V, -n.");
	}

	// ---------------- changes ----------------

	/** Splits an -i value into {name, op ("", "+", "-"), value} triples. */
	static List<String[]> attrs(String s) throws Err {
		List<String[]> r = new ArrayList<>();
		List<String> p = HmcStub.split(s, ",");
		for (int i = 0; i < p.size(); i += 2) {
			String x = p.get(i).trim().replace("\"", "");
			int e = x.indexOf('=');
			if (x.isEmpty())
				continue;
			if (e < 1)
				throw new Err("HSCL8012 The attribute " + x + " is not valid: an attribute needs name=value.");
			String k = x.substring(0, e).trim(), op = "";
			if (k.endsWith("+") || k.endsWith("-")) {
				op = k.substring(k.length() - 1);
				k = k.substring(0, k.length() - 1);
			}
			r.add(new String[] { k, op, x.substring(e + 1).trim() });
		}
		return r;
	}

	static final List<String> NUMS = List.of("min_mem", "desired_mem", "max_mem", "min_procs", "desired_procs", "max_procs", "min_proc_units",
		"desired_proc_units", "max_proc_units", "max_virtual_slots", "uncap_weight");
	static final Set<String> STRS = Set.of("proc_mode", "sharing_mode", "boot_mode", "auto_start", "conn_monitoring", "lpar_env",
		"mem_mode", "profile_name", "name", "lpar_id", "lpar_name", "all_resources", "io_slots", "lpar_io_pool_ids", "virtual_serial_adapters",
		"shared_proc_pool_id", "shared_proc_pool_name", "redundant_err_path_reporting", "hpt_ratio", "power_ctrl_lpar_ids", "work_group_id");

	/** Applies attribute triples to a profile (given as its numbers and adapter list), then checks it. */
	void applyProfile(Lpar l, List<String[]> at, double[] n, List<Adapter> ads, Map<String, String> str) throws Err {
		for (String[] x : at) {
			int i = NUMS.indexOf(x[0]);
			if (i >= 0) {
				double v;
				try {
					v = Double.parseDouble(x[2]);
				} catch (NumberFormatException e) {
					throw bad(x[0], x[2]);
				}
				n[i] = x[1].isEmpty() ? v : x[1].equals("+") ? n[i] + v : n[i] - v;
			} else if (x[0].startsWith("virtual_") && x[0].endsWith("_adapters") && !x[0].contains("serial")) {
				String kind = x[0].substring(8, x[0].length() - 9);
				if (!Set.of("scsi", "eth", "fc").contains(kind))
					throw new Err("HSCL8012 The attribute " + x[0] + " is not valid.");
				if (x[1].isEmpty())
					ads.removeIf(e -> e.kind.equals(kind));
				if (x[2].equals("none"))
					continue;
				for (String sp : x[2].split(",")) {
					if (sp.matches("c05076[0-9a-f]+(/.*)?") || sp.isEmpty())
						continue; // second wwpn of an fc entry
					Adapter e = spec(kind, sp);
					Adapter old = l.slot(ads, e.slot);
					if (x[1].equals("-")) {
						if (old == null || !old.kind.equals(kind))
							throw new Err("HSCL2947 The adapter in slot " + e.slot + " was not found in the profile " + l.prof + ".");
						ads.remove(old);
					} else if (old != null)
						throw new Err("HSCLA2F5 Virtual slot " + e.slot + " is already in use in the profile " + l.prof + ".");
					else
						ads.add(e);
				}
			} else if (STRS.contains(x[0]))
				str.put(x[0], x[2]);
			else
				throw new Err("HSCL8012 The attribute " + x[0] + " is not valid for a partition profile.");
		}
		if (n[0] > n[1] || n[1] > n[2] || n[2] > w.sysMem || n[0] < 128)
			throw new Err("HSCL2918 The memory values are not valid: min_mem <= desired_mem <= max_mem <= installed memory is required.");
		if (n[3] > n[4] || n[4] > n[5] || n[3] < 1 || n[5] > 64)
			throw new Err("HSCL2919 The virtual processor values are not valid: 1 <= min_procs <= desired_procs <= max_procs <= 64 is required.");
		if (n[6] > n[7] || n[7] > n[8] || n[6] < 0.05 || n[8] > w.sysProcs || n[6] < 0.05 * n[3] - 1e-6 || n[7] < 0.05 * n[4] - 1e-6
			|| n[7] > n[4] + 1e-6)
			throw new Err("HSCL2920 The processing unit values are not valid for the virtual processors requested.");
		for (Adapter e : ads)
			if (e.slot >= n[9] || e.slot < 2)
				throw new Err("HSCLA2F6 Virtual slot " + e.slot + " is outside 2.." + ((int) n[9] - 1) + ".");
	}

	Adapter spec(String kind, String sp) throws Err {
		String[] p = (sp + "/x").split("/");
		Adapter e = new Adapter();
		e.kind = kind;
		try {
			e.slot = Integer.parseInt(p[0]);
			if (kind.equals("eth")) {
				e.ieee = Integer.parseInt(p[1]);
				e.pvid = Integer.parseInt(p[2]);
				e.addl = p[3];
				e.trunk = p[4].isEmpty() ? 0 : Integer.parseInt(p[4]);
				e.required = Integer.parseInt(p[5]);
				if (p.length > 7 && !p[6].isEmpty())
					e.vswitch = p[6];
			} else {
				e.server = p[1].equals("server");
				if (!e.server && !p[1].equals("client"))
					throw new NumberFormatException();
				Lpar r = p[2].isEmpty() || p[2].equals("any") ? w.lpar(p[3]) : w.lpar(Integer.parseInt(p[2]));
				if (r == null && !(e.server && p[2].equals("any")))
					throw new Err("HSCL2948 The remote partition of adapter " + sp + " was not found.");
				e.remote = r == null ? 0 : r.id;
				e.rslot = p[4].isEmpty() || p[4].equals("any") ? 0 : Integer.parseInt(p[4]);
				e.required = Integer.parseInt(p[kind.equals("fc") ? 6 : 5].replace("x", e.server ? "0" : "1"));
			}
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException x) {
			throw bad("the virtual adapter", sp);
		}
		return e;
	}

	static double[] nums(Lpar l) {
		return new double[] { l.minMem, l.mem, l.maxMem, l.minProcs, l.procs, l.maxProcs, l.minUnits, l.units, l.maxUnits, l.slots, l.weight };
	}

	static void setNums(Lpar l, double[] n, List<Adapter> ads, Map<String, String> s) {
		l.minMem = (long) n[0]; l.mem = (long) n[1]; l.maxMem = (long) n[2];
		l.minProcs = (int) n[3]; l.procs = (int) n[4]; l.maxProcs = (int) n[5];
		l.minUnits = (float) n[6]; l.units = (float) n[7]; l.maxUnits = (float) n[8];
		l.slots = (int) n[9]; l.weight = (int) n[10];
		l.pro = ads;
		l.procMode = s.getOrDefault("proc_mode", l.procMode);
		l.sharing = s.getOrDefault("sharing_mode", l.sharing);
		l.bootMode = s.getOrDefault("boot_mode", l.bootMode);
		l.autoStart = s.getOrDefault("auto_start", l.autoStart);
		l.conn = s.getOrDefault("conn_monitoring", l.conn);
	}

	String mksyscfg(List<String> a) throws Err {
		Opts o = new Opts(a, "-r -m -i", "", "");
		sys(o);
		if (!"lpar".equals(o.need("-r")))
			throw bad("-r", o.get("-r"));
		List<String[]> at = attrs(o.need("-i"));
		Map<String, String> s = new LinkedHashMap<>();
		for (String[] x : at)
			s.put(x[0], x[2]);
		String name = s.get("name"), prof = s.get("profile_name"), env = s.get("lpar_env");
		if (name == null || prof == null || env == null)
			throw new Err("HSCL8012 The attributes name, profile_name and lpar_env are required.");
		if (!env.equals("aixlinux") && !env.equals("vioserver"))
			throw bad("lpar_env", env);
		if (w.lpar(name) != null)
			throw new Err("HSCL3152 The partition name " + name + " is already used by another partition.");
		Lpar l = new Lpar();
		l.name = name;
		l.prof = prof;
		l.env = env;
		l.state = "Not Activated";
		if (s.containsKey("lpar_id")) {
			l.id = Integer.parseInt(s.get("lpar_id"));
			if (w.lpar(l.id) != null)
				throw new Err("HSCL3153 The partition ID " + l.id + " is already in use.");
		} else
			while (w.lpar(++l.id) != null)
				;
		double[] n = nums(l);
		List<Adapter> ads = new ArrayList<>();
		applyProfile(l, at, n, ads, s);
		setNums(l, n, ads, s);
		if (env.equals("vioserver"))
			l.vio = new World.Vio();
		w.lpars.add(l);
		w.lpars.sort((x, y) -> x.id - y.id);
		return "";
	}

	String chsyscfg(List<String> a) throws Err {
		Opts o = new Opts(a, "-r -m -i", "", "");
		sys(o);
		if (!"prof".equals(o.need("-r")))
			throw bad("-r", o.get("-r"));
		List<String[]> at = attrs(o.need("-i"));
		Map<String, String> s = new LinkedHashMap<>();
		for (String[] x : at)
			s.put(x[0], x[2]);
		Lpar l = s.containsKey("lpar_id") ? w.lpar(Integer.parseInt(s.get("lpar_id"))) : w.lpar(String.valueOf(s.get("lpar_name")));
		if (l == null)
			throw new Err("HSCL8012 The partition " + s.getOrDefault("lpar_id", s.get("lpar_name")) + " was not found.");
		if (!l.prof.equals(s.get("name")))
			throw new Err("HSCL2946 The profile " + s.get("name") + " was not found for the partition " + l.name + ".");
		double[] n = nums(l);
		List<Adapter> ads = new ArrayList<>(l.pro);
		applyProfile(l, at, n, ads, s);
		setNums(l, n, ads, s);
		return "";
	}

	String rmsyscfg(List<String> a) throws Err {
		Opts o = new Opts(a, "-r -m -n --id -p", "", "");
		sys(o);
		if (!"lpar".equals(o.need("-r")))
			throw bad("-r", o.get("-r"));
		Lpar l = lpar(o, "-n");
		if (l.vio != null && !l.vio.vtds.isEmpty())
			throw new Err("HSCL2991 The VIOS " + l.name + " still serves virtual devices.");
		w.powerOff(l);
		w.lpars.remove(l);
		for (World.IoSlot s : w.ioslots)
			if (s.lpar == l.id)
				s.lpar = 0;
		return "";
	}

	String chsysstate(List<String> a) throws Err {
		Opts o = new Opts(a, "-r -m -o -n --id -f", "--immed --restart --force", "");
		sys(o);
		if (!"lpar".equals(o.need("-r")))
			throw bad("-r", o.get("-r"));
		Lpar l = lpar(o, "-n");
		String op = o.need("-o");
		if (op.equals("on")) {
			String p = o.get("-f");
			if (p != null && !p.equals(l.prof))
				throw new Err("HSCL2946 The profile " + p + " was not found for the partition " + l.name + ".");
			if (l.running())
				throw new Err("HSCL0DB4 The partition " + l.name + " is already activated.");
			if (l.mem > w.availMem())
				throw new Err("HSCL0385 There is not enough memory available to activate " + l.name + ": " + l.mem + " MB wanted, "
					+ w.availMem() + " MB free.");
			if (l.units > w.availUnits() + 1e-6)
				throw new Err("HSCL0386 There are not enough processing units available to activate " + l.name + ".");
			w.powerOn(l);
		} else if (op.equals("shutdown") || op.equals("osshutdown")) {
			if (!l.running())
				throw new Err("HSCL0DB5 The partition " + l.name + " is not activated.");
			// The partition stops at once whether or not --immed is given. On the HMC, shutdown
			// without --immed is a delayed shutdown.
			w.powerOff(l);
			if (o.has("--restart"))
				w.powerOn(l);
		} else
			throw bad("-o", op);
		return "";
	}

	String rmvterm(List<String> a) throws Err {
		Opts o = new Opts(a, "-m -p --id", "", "");
		sys(o);
		// This only checks that the system and partition exist and changes nothing. The HMC's
		// rmvterm closes the partition's open virtual terminal session.
		lpar(o, "-p");
		return "";
	}

	String chhwres(List<String> a) throws Err {
		Opts o = new Opts(a, "-r -m -o -p --id -q -w -d --procs --procunits -l -s -a --rsubtype", "--force", "");
		sys(o);
		String r = o.need("-r"), op = o.need("-o");
		Lpar l = lpar(o, "-p");
		// Only add (a) and remove (r) are accepted. The HMC's chhwres also takes m to move
		// resources and s to set them.
		if (!op.equals("a") && !op.equals("r"))
			throw bad("-o", op);
		int sign = op.equals("a") ? 1 : -1;
		if (!l.running())
			throw new Err("HSCL294C The partition " + l.name + " is not running: a dynamic change needs a running partition.");
		if (r.equals("mem")) {
			long q = Long.parseLong(o.need("-q")), m = l.curMem + sign * q;
			if (m < l.minMem || m > l.maxMem || q > w.availMem() && sign > 0)
				throw new Err("HSCL2932 Memory of " + l.name + " can not become " + m + " MB (min " + l.minMem + ", max " + l.maxMem
					+ ", free " + w.availMem() + ").");
			l.curMem = m;
		} else if (r.equals("proc")) {
			if (o.has("--procunits")) {
				float u = Float.parseFloat(o.get("--procunits")), n = l.curProcUnits + sign * u;
				if (n < l.minUnits - 1e-6 || n > l.maxUnits + 1e-6 || sign > 0 && u > w.availUnits() + 1e-6 || n < 0.05 * l.curProcs - 1e-6)
					throw new Err("HSCL2933 Processing units of " + l.name + " can not become " + f(n) + ".");
				l.curProcUnits = n;
			} else {
				int n = l.curProcs + sign * Integer.parseInt(o.need("--procs"));
				if (n < l.minProcs || n > l.maxProcs || l.curProcUnits < 0.05 * n - 1e-6 || l.curProcUnits > n + 1e-6)
					throw new Err("HSCL2934 Virtual processors of " + l.name + " can not become " + n + ".");
				l.curProcs = n;
			}
		} else if (r.equals("io")) {
			String drc = o.need("-l");
			World.IoSlot s = null;
			for (World.IoSlot x : w.ioslots)
				if (x.drc.equals(drc))
					s = x;
			if (s == null)
				throw new Err("HSCL8012 The I/O slot " + drc + " was not found.");
			if (s.lpar != (sign > 0 ? 0 : l.id))
				throw new Err("HSCL2959 The I/O slot " + drc + (sign > 0 ? " is assigned to another partition." : " is not assigned to " + l.name + "."));
			s.lpar = sign > 0 ? l.id : 0;
		} else if (r.equals("virtualio")) {
			int slot = Integer.parseInt(o.need("-s"));
			String st = o.get("--rsubtype");
			Adapter e = l.slot(l.cur, slot);
			if (sign < 0) {
				if (e == null || st != null && !st.equals(e.kind))
					throw new Err("HSCL2947 There is no virtual " + (st == null ? "" : st + " ") + "adapter in slot " + slot + " of " + l.name + ".");
				l.cur.remove(e);
				String d = e.dev;
				if (l.vio != null && d != null)
					l.vio.vtds.removeIf(v -> v.vhost.equals(d));
				return "";
			}
			if (e != null)
				throw new Err("HSCLA2F5 Virtual slot " + slot + " of " + l.name + " is already in use.");
			if (slot < 2 || slot >= l.slots)
				throw new Err("HSCLA2F6 Virtual slot " + slot + " is outside 2.." + (l.slots - 1) + ".");
			if (!Set.of("eth", "scsi", "fc").contains(String.valueOf(st)))
				throw bad("--rsubtype", st);
			Map<String, String> m = new LinkedHashMap<>();
			for (String[] x : attrs(o.all("-a").isEmpty() ? "" : String.join(",", o.all("-a"))))
				m.put(x[0], x[2]);
			e = new Adapter();
			e.kind = st;
			e.slot = slot;
			try {
				if (st.equals("eth")) {
					e.ieee = Integer.parseInt(m.getOrDefault("ieee_virtual_eth", "0"));
					e.pvid = Integer.parseInt(m.getOrDefault("port_vlan_id", "1"));
					e.addl = m.getOrDefault("addl_vlan_ids", "");
					e.trunk = Integer.parseInt(m.getOrDefault("trunk_priority", "0"));
					e.vswitch = m.getOrDefault("vswitch", "ETHERNET0");
				} else {
					e.server = "server".equals(m.get("adapter_type"));
					if (!e.server && !"client".equals(m.get("adapter_type")))
						throw bad("adapter_type", m.get("adapter_type"));
					Lpar rl = w.lpar(Integer.parseInt(m.getOrDefault("remote_lpar_id", "-1")));
					if (rl == null)
						throw new Err("HSCL2948 The remote partition " + m.get("remote_lpar_id") + " was not found.");
					e.remote = rl.id;
					e.rslot = Integer.parseInt(m.getOrDefault("remote_slot_num", "0"));
				}
			} catch (NumberFormatException x) {
				throw bad("-a", m.toString());
			}
			e.required = 0;
			l.cur.add(e);
		} else
			throw bad("-r", r);
		return "";
	}

	String viosvrcmd(List<String> a) throws Err {
		Opts o = new Opts(a, "-m -p --id -c", "-e", "");
		sys(o);
		Lpar v = lpar(o, "-p");
		String c = o.need("-c");
		if (v.vio == null)
			throw new Err("HSCL8012 The partition " + v.name + " is not a Virtual I/O Server.");
		if (!v.running() || !"active".equals(v.rmc))
			throw new Err("HSCL2970 The IOServer command has failed because the VIOS " + v.name + " has no active RMC connection.");
		if (c.contains(";") || c.contains("|") || c.contains(">"))
			throw new Err("HSCL8012 The -c command may not contain ;, | or >.");
		List<String> ws = HmcStub.words(c);
		if (ws.isEmpty())
			throw new Err("HSCL8012 The option -c needs a command.");
		return new ViosCli(w, v).run(ws);
	}

	String netboot(List<String> a) throws Err {
		Opts o = new Opts(a, "-t -m -s -d -S -G -C -K -T -i -l", "-f -A -D -M -n -x -v", "");
		if (o.pos.size() != 3)
			throw new Err("HSCL8012 Usage: lpar_netboot [-f] -t ent -m MAC -s speed -d duplex -S server -G gateway -C client partition profile managed-system");
		if (!o.pos.get(2).equals(w.sysName))
			throw new Err("# lpar_netboot: the managed system " + o.pos.get(2) + " was not found.");
		Lpar l = w.lpar(o.pos.get(0));
		if (l == null || !o.pos.get(1).equals(l.prof))
			throw new Err("# lpar_netboot: the partition " + o.pos.get(0) + " with profile " + o.pos.get(1) + " was not found.");
		String mac = o.need("-m"), ip = o.need("-C"), srv = o.need("-S"), gw = o.need("-G");
		boolean found = false;
		for (Adapter e : l.view())
			found |= e.kind.equals("eth") && World.mac(l.id, e.slot).equalsIgnoreCase(mac.replace(":", ""));
		if (!found)
			throw new Err("# lpar_netboot: no network adapter with MAC " + mac + " in " + l.name + ".");
		w.netboot(l, ip);
		return "# Connecting to " + l.name + "\n# Connected\n# Checking for power off.\n# Power off complete.\n# Power on " + l.name
			+ " to Open Firmware.\n# Power on complete.\n# Client IP address is " + ip + ".\n# Server IP address is " + srv
			+ ".\n# Gateway IP address is " + gw + ".\n# Network boot proceeding, lpar_netboot is exiting.\n# Finished.";
	}
}
