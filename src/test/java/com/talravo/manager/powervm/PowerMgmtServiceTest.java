/*
 * Drives the remote powerMgmtService end to end against one managed system, then checks its
 * effects directly: HMC commands over the hmc session, VIOS commands sent through viosvrcmd, NIM
 * commands over the nim session, and the records and task states in the server's store. start()
 * must run before any test, because it boots the agents, gets the service proxy, waits for the
 * host record and opens both sessions, and every helper shares these as static state. The first
 * test takes LPARs from creation through resize and network install to removal. The second checks
 * that refused or invalid requests fail and leave existing partitions as they were.
 */
package com.talravo.manager.powervm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.service.VMService;
import com.talravo.manager.powervm.service.remote.IPowerMgmtService;
import com.talravo.model.system.Task;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VMachine;

import org.junit.BeforeClass;
import org.junit.Test;

/** powerMgmtService, the single-HMC service on the powervm_* sessions, called as the central server does. */
public class PowerMgmtServiceTest {
	/**
	 * Managed system name, passed to each service call and as the -m option of every HMC command.
	 */
	static final String H = "Server-8286-42A-SN21A1B2C";
	static IPowerMgmtService s;
	static VHost host;
	static SSHSession hmc, nim;

	@BeforeClass
	public static void start() throws Exception {
		Agents.start();
		s = Agents.remote("powerMgmtService", IPowerMgmtService.class);
		host = Agents.waitFor(() -> Agents.store().findByProperty(VHost.class, "name", H), 60);
		hmc = new VMService().getSession();
		nim = new VMService().getNimSession();
	}

	static String hmc(String cmd) throws Exception {
		return hmc.execCmd(cmd);
	}

	static String vios(String cmd) throws Exception {
		// The VIOS command is wrapped in double quotes, so it must not contain double quotes
		// itself.
		return hmc("viosvrcmd -m " + H + " -p vios1 -c \"" + cmd + "\"");
	}

	static VMachine record(String lpar) {
		// Matching on the host's elementId as well as the name keeps an LPAR of the same name on
		// another host from matching.
		return Agents.store().findByProperty(VMachine.class, "name", lpar, "hostElementId", host.getElementId());
	}

	/** The task as the server stores it, if it is in that state. */
	static Task task(Task t, String state) {
		// Gives null unless the stored task is in exactly that state, so assertNotNull on it
		// checks the state.
		return Agents.store().findByProperty(Task.class, "elementId", t.getElementId(), "state", state);
	}

	@Test
	public void createsResizesInstallsAndRemovesLparsOnTheConfiguredHmc() throws Exception {
		assertEquals(" it  is  running", s.test());
		// Only the 999999L in place of this 1024L differs in the second test, where the creation
		// ends in the error state.
		Task t = s.createVm(H, "mgmt_b", "datavg", 1, 0.1f, 0.5f, 1, 2, 1.0f, 512L, 1024L, 2048L, 1, null, "1");
		assertNotNull(task(t, "success"));
		assertNotNull("the change refreshed the host's LPAR records", record("mgmt_b"));

		// the 001 form maps its new LV on the first SCSI server adapter without a mapping (addScsi makes one)
		s.addScsi(H, "mgmt_b");
		// Keeps the first lsmap row whose fourth field is blank, split into fields: [0] is the
		// adapter name and [1] its location code; free stays null if every adapter has a mapping.
		// This scan must run before createVm, which fills that adapter.
		String[] free = null;
		for (String row : vios("lsmap -all -fmt ,").split("\n"))
			free = free == null && row.split(",")[3].isBlank() ? row.split(",") : free;
		s.createVm(H, "mgmt_a", 1024, 1, 1);
		assertEquals("mgmt_a_rootlv", vios("lsmap -vadapter " + free[0] + " -field backing -fmt ,"));
		// The server slot comes from the location code after its last "-C", e.g. "...-V1-C13"
		// gives 13.
		assertEquals("9/client/1/vios1/" + free[1].replaceAll(".*-C", "") + "/1",
			hmc("lssyscfg -r prof -m " + H + " --filter lpar_names=mgmt_a -F virtual_scsi_adapters"));
		s.expandLv(H, "mgmt_a_rootlv", 1);
		// The listing is passed as the assertion message so that a failure shows it.
		assertTrue(vios("lsvg -lv rootvg -fmt ,"), vios("lsvg -lv rootvg -fmt ,").contains("mgmt_a_rootlv,jfs,16,16"));

		Task install = s.installVm(H, "mgmt_a", "127.0.10.29", "127.0.0.1", "aix71_mksysb");
		assertNotNull(task(install, "running"));
		String rmc = "lssyscfg -r lpar -m " + H + " --filter lpar_names=mgmt_a -F rmc_state,rmc_ipaddr";
		// A command that throws counts as not ready yet instead of ending the wait.
		assertNotNull("powered on, net-booted and installed", Agents.waitFor(() -> {
			try {
				return hmc(rmc).equals("active,127.0.10.29") ? true : null;
			} catch (Exception e) {
				return null;
			}
		}, 60));
		assertTrue(nim.execCmd("lsnim -l mgmt_a"), nim.execCmd("lsnim -l mgmt_a").contains("type           = standalone"));
		assertTrue(nim.execCmd("grep mgmt_a /etc/hosts").startsWith("127.0.10.29 mgmt_a"));

		// installed again: net-booted again, and its hosts line is not written twice
		s.installVm(H, "mgmt_a", "127.0.10.29", "127.0.0.1", "aix71_mksysb");
		// Waiting for inactive first stops the active check below from passing on the state left
		// by the first install.
		Agents.waitFor(() -> {
			try {
				return hmc(rmc).startsWith("inactive") ? true : null;
			} catch (Exception e) {
				return null;
			}
		}, 40);
		assertNotNull(Agents.waitFor(() -> {
			try {
				return hmc(rmc).equals("active,127.0.10.29") ? true : null;
			} catch (Exception e) {
				return null;
			}
		}, 60));
		// grep -c counts matching lines, so "1" means the reinstall did not add a second hosts
		// line.
		assertEquals("1", nim.execCmd("grep -c '127.0.10.29 mgmt_a' /etc/hosts").trim());

		String lv = null;
		// lsmap shows the client partition id as 8-digit hex, e.g. id 5 is "0x00000005"; field 6
		// of the last matching row is kept as the LV. This runs before removal, while the mapping
		// still exists.
		String id = hmc("lssyscfg -r lpar -m " + H + " --filter lpar_names=mgmt_b -F lpar_id").trim();
		for (String row : vios("lsmap -all -fmt ,").split("\n"))
			lv = row.split(",")[2].equals(String.format("0x%08x", Integer.parseInt(id))) ? row.split(",")[6] : lv;
		assertNotNull("mgmt_b has a mapped LV", lv);
		s.removeVm(H, "mgmt_a");
		s.removeVm(H, "mgmt_b", true);
		String lpars = hmc("lssyscfg -r lpar -m " + H + " -F name");
		assertFalse(lpars, lpars.contains("mgmt_a") || lpars.contains("mgmt_b"));
		// The trailing comma keeps a longer LV name that starts with the same text from matching.
		assertFalse("deleteLv removes mgmt_b's LV", vios("lsvg -lv datavg -fmt ,").contains(lv + ","));
		assertTrue(nim.execCmd("lsnim mgmt_a").startsWith("0042-053"));
		assertNull(record("mgmt_b"));

		// Called once with the element id and once with the name; the test only needs both calls
		// to return without throwing.
		s.collectHost(host.getElementId());
		s.collectHost(H);
	}

	@Test
	public void refusedCreationRollsBackAndUnknownHostIsReported() throws Exception {
		Task t = s.createVm(H, "mgmt_d", "datavg", 1, 0.1f, 0.5f, 1, 2, 1.0f, 512L, 999999L, 2048L, 1, null, "1");
		assertNotNull(task(t, "error"));
		assertFalse(hmc("lssyscfg -r lpar -m " + H + " -F name").contains("mgmt_d"));
		// a name already in use: the creation is refused and the LPAR of that name is left alone
		Task dup = s.createVm(H, "lpar02", "datavg", 1, 0.1f, 0.5f, 1, 2, 1.0f, 512L, 1024L, 2048L, 1, null, "1");
		assertNotNull(task(dup, "error"));
		// lpar02 still has id 3, so the refused duplicate did not replace or renumber it.
		assertEquals("3", hmc("lssyscfg -r lpar -m " + H + " --filter lpar_names=lpar02 -F lpar_id").trim());
		try {
			s.removeVm(H, "mgmt_none");
			// fail throws AssertionError, which is not an Exception, so it escapes the catch below
			// and fails the test.
			fail("no such LPAR");
		} catch (Exception e) {
			assertFalse(hmc("lssyscfg -r lpar -m " + H + " -F name").contains("mgmt_none"));
		}
		try {
			s.collectHost("Server-9999-XXX-SN0");
			fail();
		} catch (Exception e) {
			assertEquals("not  find  host", e.getMessage());
		}
	}
}
