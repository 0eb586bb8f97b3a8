/*
 * Integration tests that drive the running agent over RMI against the configured HMC and the
 * central store, then compare what the store holds with what HMC commands report. A one-time class
 * setup starts everything through Agents and waits for the default provider, its managed system
 * and the last image of the first configuration run. It keeps these in static fields that every
 * test reads. Helpers run HMC commands over SSH, create and remove partitions, read private fields
 * by reflection and count child records. Tests that create partitions or plant extra switch
 * records remove them again in finally blocks.
 */
package com.talravo.manager.powervm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.utils.ConfigUtil;
import com.talravo.manager.powervm.service.PowerData;
import com.talravo.manager.powervm.service.RaysdataJobService;
import com.talravo.manager.powervm.service.remote.IPowerCollectMonitorService;
import com.talravo.manager.powervm.service.remote.IPowerMonitorService;
import com.talravo.manager.powervm.service.remote.IPowerService;
import com.talravo.manager.powervm.service.remote.IRaysdataJobService;
import com.talravo.manager.powervm.session.SSHSessionFactory;
import com.talravo.manager.powervm.util.RaysdataAESUtil;
import com.talravo.model.config.Provider;
import com.talravo.model.config.ProviderJob;
import com.talravo.model.power.VMPowerDevMap;
import com.talravo.model.power.VMProf;
import com.talravo.model.power.VNetwork;
import com.talravo.model.system.VCollectLastTime;
import com.talravo.model.type.Jobtype;
import com.talravo.model.type.PowerChannel;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VHostHBA;
import com.talravo.model.vm.VHostPV;
import com.talravo.model.vm.VHostPhysicalSlot;
import com.talravo.model.vm.VHostSwitch;
import com.talravo.model.vm.VHostVirtualHBA;
import com.talravo.model.vm.VHostVirtualEthernet;
import com.talravo.model.vm.VHostVirtualScsi;
import com.talravo.model.vm.VImage;
import com.talravo.model.vm.VMachine;
import com.talravo.model.vm.VmCenter;
import com.talravo.model.vm.prf.LparAdapterMetrics;
import com.talravo.model.vm.prf.LparMetrics;
import com.talravo.model.vm.prf.ManagedSystemMetrics;
import com.talravo.model.vm.prf.VHostPerf;
import com.talravo.model.vm.prf.VMachinePerf;
import com.talravo.server.service.remote.IGeneralService;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;

/** Collection of configuration and performance, the job service, host refresh, monitor service. */
public class CollectionJobsTest {
	/**
	 * Shared fixtures filled once by start() and read by every test: the default provider and its
	 * id, its managed system and that system's name, the store, and the collection service proxy.
	 */
	static Provider p;
	static Long pid;
	static VHost host;
	static String sys;
	static IGeneralService store;
	static IPowerCollectMonitorService collect;

	@BeforeClass
	public static void start() throws Exception {
		// Agents.start returns at once after its first call in this JVM, so other test classes may
		// call it too.
		Agents.start();
		store = Agents.store();
		// provider() polls for up to 60 seconds, because the startup adds the default provider in
		// the background.
		p = Agents.provider();
		pid = p.getElementId();
		// findByProperty yields one record, so the tests assume a single managed system under the
		// default provider.
		host = Agents.waitFor(() -> store.findByProperty(VHost.class, "mgmtProviderId", pid), 60);
		sys = host.getName();
		// the start's configuration run has ended: the NIM images are collected last
		Agents.waitFor(() -> store.findByNameAndParentId(VImage.class, "aix71_mksysb", "providerId", pid), 60);
		// RMI proxy to the agent's collection service, reached the same way the central server
		// reaches it.
		collect = Agents.remote("powerCollectMonitorService", IPowerCollectMonitorService.class);
	}

	static List<String> hmc(String cmd) throws Exception {
		// Runs one command through the provider's SSH session and returns its output lines; most
		// assertions compare these line counts with stored record counts.
		return SSHSessionFactory.getSession(p).execute(cmd);
	}

	static void mkLpar(String name) throws Exception {
		// Creates a partition and a profile of the same name without activating it, so collection
		// sees it as not running.
		hmc("mksyscfg -r lpar -m " + sys + " -i \"name=" + name + ",profile_name=" + name + ",lpar_env=aixlinux,proc_mode=shared,sharing_mode=uncap,"
			+ "min_procs=1,desired_procs=1,max_procs=2,min_proc_units=0.1,desired_proc_units=0.2,max_proc_units=1.0,min_mem=512,desired_mem=1024,max_mem=2048\"");
	}

	static void rmLpar(String name) throws Exception {
		hmc("rmsyscfg -r lpar -m " + sys + " -n " + name);
	}

	static VMachine vm(String name) {
		// Finds a partition by name under the shared host; the result is null once collection has
		// dropped it.
		return store.findByNameAndParentId(VMachine.class, name, "hostElementId", host.elementId);
	}

	/**
	 * Searches the object's class first and then each superclass, because many entities have no
	 * getters; setAccessible lets it read private fields, and the first field with a matching name
	 * wins.
	 */
	static Object f(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Field x : c.getDeclaredFields())
				if (x.getName().equals(name)) {
					x.setAccessible(true);
					return x.get(o);
				}
		throw new NoSuchFieldException(name);
	}

	static int count(Class<?> c, String parent, Object id) {
		// Number of records of class c whose property parent equals id.
		return store.findByParentId(c, parent, id).size();
	}

	/** A provider record of this test's own on the configured HMC (REST on restHost with restPass), with a perf job and a copy of the managed system. */
	static Provider provider(String name, String restHost, String restPass) {
		// Copies the SSH settings of the default provider so that HMC commands still work, while
		// each test chooses the REST host and password; the password is stored encrypted.
		Provider x = new Provider();
		x.setName(name);
		x.setHost(restHost);
		x.setPort(443);
		x.setUser(p.getUser());
		x.setPassword(RaysdataAESUtil.encrypt(restPass));
		x.setSshHost(p.getSshHost());
		x.setSshUser(p.getSshUser());
		x.setSshPass(p.getSshPass());
		// Saved first so that its assigned element id can link the job and the host copy.
		x = store.saveOrUpdate(x);
		ProviderJob j = new ProviderJob();
		j.setProviderId(x.getElementId());
		// A performance-collection job on the default channel for the new provider.
		j.setJobtype(Jobtype.collectPerfTrigger);
		j.setChannel(PowerChannel.defaul);
		store.saveOrUpdate(j);
		// A copy of the shared managed system under the new provider, marked green, so performance
		// collection has a host to attach metrics to.
		VHost h = new VHost();
		h.name = sys;
		h.status = VHost.hostStatus.green.toString();
		h.mgmtProviderId = x.getElementId();
		store.saveOrUpdate(h);
		return x;
	}

	@Test
	public void configurationRecordsTheHmcAndDropsWhatItNoLongerHas() throws Exception {
		// A fresh partition shows that collection adds new partitions and later removes them.
		mkLpar("colcfg");
		// Marks the console inactive first, so the check below shows a working sync turning it
		// back on.
		VmCenter down = store.findByProperty(VmCenter.class, "providerId", pid);
		down.setIsActive(false);
		store.saveOrUpdate(down);
		// Clears this host's switches and plants a same-named switch on another host, to check
		// that collection does not reuse a switch across hosts.
		VHostSwitch other = otherHostsSwitch(host.elementId);
		try {
			// The assertions follow without polling, so this call is expected to finish the whole
			// collection before it returns.
			collect.collectConfiguration(pid);
			VmCenter vc = store.findByProperty(VmCenter.class, "providerId", pid);
			assertEquals("hmc1", f(vc, "serverName"));
			assertEquals("a sync that works marks the console active again", Boolean.TRUE, f(vc, "isActive"));
			assertOwnSwitches(other, host.elementId);
			// The stored version must be the text after the '=' of the base line printed by lshmc
			// -V.
			assertTrue(hmc("lshmc -V | grep base").get(0).endsWith("=" + f(vc, "version")));
			VHost h = store.findById(VHost.class, host.elementId);
			assertEquals("green", h.status);
			assertEquals(hmc("lshwres -r mem -m " + sys + " --level sys -F installed_sys_mem").get(0), String.valueOf(h.memory));
			// Each line is name,units, so a line lpar01,0.2 expects the cpuUnit of lpar01 to be
			// 0.2 within 0.001.
			List<String> procs = hmc("lshwres -r proc -m " + sys + " --level lpar -F lpar_name,curr_proc_units");
			// One VMachine per partition line, colcfg included.
			assertEquals(procs.size(), count(VMachine.class, "hostElementId", h.elementId));
			for (String l : procs)
				assertEquals(l, Float.parseFloat(l.split(",")[1]), vm(l.split(",")[0]).cpuUnit, 0.001);
			for (String l : hmc("lshwres -r mem -m " + sys + " --level lpar -F lpar_name,curr_mem"))
				assertEquals(l, Integer.parseInt(l.split(",")[1]), vm(l.split(",")[0]).memory.intValue());
			VMachine mine = vm("colcfg");
			// colcfg was created but never started.
			assertEquals("poweredOff", mine.powerStatus);
			// The profile record is keyed by the VM's element id and the profile name, which
			// mkLpar makes equal to the partition name.
			assertNotNull(store.findByProperty(VMProf.class, "vmElementId", mine.getElementId(), "instId", "colcfg"));
			// Each HMC listing here prints one line per item, so line counts must equal record
			// counts.
			assertEquals(hmc("lshwres -r virtualio --rsubtype vnetwork -m " + sys).size(), count(VNetwork.class, "hostId", h.elementId));
			assertEquals(hmc("lshwres -r virtualio --rsubtype eth --level lpar -m " + sys).size(), count(VHostVirtualEthernet.class, "hostElementId", h.elementId));
			assertEquals(hmc("lshwres -r io --rsubtype slot -m " + sys).size(), count(VHostPhysicalSlot.class, "hostElementId", h.elementId));
			// VIOS commands run through the HMC on partition vios1, and each output line is
			// counted as one device.
			String vios = "viosvrcmd -m " + sys + " -p vios1 -c ";
			assertEquals(hmc(vios + "\"lspv -fmt ,\"").size(), count(VHostPV.class, "hostElementId", h.elementId));
			assertEquals(hmc(vios + "\"lsmap -all -fmt ,\"").size(), count(VMPowerDevMap.class, "hostElementId", h.elementId));
			assertEquals(hmc(vios + "\"lsnports -fmt ,\"").size(), count(VHostHBA.class, "hostElementId", h.elementId));
			// Only server-side adapters count, found by grepping adapter_type=server for each
			// subtype; the records carry the subtype in their type field.
			for (String type : new String[] { "scsi", "fc" })
				assertEquals(type, hmc("lshwres -r virtualio --rsubtype " + type + " --level lpar -m " + sys + " | grep adapter_type=server,").size(),
					store.findByParentId(VHostVirtualScsi.class, "hostElementId", h.elementId, "type", type).size());
			// Unlike the check above, every fc line counts here, client and server alike.
			assertEquals("one record for each vFC adapter, though client slots repeat across LPARs",
				hmc("lshwres -r virtualio --rsubtype fc --level lpar -m " + sys).size(), count(VHostVirtualHBA.class, "hostElementId", h.elementId));
			// Each mksysb line begins with the image name, which trim and a split on whitespace
			// take as the first column.
			for (String l : SSHSessionFactory.getNimSession(p).execute("lsnim -t mksysb"))
				assertNotNull(l, store.findByNameAndParentId(VImage.class, l.trim().split("\\s+")[0], "providerId", pid));
			assertEquals("", f(store.findByNameAndParentId(VImage.class, "aix71_mksysb", "providerId", pid), "status"));

			// Removing the partition and collecting again exercises the deletion of stale records,
			// the VM's profile included.
			rmLpar("colcfg");
			collect.collectConfiguration(pid);
			assertNull("gone from the HMC, gone from the server", vm("colcfg"));
			assertNull(store.findByProperty(VMProf.class, "vmElementId", mine.getElementId()));
			// procs was read while colcfg still existed, so one fewer VM is expected now.
			assertEquals(procs.size() - 1, count(VMachine.class, "hostElementId", h.elementId));
		} finally {
			// Cleanup runs even when an assertion fails; colcfg is removed only if grep -x finds
			// that exact name, as the body may already have removed it.
			store.delete(other);
			if (!hmc("lssyscfg -r lpar -m " + sys + " -F name | grep -x colcfg").isEmpty())
				rmLpar("colcfg");
		}
	}

	/** Drops the host's switch records and saves a switch of the same name that another host has. */
	static VHostSwitch otherHostsSwitch(Long hostId) {
		// Deleting the host's own switches makes the next collection create them again.
		for (VHostSwitch s : store.findByParentId(VHostSwitch.class, "hostElementId", hostId))
			store.delete(s);
		VHostSwitch o = new VHostSwitch();
		o.name = "ETHERNET0";
		// A host id of -1 keeps this record apart from the collected host.
		o.hostElementId = -1L;
		// vlanIds 99 lets assertOwnSwitches notice if collection overwrote this record.
		o.vlanIds = "99";
		return store.saveOrUpdate(o);
	}

	/** The host has its own switch, its adapters point at it, and the other host's switch is as it was. */
	static void assertOwnSwitches(VHostSwitch other, Long hostId) {
		VHostSwitch own = store.findByNameAndParentId(VHostSwitch.class, "ETHERNET0", "hostElementId", hostId);
		assertNotNull(own);
		// Every virtual ethernet adapter of the host must point at the host's own switch and not
		// at the planted one.
		for (VHostVirtualEthernet e : store.findByParentId(VHostVirtualEthernet.class, "hostElementId", hostId))
			assertEquals(own.getElementId(), e.vswitchId);
		assertEquals("99", store.findById(VHostSwitch.class, other.getElementId()).vlanIds);
	}

	@Test
	public void unknownIdsAreIgnored() throws Exception {
		// An id with no provider behind it: none of the calls below may throw, and nothing may be
		// stored for it.
		Long none = 987654321L;
		collect.collectConfiguration(none);
		collect.collectPerformance(none);
		assertNull(store.findByProperty(VmCenter.class, "providerId", none));
		assertTrue(store.findByParentId(VCollectLastTime.class, "providerId", none).isEmpty());
		IRaysdataJobService jobs = Agents.remote("raysdataJobService", IRaysdataJobService.class);
		ProviderJob j = new ProviderJob();
		j.setProviderId(none);
		j.setJobUUID("col-no-such-job");
		// detail gives null for a job the scheduler does not have, and stopJob on that job must
		// not throw.
		assertNull(jobs.detail(j));
		jobs.stopJob(j);
	}

	@Test
	public void performanceRecordsMetricsForTheWindowSinceTheLastRun() throws Exception {
		// A separate provider on the same HMC, so that its last-time record and its metrics start
		// empty.
		Provider x = provider("colperf", p.getHost(), Agents.conf("powervm_hmc_p"));
		Long xid = x.getElementId();
		VHost h = store.findByProperty(VHost.class, "mgmtProviderId", xid);
		Date t0 = new Date();
		Locale locale = Locale.getDefault();
		// Runs under a German default locale, so any number or date handling that depends on the
		// default locale would show up here.
		Locale.setDefault(Locale.GERMANY);
		try {
			collect.collectPerformance(xid);
		} finally {
			// Restores the locale even when the call throws, so other tests are unaffected.
			Locale.setDefault(locale);
		}
		List<VCollectLastTime> last = store.findByParentId(VCollectLastTime.class, "providerId", xid);
		assertEquals(1, last.size());
		assertEquals(h.elementId, f(last.get(0), "objectId"));
		Date first = last.get(0).getLastTime();
		// The window start must be after t0 minus 600000 ms, ten minutes, and must not lie in the
		// future.
		assertTrue(first.getTime() > t0.getTime() - 600000 && !first.after(new Date()));
		List<ManagedSystemMetrics> total = store.findByParentId(ManagedSystemMetrics.class, "objectId", h.elementId, "tag", "totalProcUnits");
		// At least 11 system samples are expected from the first run.
		assertTrue(total.size() >= 11);
		String units = hmc("lshwres -r proc -m " + sys + " --level sys -F configurable_sys_proc_units").get(0);
		for (ManagedSystemMetrics m : total) {
			// Every sample's avg equals the system's configurable processor units.
			assertEquals(Double.parseDouble(units), (Double) f(m, "avg"), 0.001);
			// Samples reach back at most 3660000 ms, one hour and one minute, before t0.
			assertTrue(((Date) f(m, "sampleTime")).getTime() > t0.getTime() - 3660000);
		}
		// PowerData parses the comma-separated attribute line of lpar01 so that lpar_id can be
		// read.
		PowerData lpar01 = PowerData.fromString(hmc("lssyscfg -r lpar -m " + sys + " --filter lpar_names=lpar01").get(0));
		String entitled = hmc("lshwres -r proc -m " + sys + " --level lpar --filter lpar_names=lpar01 -F curr_proc_units").get(0);
		List<LparMetrics> lm = store.findByProperties(LparMetrics.class, new String[] { "hostId", "objectId", "tag" },
			new Object[] { h.elementId, lpar01.get("lpar_id"), "entitledProcUnits" });
		// One partition sample is expected for each system sample.
		assertEquals(total.size(), lm.size());
		assertEquals(Double.parseDouble(entitled), (Double) f(lm.get(0), "avg"), 0.001);
		assertFalse(store.findByParentId(LparAdapterMetrics.class, "hostId", h.elementId).isEmpty());

		// A second run must reuse the single last-time record, must not move its time backwards,
		// and must not store any sample time twice.
		collect.collectPerformance(xid);
		last = store.findByParentId(VCollectLastTime.class, "providerId", xid);
		assertEquals(1, last.size());
		assertFalse(last.get(0).getLastTime().before(first));
		HashSet<Object> times = new HashSet<>();
		for (ManagedSystemMetrics m : store.findByParentId(ManagedSystemMetrics.class, "objectId", h.elementId, "tag", "totalProcUnits"))
			assertTrue("each sample once", times.add(f(m, "sampleTime")));
		store.delete(h);
	}

	@Test
	public void performanceWithTheRestLogonRefusedOrTheHmcDownRecordsNothing() throws Exception {
		for (Provider x : new Provider[] { provider("colbadpass", p.getHost(), "wrong"), provider("coldown", "127.0.6.1", Agents.conf("powervm_hmc_p")) }) {
			VHost h = store.findByProperty(VHost.class, "mgmtProviderId", x.getElementId());
			collect.collectPerformance(x.getElementId());
			// Neither a last-time record nor any metric may be stored, so a failed run does not
			// advance the window.
			assertTrue(x.getName(), store.findByParentId(VCollectLastTime.class, "providerId", x.getElementId()).isEmpty());
			assertTrue(x.getName(), store.findByParentId(ManagedSystemMetrics.class, "objectId", h.elementId).isEmpty());
			store.delete(h);
		}
	}

	@Test
	public void jobServiceAddsShowsStopsAndDeletesJobs() throws Exception {
		IRaysdataJobService jobs = Agents.remote("raysdataJobService", IRaysdataJobService.class);
		// The agent's local bean exposes its Quartz scheduler, so trigger states can be checked
		// directly.
		Scheduler s = ((RaysdataJobService) ContextFactory.getInstance().getBean("raysdataJobService")).getScheduler();
		// Quartz cron for 03:00 on 1 January; it also serves as the key for finding this test's
		// two job records.
		String cron = "0 0 3 1 1 ?";
		ProviderJob spec = new ProviderJob();
		spec.setCron(cron);
		Date t0 = new Date();
		jobs.addCfgJob(p, spec);
		jobs.addPrfJob(p, spec);
		List<ProviderJob> added = store.findByParentId(ProviderJob.class, "providerId", pid, "cron", cron);
		try {
			assertEquals(2, added.size());
			// One configuration job and one performance job, so their types differ.
			assertTrue(added.get(0).getJobtype() != added.get(1).getJobtype());
			// the configuration job has run at once: the NIM images (collected last) are fresh
			assertNotNull(Agents.waitFor(() -> {
				try {
					return !((Date) f(store.findByNameAndParentId(VImage.class, "aix71_mksysb", "providerId", pid), "updateDate")).before(t0);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}, 60));
			for (ProviderJob j : added) {
				// nextFireTime is polled for up to 30 seconds, since scheduling may lag behind the
				// add.
				Date next = Agents.waitFor(() -> {
					try {
						return (Date) f(jobs.detail(j), "nextFireTime");
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}, 30);
				assertNotNull(next);
				assertTrue(next.after(new Date()));
				// Stopping pauses the job's triggers and leaves the job in the scheduler.
				jobs.stopJob(j);
				// The job key is a configured prefix plus the job UUID, and the group is a prefix
				// plus the provider id.
				JobKey k = new JobKey(ConfigUtil.job_purfix + j.getJobUUID(), ConfigUtil.job_group_purfix + pid);
				for (Trigger t : s.getTriggersOfJob(k))
					assertEquals(Trigger.TriggerState.PAUSED, s.getTriggerState(t.getKey()));
				// Deleting removes the job from the scheduler, and detail then returns null.
				jobs.deleteJob(j);
				assertFalse(s.checkExists(k));
				assertNull(jobs.detail(j));
			}
			assertTrue(store.findByParentId(ProviderJob.class, "providerId", pid, "cron", cron).isEmpty());
		} finally {
			// Deletes any job still stored if an assertion stopped the loop midway.
			for (ProviderJob j : store.findByParentId(ProviderJob.class, "providerId", pid, "cron", cron))
				jobs.deleteJob(j);
		}
	}

	@Test
	public void collectHostRefreshesOneManagedSystem() throws Exception {
		IPowerService power = Agents.remote("powerService", IPowerService.class);
		// Checks that the default provider uses the default channel before the host refresh is
		// tested.
		assertEquals(PowerChannel.defaul, PowerChannel.valueOf(store.findById(Provider.class, pid).getChannel()));
		mkLpar("colhost");
		try {
			Date t0 = new Date();
			// Refreshes only this managed system; its updateTime must not be earlier than t0.
			power.collectHost(pid, host.elementId);
			assertFalse(store.findById(VHost.class, host.elementId).getUpdateTime().before(t0));
			assertEquals("Not Activated", vm("colhost").status);
		} finally {
			rmLpar("colhost");
		}
		// A refresh after the partition is removed drops its record.
		power.collectHost(pid, host.elementId);
		assertNull(vm("colhost"));
	}

	@Test
	public void collectHostOfAHostTheHmcNoLongerHasFails() throws Exception {
		// A host record under the provider, carrying a name that the HMC does not have.
		VHost gone = new VHost();
		gone.name = "col-gone-sys";
		gone.mgmtProviderId = pid;
		gone.vcElementId = host.vcElementId;
		gone = store.saveOrUpdate(gone);
		try {
			Agents.remote("powerService", IPowerService.class).collectHost(pid, gone.elementId);
			fail("a host the HMC does not have");
		} catch (Exception e) {
			// The exact message, double spaces included, must reach the caller through RMI.
			assertEquals("not  find  host", e.getMessage());
		} finally {
			store.delete(gone);
		}
	}

	@Test
	public void monitorServiceRecordsTheConfiguredHmcAndItsPerformance() throws Exception {
		// The monitor service takes no provider id and works from the configured HMC, found by a
		// serverUrl equal to powervm_host.
		IPowerMonitorService monitor = Agents.remote("vmMonitorService", IPowerMonitorService.class);
		Date t0 = new Date();
		monitor.collectConfiguration();
		VmCenter vc = store.findByProperty(VmCenter.class, "serverUrl", Agents.conf("powervm_host"));
		assertFalse(((Date) f(vc, "updateTime")).before(t0));
		VHost h = store.findByProperty(VHost.class, "vcElementId", vc.getElementId(), "name", sys);
		assertFalse(h.getUpdateTime().before(t0));
		// The same switch check as in the configuration test, here run through the monitor
		// service.
		VHostSwitch other = otherHostsSwitch(h.elementId);
		try {
			monitor.collectConfiguration();
			assertOwnSwitches(other, h.elementId);
		} finally {
			store.delete(other);
		}
		h = store.findById(VHost.class, h.elementId);
		PowerData units = PowerData.fromString(hmc("lshwres -r proc -m " + sys + " --level sys").get(0));
		// cpuUsed is the configurable minus the currently available units; for example, 16.0
		// configurable and 12.5 available give 3.5.
		assertEquals(units.getFloat("configurable_sys_proc_units") - units.getFloat("curr_avail_sys_proc_units"), h.cpuUsed, 0.001);
		assertEquals(hmc("lshwres -r virtualio --rsubtype fc --level lpar -m " + sys).size(), count(VHostVirtualHBA.class, "hostElementId", h.elementId));
		List<String> lpars = hmc("lssyscfg -r lpar -m " + sys + " -F name,state");
		for (String l : lpars) {
			VMachine m = store.findByNameAndParentId(VMachine.class, l.split(",")[0], "hostElementId", h.elementId);
			assertFalse(l, m.updateTime.before(t0));
			// Running maps to poweredOn, and any other state maps to poweredOff.
			assertEquals(l, l.endsWith(",Running") ? "poweredOn" : "poweredOff", m.powerStatus);
		}
		assertEquals(lpars.size(), count(VMachine.class, "hostElementId", h.elementId));
		assertEquals("the vFC pass keeps the vSCSI records", hmc("lshwres -r virtualio --rsubtype scsi --level lpar -m " + sys + " | grep adapter_type=server,").size(),
			store.findByParentId(VHostVirtualScsi.class, "hostElementId", h.elementId, "type", "scsi").size());

		// Counts taken before one performance run, which must add exactly one host sample and one
		// sample for lpar01.
		int hostPerf = count(VHostPerf.class, "hostElementId", h.elementId);
		VMachine lpar01 = store.findByNameAndParentId(VMachine.class, "lpar01", "hostElementId", h.elementId);
		int vmPerf = count(VMachinePerf.class, "vmElementId", lpar01.getElementId());
		monitor.collectPerformance();
		assertEquals(hostPerf + 1, count(VHostPerf.class, "hostElementId", h.elementId));
		assertEquals(vmPerf + 1, count(VMachinePerf.class, "vmElementId", lpar01.getElementId()));
		// The run must also fill the host's top-ten CPU summary.
		assertNotNull(store.findById(VHost.class, h.elementId).getRecentTopTenCpuUsed());
	}
}
