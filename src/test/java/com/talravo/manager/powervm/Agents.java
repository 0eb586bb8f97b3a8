package com.talravo.manager.powervm;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.FactoryBuilder;
import com.talravo.commons.utils.ConfigUtil;
import com.talravo.model.config.Provider;
import com.talravo.server.service.remote.IGeneralService;

import java.nio.file.Paths;
import java.util.function.Supplier;

import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/** Starts, once per test JVM, both stand-ins and then the agent the way Launcher does. */
public class Agents {
	private static boolean started;

	/**
	 * synchronized together with started means repeated or concurrent calls from several test
	 * classes start everything once. started is set only after all three are up, so a failed start
	 * is retried by the next call.
	 */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		server.CentralServer.start(conf(Launcher.Host_Param), Integer.parseInt(conf(Launcher.Port_Param)));
		hmc.HmcStub.start(Paths.get("stubs/hmc/seed.txt"));
		Launcher.main(new String[0]);
		started = true;
	}

	public static String conf(String key) {
		return FactoryBuilder.getParam(ConfigUtil.config_name, key);
	}

	/** The central server's store, as the agent reaches it. */
	public static IGeneralService store() {
		return (IGeneralService) ContextFactory.getInstance().getBean("generalService");
	}

	/** One of the agent's remote services, looked up over RMI the way the central server calls it. */
	@SuppressWarnings("unchecked")
	public static <T> T remote(String name, Class<T> type) {
		RmiProxyFactoryBean f = new RmiProxyFactoryBean();
		f.setServiceInterface(type);
		f.setServiceUrl("rmi://" + conf("agent.host") + ":" + conf("agent.port") + "/" + name);
		// afterPropertiesSet creates the proxy; before it runs, getObject has nothing to return.
		f.afterPropertiesSet();
		return (T) f.getObject();
	}

	/** The default provider that the start adds. */
	public static Provider provider() {
		// Polls for up to 60 s and gives null if the provider never appears.
		return waitFor(() -> store().findByProperty(Provider.class, "name", "defaul", "schedulerName", ConfigUtil.getSchedulerName()), 60);
	}

	/** Polls until the supplier gives a non-null, non-false value. */
	public static <T> T waitFor(Supplier<T> s, int seconds) {
		// The 1000L makes the multiplication happen in long.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			T v = s.get();
			// On timeout the last value is returned, even if it is null or false, and nothing is
			// thrown; callers assert on it.
			if ((v != null && !Boolean.FALSE.equals(v)) || System.currentTimeMillis() > end) {
				return v;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early with the last value. The interrupt flag stays
				// cleared.
				return v;
			}
		}
	}
}
