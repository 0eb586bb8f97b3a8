/*
 * Holds the string keys used to look up fields in parsed remote responses and in
 * performance-sample data. The keys are grouped by area: feed and entry structure, job and
 * partition attributes, sample timing, and processor, network, memory, storage and
 * client-partition utilisation. Nothing here parses anything. Callers pass these values as element
 * or property names.
 */
package com.talravo.manager.powervm.service.remote;

public class HMCKey {
	
	public static final String content = "content";
	public static final String ID = "id";
	public static final String uuid = "uuid";
	public static final String feed = "feed";
	public static final String entry = "entry";
	public static final String SystemName = "SystemName";
	public static final String link = "link";
	public static final String href = "href";
	public static final String updated = "updated";
	public static final String state = "state";
	public static final String type = "type";
	public static final String wwpn = "wwpn";
	public static final String bridgedAdapters = "bridgedAdapters";
	
	/**
	 * The value keeps a prefix before the colon, so it matches only an element name written with
	 * that same prefix. The unprefixed keys match bare names.
	 */
	public static final String JobResponse = "JobResponse:JobResponse";	
	public static final String JobID = "JobID";
	
	/**
	 * Prefixed the same way as JobResponse, while the partition field keys below it are bare
	 * names.
	 */
	public static final String LogicalPartition = "LogicalPartition:LogicalPartition";
	public static final String PartitionName = "PartitionName";
	public static final String PartitionType = "PartitionType";
	public static final String RemoteRestartState = "RemoteRestartState";
	public static final String PartitionState = "PartitionState";
	public static final String ProgressState = "ProgressState";
	
	public static final String sampleInfo = "sampleInfo";
	public static final String timeStamp = "timeStamp";
	
	/**
	 * From here on the fields are public static but not final, so an assignment anywhere in the
	 * program changes the key seen by every reader.
	 */
	public static String pcmSysUtilizationAgr = "pcmSysUtilizationAgr";
	public static String pcmLparsUtilizationAgr = "pcmLparsUtilizationAgr";
	
	public static String systemUtil = "systemUtil";
	public static String utilSamples = "utilSamples";
	public static String viosUtil = "viosUtil";
	
	public static String serverUtil = "serverUtil";
	public static String lparsUtil = "lparsUtil";
	public static String processor = "processor";
	
	public static String maxProcUnits = "maxProcUnits";
	public static String totalProcUnits = "totalProcUnits";
	public static String utilizedProcUnits = "utilizedProcUnits";
	public static String availableProcUnits = "availableProcUnits";
	public static String configurableProcUnits = "configurableProcUnits";
	public static String utilizedUncappedProcUnits = "utilizedUncappedProcUnits";
	public static String utilizedCappedProcUnits = "utilizedCappedProcUnits";
	
	public static String network = "network";
	public static String genericAdapters = "genericAdapters";
	public static String headapters = "headapters";
	public static String physicalPorts = "physicalPorts";
	public static String receivedBytes = "receivedBytes";
	public static String sentBytes = "sentBytes";
	public static String sentPackets = "sentPackets";
	/**
	 * Lookups match the value droppedPackets; only the field name carries the shorter spelling.
	 */
	public static String dropedPackets = "droppedPackets";
	public static String physicalLocation = "physicalLocation";

	public static String memory = "memory";
	public static String assignedMem = "assignedMem";
	public static String utilizedMem = "utilizedMem";
	public static String assignedMemToLpars = "assignedMemToLpars";
	public static String configurableMem = "configurableMem";
	public static String availableMem = "availableMem";
	public static String totalMem = "totalMem";
	
	public static String storage = "storage";
	
	public static String clientLpars = "clientLpars";
}
