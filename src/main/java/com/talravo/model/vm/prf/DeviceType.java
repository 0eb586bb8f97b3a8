/*
 * Device categories that LparMetrics and ManagedSystemMetrics record in deviceType.
 */
package com.talravo.model.vm.prf;

public enum DeviceType {
	processor, memory, network, storage
}
