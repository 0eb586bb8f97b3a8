// Stand-in for the central management server (RMI registry + remoteGeneralService): not the real server.
package server;

import com.talravo.server.service.remote.IGeneralService;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.Arrays;
import java.util.Properties;
import org.springframework.remoting.rmi.RmiServiceExporter;

/**
 * Run from the project root. No arguments: opens an RMI registry on 127.0.0.1 at system.vm.manager.port of
 * conf/config.properties and exports remoteGeneralService there. "call SERVICE METHOD ARG...": see {@link Call}.
 */
public class CentralServer {

	public static void main(String[] args) throws Exception {
		Properties conf = new Properties();
		try (Reader r = new FileReader("conf/config.properties")) {
			conf.load(r);
		}
		if (args.length > 0 && args[0].equals("call"))
			System.exit(Call.run(conf, Arrays.copyOfRange(args, 1, args.length)));
		String host = conf.getProperty("system.vm.manager.host").trim();
		int port = Integer.parseInt(conf.getProperty("system.vm.manager.port").trim());
		start(host, port);
		System.out.println("central server stand-in: rmi://" + host + ":" + port + "/remoteGeneralService");
		Thread.currentThread().join();
	}

	/** Exports a new in-memory store as remoteGeneralService in a new registry on the loopback port. */
	public static RmiServiceExporter start(String host, int port) throws Exception {
		System.setProperty("java.rmi.server.hostname", host);
		if (RMISocketFactory.getSocketFactory() == null)
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				public ServerSocket createServerSocket(int p) throws IOException {
					return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
				}

				public Socket createSocket(String h, int p) throws IOException {
					return new Socket(h, p);
				}
			});
		RmiServiceExporter e = new RmiServiceExporter();
		e.setServiceName("remoteGeneralService");
		e.setServiceInterface(IGeneralService.class);
		e.setService(new MemoryGeneralService());
		e.setRegistryPort(port);
		e.setAlwaysCreateRegistry(true);
		e.afterPropertiesSet();
		return e;
	}
}
