package com.talravo.manager.powervm.model;

import com.talravo.commons.FactoryBuilder;
import com.talravo.commons.utils.TimeTools;
import com.talravo.manager.powervm.service.remote.HMCKey;
import com.talravo.model.vm.prf.DeviceType;
import com.talravo.model.vm.prf.LparAdapterMetrics;
import com.talravo.model.vm.prf.LparMetrics;
import com.talravo.model.vm.prf.ManagedSystemAdapterMetrics;
import com.talravo.model.vm.prf.ManagedSystemMetrics;
import com.talravo.model.vm.prf.VHostPerf;
import com.talravo.model.vm.prf.VMachinePerf;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于将PowerVM JSON格式的Data数据转换为Model对象VMachinePerf等。
 * @see com.talravo.model.vm.prf.VMachinePerf
 * @see com.talravo.model.vm.prf.VHostPerf
 */
public class AP {
	private Log log = LogFactory.getLog(AP.class);
	static final String property = "config.properties";
	AP() {}
	/**
	 * The delay and interval defaults are negative minute offsets. The getters overwrite these
	 * static fields whenever config.properties holds a value.
	 */
	public static Integer collectDelay = -60;
	public static String zone = "Z";
	public static Integer interval = -5;

	/**
	 * 获取收集延迟，即HMC获取性能数据时，当前时间距性能数据采集时间的间隔，负数。
	 * @return 将返回配置参数collectDelay的相反数，若查找不到此值，则返回当前值（默认-60）。
	 */
	public static Integer getCollectDelay() {
		// A configured collectDelay of 60 becomes -60 and is kept. Later calls without the
		// parameter return the last stored value.
		if(FactoryBuilder.getParam(property, "collectDelay") != null)
			collectDelay = -Integer.parseInt(FactoryBuilder.getParam(property, "collectDelay"));
			return collectDelay;
	}
	/**
	 * 获取当前PowerVM代理运行机器的时区偏移。
	 * 
	 * @return 当前PowerVM代理运行机器的时区偏移，未配置时返回null。
	 */
	public static Integer getTimeZoneOffset() {
		// Returns null when timezoneOffset is absent. A non-numeric value throws
		// NumberFormatException.
		String off = FactoryBuilder.getParam(property, "timezoneOffset");
		return off != null ? Integer.parseInt(off) : null;
	}
	/**
	 * 设置收集延迟。
	 */
	public static void setCollectDelay(Integer collectDelay) {
		AP.collectDelay = collectDelay;
	}
	/**
	 * 当前运行PowerVM代理的主机时区
	 * 
	 * @return 当前运行PowerVM代理的主机时区
	 */
	public static String getZone() {
		if(FactoryBuilder.getParam(property, "zone") != null)
			zone = FactoryBuilder.getParam(property, "zone");
		return zone;
	}
	/**
	 * 设置时区
	 * @param zone  PowerVM代理运行主机的时区
	 */
	public static void setZone(String zone) {
		AP.zone = zone;
	}
	/**
	 * 获取取性能数据的时间间隔，此处为负数。
	 * @return 取性能数据的时间间隔。
	 */
	public static Integer getInterval() {
		// A configured interval of 5 becomes -5.
		if(FactoryBuilder.getParam(property, "interval") != null)
			interval = -Integer.parseInt(FactoryBuilder.getParam(property, "interval"));
		return interval;
	}
	/**
	 * 取性能数据的时间间隔。
	 */
	public static void setInterval(Integer interval) {
		AP.interval = interval;
	}
	/** 
	 * 将LPAR的JSON格式的性能数据转换为VMachinePerf对象
	 * @param lparData LPAR的原始性能数据
	 * @return VMachinePerf对象
	 */
	public static VMachinePerf tran(JSONObject lparData) {
		// Processor units are scaled by 100 and truncated, so 0.75 units gives 75, and with 2.0
		// max units the usage is 37. Network bytes are summed over all generic adapters and then
		// divided by 1024 with integer division, so 3072 + 1024 bytes gives 4 KB. Memory usage is
		// integer percent, so 2048 of 4096 gives 50. An assignedMem of 0 throws
		// ArithmeticException.
		JSONObject adapter = null, section = null;
		JSONArray adapters = null;
		Double cpuUsed = null;
		int i = 0, totalCount = 0;
		VMachinePerf perf = new VMachinePerf();
		perf.setNetReceiveKB(0L);
		perf.setNetTransferKB(0L);
		// CPU Used
		section = lparData.getJSONObject(HMCKey.processor);
		cpuUsed = section.getJSONArray(HMCKey.utilizedProcUnits).getDouble(0);
		perf.setCpuUsed((int) (cpuUsed * 100));
		perf.setCpuUseage((int) ((cpuUsed * 100)
				/ section.getJSONArray(HMCKey.maxProcUnits).getDouble(0)));
		// Network, received KB and transferred KB
		adapters = lparData.getJSONObject(HMCKey.network).getJSONArray(
				HMCKey.genericAdapters);
		totalCount = adapters.length();
		for (i = 0; i < totalCount; i++) {
			adapter = adapters.getJSONObject(i);
			perf.setNetReceiveKB(perf.getNetReceiveKB()
					+ adapter.getJSONArray(HMCKey.receivedBytes).getLong(0));
			perf.setNetTransferKB(perf.getNetTransferKB()
					+ adapter.getJSONArray(HMCKey.sentBytes).getLong(0));
		}
		perf.setNetReceiveKB(perf.getNetReceiveKB() / 1024);
		perf.setNetTransferKB(perf.getNetTransferKB() / 1024);
		//Memory
		section = lparData.getJSONObject(HMCKey.memory);
		totalCount = section.getJSONArray(HMCKey.utilizedMem).getInt(0);
		perf.setMemoryUsed(totalCount);
		perf.setMemoryUseage(totalCount * 100
				/ section.getJSONArray(HMCKey.assignedMem).getInt(0));
		return perf;
	}
	/** 
	 * 将LPAR的JSON格式的性能数据转换为VMachinePerf对象
	 * @param lparData LPAR的原始性能数据
	 * @return VMachinePerf对象
	 */
	public static VMachinePerf tranL(JSONObject lparData) {
		// Fills only the processor fields, using the same arithmetic as tran.
		Double cpuUsed = null;
		JSONObject section = null;
		VMachinePerf perf = new VMachinePerf();
		// CPU Used
		section = lparData.getJSONObject(HMCKey.processor);
		cpuUsed = section.getJSONArray(HMCKey.utilizedProcUnits).getDouble(0);
		perf.setCpuUsed((int) (cpuUsed * 100));
		perf.setCpuUseage((int) ((cpuUsed * 100)
				/ section.getJSONArray(HMCKey.maxProcUnits).getDouble(0)));
		return perf;
	}
	/** 
	 * 将Host的JSON格式的性能数据转换为VHostPerf对象
	 * @param serverData Host的原始性能数据
	 * @return VHostPerf对象
	 */
	public static VHostPerf tranH(JSONObject serverData) {
		// Processor parsing errors are swallowed and leave the CPU fields unset. Network and
		// memory errors propagate. Only the physical ports of the first HEA adapter are counted.
		// Memory assigned to LPARs is reported as used, as a percent of total memory.
		JSONObject adapter = null, section = null;
		JSONArray adapters = null;
		Double cpuUsed = null;
		int i = 0, totalCount = 0;
		VHostPerf perf = new VHostPerf();
		perf.setDiskReadKB(0L);
		perf.setNetReceiveKB(0L);
		perf.setNetTransferKB(0L);
		
		try {
		section = serverData.getJSONObject(HMCKey.processor);
		cpuUsed = section.getJSONArray(HMCKey.utilizedProcUnits).getDouble(0);
		perf.setCpuUsed((int) (cpuUsed * 100));
		perf.setCpuUseage((int) ((cpuUsed * 100)
				/ section.getJSONArray(HMCKey.totalProcUnits).getDouble(0)));
		} catch(Exception e) {}
		// Network, received KB and transferred KB
		adapters = serverData.getJSONObject(HMCKey.network).getJSONArray(HMCKey.headapters)
				.getJSONObject(0).getJSONArray(HMCKey.physicalPorts);
		totalCount = adapters.length();
		for (i = 0; i < totalCount; i++) {
			adapter = adapters.getJSONObject(i);
			perf.setNetReceiveKB(perf.getNetReceiveKB()
					+ adapter.getJSONArray(HMCKey.receivedBytes).getLong(0));
			perf.setNetTransferKB(perf.getNetTransferKB()
					+ adapter.getJSONArray(HMCKey.sentBytes).getLong(0));
		}
		perf.setNetReceiveKB(perf.getNetReceiveKB() / 1024);
		perf.setNetTransferKB(perf.getNetTransferKB() / 1024);
		//Memory
		section = serverData.getJSONObject(HMCKey.memory);
		totalCount = section.getJSONArray(HMCKey.assignedMemToLpars).getInt(0);
		perf.setMemoryUsed(totalCount);
		perf.setMemoryUseage(totalCount * 100
				/ section.getJSONArray(HMCKey.totalMem).getInt(0));
		return perf;
	}
	/**
	 * 查看Management Console的时间
	 * @param managementconsole   PowerVM的会话连接后，返回的JSON格式的数据
	 * @return PowerVM返回的时间
	 */
	public static Date getSystemTime(JSONObject managementconsole) {
		// Parses the feed's "updated" text with format3.
		String text = managementconsole.getJSONObject("feed")
				.getString("updated");
		return TimeTools.getCalendar(TimeTools.format3, text).getTime();
	}
	/**
	 * Tag suffix for the derived percentage metrics, for example utilizedMem + "_used".
	 */
	private static String suffix_ = "_used";
	/**
	 * 处理ManagedSystem性能数据。
	 * @param sysData 系统数据（processor，memory）。
	 * @param mms 处理后的存储性能数据的容器（与系统资源的性能数据）。
	 * @param mmas 处理后的存储适配器的性能数据的容器。
	 * @param hostid 宿主机主机的ID。
	 * @param providerId 提供者的ID。
	 * @param date 性能数据的采集时间。
	 */
	public static void AnalysisManagedSystemMetric(JSONObject sysData,
			List<ManagedSystemMetrics> mms, List<ManagedSystemAdapterMetrics> mmas,
			Long hostid, Long providerId, Calendar date) {
		// Every processor and memory key becomes a metric from an [avg, min, max] array. A key
		// whose value is not an array of at least three numbers throws and aborts the whole call.
		// The derived percentages divide all three values by index 0 of the configurable amount,
		// so available [4,2,6] over configurable [8] gives 50, 25 and 75.
		JSONObject node = null;
		JSONArray values1 = null, values2 = null;
		String key = null;
		ManagedSystemMetrics metric = null;
		// processor
		node = sysData.getJSONObject(HMCKey.processor);
		Iterator<String> it = node.keys();
		Date sampleTime = date.getTime();
		while (it.hasNext()) {
			key = it.next();
			values1 = node.getJSONArray(key);
			mms.add(createManagedSystemMetrics(
					values1, DeviceType.processor, sampleTime,
					hostid, providerId, key));
		}
		if (node.has(HMCKey.configurableProcUnits) && node.has(HMCKey.availableProcUnits)) {
			metric = new ManagedSystemMetrics();
			values1 = node.getJSONArray(HMCKey.availableProcUnits);
			values2 = node.getJSONArray(HMCKey.configurableProcUnits);
			metric.setAvg(dvide(values1.getDouble(0), values2.getDouble(0)));
			metric.setMin(dvide(values1.getDouble(1), values2.getDouble(0)));
			metric.setMax(dvide(values1.getDouble(2), values2.getDouble(0)));
			metric.setDeviceType(DeviceType.processor);
			metric.setObjectId(hostid);
			metric.setProviderId(providerId);
			metric.setSampleTime(sampleTime);
			metric.setTag(HMCKey.availableProcUnits + suffix_);
			metric.setCreateTime(new Date());
			mms.add(metric);
		}
		if (node.has(HMCKey.configurableProcUnits) && node.has(HMCKey.utilizedProcUnits)) {
			metric = new ManagedSystemMetrics();
			values1 = node.getJSONArray(HMCKey.utilizedProcUnits);
			values2 = node.getJSONArray(HMCKey.configurableProcUnits);
			metric.setAvg(dvide(values1.getDouble(0), values2.getDouble(0)));
			metric.setMin(dvide(values1.getDouble(1), values2.getDouble(0)));
			metric.setMax(dvide(values1.getDouble(2), values2.getDouble(0)));
			metric.setDeviceType(DeviceType.processor);
			metric.setObjectId(hostid);
			metric.setProviderId(providerId);
			metric.setSampleTime(sampleTime);
			metric.setTag(HMCKey.utilizedProcUnits + suffix_);
			metric.setCreateTime(new Date());
			mms.add(metric);
		}
		// memory
		node = sysData.getJSONObject(HMCKey.memory);
		it = node.keys();
		while (it.hasNext()) {
			key = it.next();
			values1 = node.getJSONArray(key);
			mms.add(createManagedSystemMetrics(
					values1, DeviceType.memory, sampleTime,
					hostid, providerId, key));
		}
		if (node.has(HMCKey.configurableMem) && node.has(HMCKey.assignedMemToLpars)) {
			metric = new ManagedSystemMetrics();
			values1 = node.getJSONArray(HMCKey.assignedMemToLpars);
			values2 = node.getJSONArray(HMCKey.configurableMem);
			metric.setAvg(dvide(values1.getDouble(0), values2.getDouble(0)));
			metric.setMin(dvide(values1.getDouble(1), values2.getDouble(0)));
			metric.setMax(dvide(values1.getDouble(2), values2.getDouble(0)));
			metric.setDeviceType(DeviceType.memory);
			metric.setObjectId(hostid);
			metric.setProviderId(providerId);
			metric.setSampleTime(sampleTime);
			metric.setTag(HMCKey.assignedMemToLpars + suffix_);
			metric.setCreateTime(new Date());
			mms.add(metric);
		}
		if (node.has(HMCKey.configurableMem) && node.has(HMCKey.utilizedMem)) {
			metric = new ManagedSystemMetrics();
			values1 = node.getJSONArray(HMCKey.utilizedMem);
			values2 = node.getJSONArray(HMCKey.configurableMem);
			metric.setAvg(dvide(values1.getDouble(0), values2.getDouble(0)));
			metric.setMin(dvide(values1.getDouble(1), values2.getDouble(0)));
			metric.setMax(dvide(values1.getDouble(2), values2.getDouble(0)));
			metric.setDeviceType(DeviceType.memory);
			metric.setObjectId(hostid);
			metric.setProviderId(providerId);
			metric.setSampleTime(sampleTime);
			metric.setTag(HMCKey.utilizedMem + suffix_);
			metric.setCreateTime(new Date());
			mms.add(metric);
		}
	}
	/**
	 * Unlike the LPAR builders, this one also stamps a creation time.
	 */
	public static ManagedSystemMetrics createManagedSystemMetrics(JSONArray values, DeviceType type, Date sampleTime,
			Long hostid, Long providerId, String key) {
		ManagedSystemMetrics metric = new ManagedSystemMetrics();
		metric.setAvg(values.getDouble(0));
		metric.setMin(values.getDouble(1));
		metric.setMax(values.getDouble(2));
		metric.setDeviceType(type);
		metric.setObjectId(hostid);
		metric.setProviderId(providerId);
		metric.setSampleTime(sampleTime);
		metric.setTag(key);
		metric.setCreateTime(new Date());
		return metric;
	}
	/**
	 * 处理LPAR性能数据。
	 * @param lparDatas LPAR的原始性能数据。
	 * @param lms 处理后的存储LPAR的性能数据的容器。
	 * @param lmas 处理后的存储适配器LPAR的性能数据的容器。
	 * @param hostid 宿主机主机的ID。
	 * @param providerId 提供者的ID。
	 * @param date 性能数据的采集时间。
	 */
	public static void AnalysisLparMetric(JSONArray lparDatas,
			List<LparMetrics> lms, List<LparAdapterMetrics> lmas,
			Long hostid, Long providerId, Calendar date) {
		// LPAR data is parsed exactly like VIOS data.
		AnalysisViosMetric(lparDatas, lms, lmas,
			hostid, providerId, date);
	}
	/**
	 * 解析LPAR或VIOS的性能数据，返回LparMetrics对象。
	 * @param values LPAR的原始性能数据中的一个数据。
	 * @param type LPAR的性能数据的设备类型。
	 * @param sampleTime 性能数据采集时间。
	 * @param hostid 宿主机主机的ID。
	 * @param lparid LPAR的ID。
	 * @param providerId 提供者的ID。
	 * @param key LPAR, VIOS性能数据项的名称。
	 * @return 返回LparMetrics对象。
	 */
	private static LparMetrics createLparMetrics(JSONArray values, DeviceType type, Date sampleTime,
			Long hostid, Integer lparid, Long providerId, String key) {
		// Values come from indices 0, 1 and 2 as avg, min and max.
		LparMetrics metric = new LparMetrics();
		metric.setAvg(values.getDouble(0));
		metric.setMin(values.getDouble(1));
		metric.setMax(values.getDouble(2));
		metric.setDeviceType(type);
		metric.setHostId(hostid);
		metric.setObjectId(lparid);
		metric.setProviderId(providerId);
		metric.setSampleTime(sampleTime);
		metric.setTag(key);
		return metric;
	}
	/**
	 * 解析LPAR或VIOS适配器的性能数据，返回LparAdapterMetrics对象。
	 * @param values LPAR的原始性能数据中适配器的数据。
	 * @param type LPAR的性能数据的设备类型。
	 * @param sampleTime 性能数据采集时间。
	 * @param hostid 宿主机主机的ID。
	 * @param lparid LPAR的ID。
	 * @param providerId 提供者的ID。
	 * @param key 适配器性能数据项的名称。
	 * @param adapterid 适配器等设备ID。
	 * @param adapterType 适配器等设备类型。
	 * @return 返回LparAdapterMetrics对象。
	 */
	private static LparAdapterMetrics createAdapterMetric(JSONArray values, DeviceType type, Date sampleTime,
			Long hostid, Integer lparid, Long providerId, String key, String adapterid, String adapterType) {
		LparAdapterMetrics metric = new LparAdapterMetrics();
		metric.setAvg(values.getDouble(0));
		metric.setMin(values.getDouble(1));
		metric.setMax(values.getDouble(2));
		metric.setDeviceType(type);
		metric.setHostId(hostid);
		metric.setObjectId(lparid);
		metric.setProviderId(providerId);
		metric.setAdapterId(adapterid);
		metric.setAdapterType(adapterType);
		metric.setSampleTime(sampleTime);
		metric.setTag(key);
		return metric;
	}
	/**
	 * 处理LPAR或VIOS适配器的性能数据。
	 * @param values LPAR的原始性能数据中适配器的数据。
	 * @param type LPAR的性能数据的设备类型。
	 * @param sampleTime 性能数据采集时间。
	 * @param hostid 宿主机主机的ID。
	 * @param lparid LPAR的ID。
	 * @param providerId 提供者的ID。
	 * @param key 适配器分组的名称。
	 * @param lmas
	 * 		LparAdapterMetrics的对象容器，我们需要往里添加数据。
	 *      可理解为：解析LPAR适配器的性能数据，存储到LparAdapterMetrics对象后，
	 *      将其添加的List中。
	 * @see com.talravo.model.vm.prf.LparAdapterMetrics
	 */
	private static void AnalysisAdapterMetric(JSONArray values, DeviceType type, Date sampleTime,
			Long hostid, Integer lparid, Long providerId, String key,
			List<LparAdapterMetrics> lmas) {
		int i = 0, length = values.length();
		JSONObject node = null;
		// adapterid starts empty and carries across iterations, so an id-less first adapter gets
		// "".
		String adapterid = "", adapterType = null;
		Iterator<String> it = null;
		JSONArray values2 = null, values3 = null;
		LparAdapterMetrics metric;
		String tag = null;
		for (i = 0; i < length; i++) {
			node = values.getJSONObject(i);
			// an adapter without id keeps the previous adapter's id
			if (node.has("id")) {
				adapterid = node.getString("id");
				node.remove("id");
			}
			// Given a group key k, the adapter type is k-type, else k-wwpn, else just k.
			adapterType = node.has("type") ? key+"-"+node.getString("type") :
				node.has("wwpn") ? key+"-"+ node.getString("wwpn") : key;
			// Descriptive fields are removed so the loop below turns only metric arrays into
			// metrics. Other non-array values are skipped by the instanceof check.
			if (node.has("type"))
				node.remove("type");
			else
				node.remove("wwpn");
			node.remove(HMCKey.physicalLocation);
			node.remove("bridgedAdapters");

			it = node.keys();
			while (it.hasNext()) {
				tag = it.next();
				if (node.get(tag) instanceof JSONArray) {
					values2 = node.getJSONArray(tag);
					try {
						metric = createAdapterMetric(
							values2, type, sampleTime, hostid, lparid, providerId, tag,
							adapterid, adapterType);
						lmas.add(metric);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// The drop ratio divides index by index, avg by avg, min by min and max by max. A zero
			// sent count yields 0.
			if (node.has(HMCKey.sentPackets) && node.has(HMCKey.dropedPackets)) {
				values2 = node.getJSONArray(HMCKey.dropedPackets);
				values3 = node.getJSONArray(HMCKey.sentPackets);
				metric = new LparAdapterMetrics();
				metric.setAvg(dvide(values2.getDouble(0), values3.getDouble(0)));
				metric.setMin(dvide(values2.getDouble(1), values3.getDouble(1)));
				metric.setMax(dvide(values2.getDouble(2), values3.getDouble(2)));
				metric.setDeviceType(type);
				metric.setHostId(hostid);
				metric.setObjectId(lparid);
				metric.setProviderId(providerId);
				metric.setAdapterId(adapterid);
				metric.setAdapterType(adapterType);
				metric.setSampleTime(sampleTime);
				metric.setTag(HMCKey.dropedPackets+ suffix_);
				lmas.add(metric);
			}
		}
	}
	/**
	 * Drops the non-array processor fields before each key is read as an array.
	 */
	private static void removeStringProcessor(JSONObject node) {
		node.remove("weight");
		node.remove("mode");
		node.remove("poolId");
	}
	/**
	 * 处理VIOS性能数据。
	 * @param lparDatas LPAR的原始性能数据。
	 * @param lms 处理后的存储LPAR的性能数据的容器。
	 * @param lmas 处理后的存储适配器LPAR的性能数据的容器。
	 * @param hostid 宿主机主机的ID。
	 * @param providerId 提供者的ID。
	 * @param date 性能数据的采集时间。
	 */
	public static void AnalysisViosMetric(JSONArray lparDatas,
			List<LparMetrics> lms, List<LparAdapterMetrics> lmas,
			Long hostid, Long providerId, Calendar date) {
		// Each entry must carry an int "id" and string "state" and "uuid", or the whole batch
		// throws. Per-key failures in the processor and memory sections are only printed. Network
		// and storage sections are optional.
		int length = lparDatas.length();
		JSONObject node = null;
		Date sampleTime = date.getTime();
		String key = null;
		JSONArray values1 = null, values2 = null;
		for (int i = 0; i < length; i++) {
			JSONObject vios = lparDatas.getJSONObject(i);
			int id = vios.getInt("id");
			vios.getString("state");
			vios.getString("uuid");
			LparMetrics metric;
			// processor
			node = vios.getJSONObject(HMCKey.processor);
			removeStringProcessor(node);
			Iterator<String> it = node.keys();
			while (it.hasNext()) {
				key = it.next();
				try {
				values1 = node.getJSONArray(key);
				lms.add(createLparMetrics(values1,
						DeviceType.processor, sampleTime, hostid, id, providerId, key));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Unlike the managed-system ratios, each utilized value is divided by the max value at
			// the same index.
			if (node.has(HMCKey.maxProcUnits) && node.has(HMCKey.utilizedProcUnits)) {
				values1 = node.getJSONArray(HMCKey.utilizedProcUnits);
				values2 = node.getJSONArray(HMCKey.maxProcUnits);
				metric = new LparMetrics();
				metric.setAvg(dvide(values1.getDouble(0), values2.getDouble(0)));
				metric.setMin(dvide(values1.getDouble(1), values2.getDouble(1)));
				metric.setMax(dvide(values1.getDouble(2), values2.getDouble(2)));
				metric.setDeviceType(DeviceType.processor);
				metric.setHostId(hostid);
				metric.setObjectId(id);
				metric.setProviderId(providerId);
				metric.setSampleTime(sampleTime);
				metric.setTag(HMCKey.utilizedProcUnits + suffix_);
				lms.add(metric);
			}
			// memory
			node = vios.getJSONObject(HMCKey.memory);
			it = node.keys();
			while (it.hasNext()) {
				key = it.next();
				try {
				values1 = node.getJSONArray(key);
				lms.add(createLparMetrics(values1,
						DeviceType.memory, sampleTime, hostid, id, providerId, key));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// network
			if (vios.has(HMCKey.network)) {
				node = vios.getJSONObject(HMCKey.network);
				if (null != node) {
					it = node.keys();
					while (it.hasNext()) {
						key = it.next();
						AnalysisAdapterMetric(node.getJSONArray(key),
							DeviceType.network, sampleTime, hostid, id, providerId, key,
							lmas);
					}
				}
			}
			// storage
			if (vios.has(HMCKey.storage)) {
				node = vios.getJSONObject(HMCKey.storage);
				// clientLpars is removed so every remaining storage key can be read as an adapter
				// array.
				node.remove(HMCKey.clientLpars);
				it = node.keys();
				while (it.hasNext()) {
					key = it.next();
					AnalysisAdapterMetric(node.getJSONArray(key),
						DeviceType.storage, sampleTime, hostid, id, providerId, key,
						lmas);
				}
			}
		}
	}

	/**
	 * Reads node[key].content as a string and throws if either level is missing.
	 */
	public static String getContent(JSONObject node, String key) {
		return node.getJSONObject(key).getString("content");
	}
	/**
	 * 测试打印PowerVM返回的LPAR的JSON数据信息。
	 */
	public static void testPrintLpar(JSONObject o) {
		// Prints the id, name and partition type of each feed entry to standard output.
		JSONArray lpars = o.getJSONObject("feed").getJSONArray("entry");
		JSONObject lpar;
		for (int i = 0; i < lpars.length(); i++) {
			lpar = lpars.getJSONObject(i);
			System.out.println(String.format("id:%s;name:%s{%s}",
					lpar.getString("id"), lpar
							.getJSONObject("content")
							.getJSONObject("LogicalPartition:LogicalPartition")
							.getJSONObject("PartitionName").getString("content"),
					lpar.getJSONObject("content")
							.getJSONObject("LogicalPartition:LogicalPartition")
							.getJSONObject("PartitionType")
							.getString("content")));
		}
	}
	/**
	 * 测试打印PowerVM返回的LPAR的JSON数据信息的一部分。
	 */
	public static void testAPrintLpar(JSONObject o) {
		JSONObject lpar = o.getJSONObject("entry").getJSONObject("content")
				.getJSONObject("LogicalPartition:LogicalPartition");
		System.out.println(String.format(
				"RemoteRestartState:{%s};PartitionState:{%s};ProgressState:{%s}",
				lpar.getJSONObject("RemoteRestartState").getString("content"),
				getContent(lpar, "PartitionState"),
				getContent(lpar, "ProgressState")));
	}
	/**
	 * 从PowerVM返回的JSON数据中获取JobId。
	 */
	public static Long testGetJobId(JSONObject o) {
		// Reads entry.content.JobResponse:JobResponse.JobID.content as a long.
		return o.getJSONObject("entry").getJSONObject("content")
				.getJSONObject("JobResponse:JobResponse").getJSONObject("JobID")
				.getLong("content");
	}

	/**
	 * Returns value as a percent of divisor rounded to two decimals, so 1 of 3 gives 33.33. A zero
	 * divisor returns 0. Locale.ROOT keeps '.' as the decimal mark so Double.valueOf can parse the
	 * text in any default locale.
	 */
	private static Double dvide(Double value, Double divisor) {
		if(divisor == 0)
			return 0D;
		Double ratio = value * 100d / divisor;
		return Double.valueOf(String.format(Locale.ROOT, "%.2f", ratio));
	}

}
