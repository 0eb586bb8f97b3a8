// Stand-in for the IBM HMC with its VIOS and NIM master: not the real thing. One logical partition of the
// stand-in's managed system, with its (single) profile, its current and profile virtual adapters and, for a VIOS,
// its storage. Mutations are made while holding the World's monitor.
package hmc;

import java.util.ArrayList;
import java.util.List;

public class Lpar {
	public int id;
	public String name, env /* aixlinux | vioserver */, state /* Running | Not Activated */;
	public float curProcUnits;
	public int curProcs;
	public long curMem /* MB */;
	public String rmc = "inactive", ip = "", os = "Unknown", refcode = "00000000", prof;
	public boolean hasOs;
	// profile values
	public int minProcs = 1, procs = 1, maxProcs = 1, slots = 20, weight = 128;
	public float minUnits = 0.1f, units = 0.1f, maxUnits = 1;
	public long minMem = 256, mem = 256, maxMem = 256;
	public String procMode = "shared", sharing = "uncap", bootMode = "norm", autoStart = "0", conn = "1";
	public List<World.Adapter> cur = new ArrayList<>(), pro = new ArrayList<>();
	public World.Vio vio; // VIOS storage, only for lpar_env=vioserver
	int gen; // bumped on every power action so that stale timed steps are ignored

	public boolean running() {
		return "Running".equals(state);
	}

	/** The virtual adapters lshwres shows: the current ones when running, else the profile's. */
	public List<World.Adapter> view() {
		return running() ? cur : pro;
	}

	World.Adapter slot(List<World.Adapter> l, int s) {
		for (World.Adapter a : l)
			if (a.slot == s)
				return a;
		return null;
	}

	int nextSlot() {
		for (int s = 2;; s++)
			if (slot(cur, s) == null && slot(pro, s) == null)
				return s;
	}
}
