/*
 * Writes a DNS daemon configuration file, pdnsd.conf, from a fixed template into a private
 * directory. preparePdnsdConf fills the template's three %s slots in order: cache directory,
 * listen address and pid-file prefix.
 */
package com.calletro.ocvpnaio;

import android.app.Service;

import java.io.File;
import java.io.IOException;

public class AioConfig {
	public static final String PDNSD_CFG = "global {\r\n" + "\tperm_cache = 2048;\r\n" + "\tcache_dir = \"%s\";\r\n"
			+ "        server_ip = %s;\r\n" + "        server_port = 8153;\r\n"
			+ "        query_method = tcp_only;\r\n" + "        run_ipv4 = on;\r\n"
			+ "        min_ttl = 15m;\r\n" + "         max_ttl = 1w;\r\n" + "        timeout = 10;\r\n"
			+ "        daemon = on;\r\n" + "        pid_file = \"%spdnsd.pid\";\r\n" + "       }\r\n" + "      \r\n"
			+ "      server {\r\n" + "      label = \"root-servers\";\r\n"
			+ "      ip = 8.8.8.8, 8.8.4.4, 208.67.222.222, 208.67.220.220;\r\n"
			+ "      timeout = 5;\r\n" + "      }\r\n" + "      \r\n" + "      rr {\r\n" + "       name=localhost;\r\n"
			+ "      reverse=on;\r\n" + "       a=127.0.0.1;\r\n" + "       owner=localhost;\r\n"
			+ "       soa=localhost,root.localhost,42,86400,900,86400,86400;\r\n" + "      }";

	/**
	 * privateDir must be non-empty and end with a separator. For "/a/b/", cache_dir becomes
	 * "/a/b", the pid file "/a/b/pdnsd.pid" and the output "/a/b/pdnsd.conf". An empty privateDir
	 * makes substring throw.
	 */
	public static void preparePdnsdConf(String privateDir, Service service) {
		String server_ip = "0.0.0.0";
		// Only an AioService gets the loopback listen address. Any other Service listens on all
		// interfaces.
		if (service instanceof AioService)
			server_ip = "127.0.0.1";
		String cfg = String.format(PDNSD_CFG, privateDir.substring(0, privateDir.length() - 1),server_ip, privateDir);
		try {
			org.apache.commons.io.FileUtils.writeStringToFile(new File(privateDir + "pdnsd.conf"), cfg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
