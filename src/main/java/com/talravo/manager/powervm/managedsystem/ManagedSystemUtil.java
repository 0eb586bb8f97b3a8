/*
 * Static helpers that copy HMC values into models: "Operating" in any case becomes the green host
 * status, other statuses pass through unchanged, and three map keys fill a VNetwork.
 */
package com.talravo.manager.powervm.managedsystem;

import com.talravo.model.power.VNetwork;
import com.talravo.model.vm.VHost;

import java.util.Map;

public class ManagedSystemUtil {

    public static String getStatus(String status) {
        if (status.equalsIgnoreCase("Operating")) {
            return VHost.hostStatus.green.toString();
        }
        return status;
    }

    public static void tranVNetwork(VNetwork network, Map<String, String> values) {
        // A missing or non-integer is_tagged throws NumberFormatException.
        network.setIsTagged(Integer.parseInt(values.get("is_tagged")));
        network.setName(values.get("vnetwork"));
        network.setVswitch(values.get("vswitch"));
    }

}
