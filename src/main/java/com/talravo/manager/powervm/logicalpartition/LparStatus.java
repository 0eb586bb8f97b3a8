/*
 * Names status values for a partition, from installing and cloning to failures.
 */
package com.talravo.manager.powervm.logicalpartition;

public enum LparStatus {
	other, Installing, Cloning, Deleting, FailedToInstall, FailedToIp, Creating, FailedToCreated;
}
