/*
 * Returns the same SSH configuration-collection service name for any channel.
 */
package com.talravo.manager.powervm.util;

public class ServiceUtil {
	public static String getCollectConfigurationService(String channel) {
		return "collectConfigurationSSHService";
	}
}
