/*
 * Checks what a single agent start leaves behind: the default provider with two jobs of different
 * types, one of them collectCfgTrigger, the VmCenter and VHost written by the first configuration
 * run, one Agent record whose heartbeat time keeps advancing, and a powerService that answers
 * remotely. Agents.start() runs once in the class setup, and the test reads everything back
 * through Agents.store() and Agents.remote().
 */
package com.talravo.manager.powervm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talravo.manager.powervm.service.remote.IPowerService;
import com.talravo.model.config.Agent;
import com.talravo.model.config.Provider;
import com.talravo.model.config.ProviderJob;
import com.talravo.model.type.Jobtype;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VmCenter;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, against both stand-ins. */
public class LauncherTest {

	@BeforeClass
	public static void start() throws Exception {
		Agents.start();
	}

	@Test
	public void startAddsTheDefaultProviderWithItsJobsHeartbeatsAndAnswers() throws Exception {
		Provider p = Agents.provider();
		assertNotNull("default provider", p);
		List<ProviderJob> jobs = Agents.store().findByParentId(ProviderJob.class, "providerId", p.getElementId());
		assertEquals(2, jobs.size());
		// The order in which the store returns the two jobs is not relied on, only that their
		// types differ and one is collectCfgTrigger.
		assertTrue(jobs.get(0).getJobtype() != jobs.get(1).getJobtype());
		assertTrue(jobs.get(0).getJobtype() == Jobtype.collectCfgTrigger || jobs.get(1).getJobtype() == Jobtype.collectCfgTrigger);
		// the configuration job has run once: the HMC and its managed system are recorded
		assertNotNull(Agents.waitFor(() -> Agents.store().findByProperty(VmCenter.class, "providerId", p.getElementId()), 60));
		assertNotNull(Agents.waitFor(() -> Agents.store().findByProperty(VHost.class, "mgmtProviderId", p.getElementId()), 60));

		String uuid = Agents.conf("agent.uuid");
		// The first heartbeat is read, then the record is polled until its time is later, so the
		// heartbeat must be written again and not only once.
		Date first = heartbeat(Agents.waitFor(() -> Agents.store().findByProperty(Agent.class, "agentId", uuid), 30));
		assertNotNull(first);
		assertNotNull("heartbeat time moves on", Agents.waitFor(() -> heartbeat(Agents.store().findByProperty(Agent.class, "agentId", uuid)).after(first), 30));
		// Those repeated heartbeats must update the one Agent record for the uuid rather than add
		// new ones.
		assertEquals(1, Agents.store().findByParentId(Agent.class, "agentId", uuid).size());
		assertEquals("one provider for the agent", 1, Agents.store().findByParentId(Provider.class, "agentId", uuid).size());

		assertEquals(" it  is  running", Agents.remote("powerService", IPowerService.class).test());
	}

	/**
	 * Reads the declared field heartbeatTime by reflection; reflective failures are rethrown
	 * unchecked, so the method can be called inside the waitFor lambdas.
	 */
	private static Date heartbeat(Agent a) {
		try {
			Field f = Agent.class.getDeclaredField("heartbeatTime");
			f.setAccessible(true);
			return (Date) f.get(a);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
