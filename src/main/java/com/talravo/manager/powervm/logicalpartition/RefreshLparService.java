/*
 * Starts at most one background poll per host and partition, watching the partition's reference
 * code until it equals a target code and sending each new code to the configuration collector.
 * Running polls are tracked as keys in a set guarded by the private lock object. refresh adds the
 * key before submitting the task, and the task removes it in its finally block.
 */
package com.talravo.manager.powervm.logicalpartition;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.job.CollectConfigurationSSHService;
import com.talravo.manager.powervm.session.SSHSessionFactory;
import com.talravo.manager.powervm.util.ServiceUtil;
import com.talravo.model.config.Provider;
import com.talravo.model.vm.VHost;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefreshLparService {

	/**
	 * A new String rather than the literal, so no other code synchronizing on an interned "lock"
	 * string shares this monitor.
	 */
	private String lock = new String("lock");

	private RefreshLparService() {
	}

	private static RefreshLparService service = new RefreshLparService();

	public static RefreshLparService getService() {
		if (service == null)
			service = new RefreshLparService();
		return service;
	}

	private Set<String> lpars = new HashSet<String>();

	private void add(String lpar) {
		synchronized (lock) {
			lpars.add(lpar);
		}
	}

	private synchronized void remove(String lpar) {
		synchronized (lock) {
			lpars.remove(lpar);
		}
	}

	/**
	 * Element id 12 and partition 3 give the key 12_3.
	 */
	private String buildkey(Long hostElementId, Integer lparId) {
		return new StringBuilder(hostElementId.toString()).append("_")
				.append(lparId.toString()).toString();

	}

	/**
	 * Because i is checked before each poll and each poll is followed by a 5-second sleep, up to
	 * 241 polls run, about 20 minutes.
	 */
	private final int max = 240;

	public void refresh(Provider p, VHost h, Integer lparId, String refcode) {
		Long hostid = h.elementId;
		String hostname = h.name;
		String key = buildkey(hostid, lparId);
		// Check and add happen under one lock, so two concurrent calls for the same key cannot
		// both start a poll; the second returns at once.
		synchronized (lock) {
			if (lpars.contains(key))
				return;
			add(key);
		}
		ContextFactory.getInstance().getPool().getPool()
				.submit(new Runnable() {
					@Override
					public void run() {
						try {
							Log log = LogFactory.getLog(RefreshLparService.class);
							int i = 0;
							// The placeholders differ from each other, so the loop starts unless
							// refcode is "code", and a first reading other than "last" counts as a
							// change.
							String curcode = "code", lastcode = "last";
							SSHSession session = SSHSessionFactory.getSession(p);
							LogicalPartitionService lparService = LogicalPartitionService
									.getLogicalPartitionProfileService(session);
							CollectConfigurationSSHService service = (CollectConfigurationSSHService) ContextFactory
									.getInstance()
									.getBean(ServiceUtil.getCollectConfigurationService(p.getChannel()));
							service.setProvider(p);
							while (!refcode.equals(curcode)) {
								try {
									if (i > max)
										break;
									curcode = lparService.getRefCode(hostname, lparId.toString());
									log.info(String.format("lparid:{%s};refcode{%s}", lparId, curcode));
									// The collector is called only when the code changes, not on
									// every poll.
									if (!curcode.equals(lastcode)) {
										lastcode = curcode;
										service.collectPowerLpar(hostid, lparId.toString(), curcode);
									}
									Thread.sleep(5 * 1000);
									i++;
								} catch (InterruptedException e) {
									e.printStackTrace();
									// Restores the interrupt flag cleared by the caught exception
									// before leaving the loop.
									Thread.currentThread().interrupt();
									break;
								} catch (Exception e) {
									e.printStackTrace();
									// Other failures end polling, and the final collect below
									// receives null as the code.
									curcode = null;
									break;
								}
							}
							// Runs after every exit from the loop, so a code already sent can be
							// sent again.
							service.collectPowerLpar(hostid, lparId.toString(),
									curcode);
						} finally {
							remove(key);
						}
					}
				});

	}
}
