/*
 * Builds shell command strings for the PowerVM and NIM code. Templates come from
 * powercmd.properties through FactoryBuilder.getParam, or from script files in the configuration
 * directory, and getCmd fills their {key} placeholders with quoted values. The buildMap variants
 * prepare the value maps under the shared key names, and buildCmd combines a template lookup with
 * substitution. isLparErrorState keeps a lazily loaded set of state codes read from the same
 * properties.
 */
package com.talravo.manager.powervm.service.command;

import com.talravo.commons.FactoryBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PowerCmdUtil {
	private static Logger log = Logger.getLogger(PowerCmdUtil.class);
	private static String config_name = "powercmd.properties";

	/**
	 * Shared placeholder names, used both when filling value maps and inside the templates.
	 */
	public static String hostName_key = "hostName";
	public static String name_key = "name";
	public static String lparName_key = "lparName";
	public static String lparId_key = "lparId";
	public static String viosName_key="viosName";
	public static String viosId_key = "viosId";
	public static String vgName_key = "vgName";
	public static String slotNum_key = "slotNum";
	public static String remoteslot_key="remoteslot";
	public static String lparSlot_key="lparSlot";
	public static String localslot_key = "localslot";
	public static String  profile_name_key="profileName";
	// 每个值作为一个 shell 词替入；在双引号内只为双引号转义，在 viosvrcmd 的 -c "..." 内再为 VIOS 的 shell 引起来
	public static String getCmd(String cmd,Map<String,String> values){
		Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(cmd);
		StringBuffer sb = new StringBuffer();
		while(m.find()){
			if(!values.containsKey(m.group(1))) continue;
			String value = Objects.requireNonNull(values.get(m.group(1)));
			String before = cmd.substring(0, m.start());
			if(StringUtils.countMatches(before, '"') % 2 == 0)
				value = PowerCommand.shellQuote(value);
			else
				value = PowerCommand.inQuotes(before.substring(0, before.lastIndexOf('"')).endsWith("-c ") ? PowerCommand.shellQuote(value) : value);
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	/**
	 * Reads the file at the configuration path plus fileName with the platform default charset. It
	 * stops at end of stream or once file.length() chars are read, so an empty file gives "". Any
	 * failure is wrapped in an IOException, and the reader is closed either way.
	 */
	public static String getCmdFromFileName(String fileName) throws IOException{
		String content=null;
		FileReader reader= null;
		try{
			File file = new File(FactoryBuilder.getconfpath()+fileName);
			reader = new FileReader(file);
			char[] chars = new char[(int) file.length()];
			int len = 0, n;
			while(len < chars.length && (n = reader.read(chars, len, chars.length - len)) > 0)
				len += n;
			content = new String(chars, 0, len);
		}catch(Exception e){
			throw new IOException(e);
		}finally{
			if(reader!=null){
				reader.close();
			}
		}
		
		return content;
	}
	/**
	 * Looks up the template by key in powercmd.properties, then substitutes values through getCmd.
	 */
	public static String buildCmd(String cmdKey,Map<String,String> values){
		String cmd = FactoryBuilder.getParam(config_name, cmdKey);
		return getCmd(cmd,values);
	}
	
	/**
	 * Each overload starts from a fresh map and adds its keys, so callers can add more entries
	 * without affecting other maps.
	 */
	public static Map<String,String> buildMap(){
		return new HashMap<String, String>(16);
	}
	
	public static Map<String,String> buildMap(String hostName){
		Map<String,String> values = buildMap();
		values.put(hostName_key, hostName);
		return values;
	}
	public static Map<String,String> buildMap(String hostName,String lparName){
		Map<String,String> values = buildMap(hostName);
		values.put(lparName_key, lparName);
		return values;
	}
	
	public static Map<String,String> buildMapForViosByName(String hostName,String viosName){
		Map<String,String> values = buildMap(hostName);
		values.put(viosName_key, viosName);
		return values;
	}
	public static Map<String,String> buildMapForViosById(String hostName,String viosId){
		Map<String,String> values = buildMap(hostName);
		values.put(viosId_key, viosId);
		return values;
	}
	
	public static Map<String,String> buildMapByLparId(String hostName,String lparId){
		Map<String,String> values = buildMap(hostName);
		values.put(lparId_key, lparId);
		return values;
	}
	
	/**
	 * Returns the raw template with no substitution; NimCommand passes the result to
	 * getCmd(String, Map).
	 */
	public static String getCmd(String key){
		return FactoryBuilder.getParam(config_name, key);
	}
	public static String getgetLparCmd(){
		return FactoryBuilder.getParam(config_name, "getLpar");
	}
	public static String getLparMacCmd(){
		return FactoryBuilder.getParam(config_name, "LparMac");
	}
	public static String getViosCmd(){
		return FactoryBuilder.getParam(config_name, "getVios");
	}
	
	public static String getLparByIdCmd(){
		return FactoryBuilder.getParam(config_name, "getLparById");
	}
	public static String getLparProfCmd(){
		return FactoryBuilder.getParam(config_name, "getLparProf");
	}
	
	public static String getHostVgsCmd(){
		return FactoryBuilder.getParam(config_name, "getHostVgs");
	}
	public static String getHostVgCmd(){
		return FactoryBuilder.getParam(config_name, "getHostVg");
	}
	public static String lsmapCmd(){
		return FactoryBuilder.getParam(config_name, "lsmap");
	}
	
	public static String getAllScsiAdapterCmd(){
		return FactoryBuilder.getParam(config_name, "getAllScsiAdapter");
	}
	
	public static String createFcAdapterCmd(){
		return FactoryBuilder.getParam(config_name, "createFcAdapter");
	}
	
	public static String createScsiAdapterCmd(){
		return FactoryBuilder.getParam(config_name, "createScsiAdapter");
	}
	
	public static String getAdapterBySlotCmd(){
		return FactoryBuilder.getParam(config_name, "getAdapterBySlot");
	}
	public static String getScsiNameBySlotCmd(){
		return FactoryBuilder.getParam(config_name, "getScsiNameBySlot");
	}
	
	public static String addViosProfCmd(){
		return FactoryBuilder.getParam(config_name, "addViosProf");
	}
	public static String removeViosProfCmd(){
		return FactoryBuilder.getParam(config_name, "removeViosProf");
	}
	
	public static String addLparProfCmd(){
		return FactoryBuilder.getParam(config_name, "addLparProf");
	}
	
	public static String removeparProfCmd(){
		return FactoryBuilder.getParam(config_name, "removeparProf");
	}
	public static String addLparProfHBACmd(){
		return FactoryBuilder.getParam(config_name, "addLparProfHBA");
	}
	
	public static String removeparProfHBACmd(){
		return FactoryBuilder.getParam(config_name, "removeparProfHBA");
	}
	  
	/**
	 * Derived NIM object names: "vm1" gives "vm1-mksysb" here and "vm1-spot" below.
	 */
	public static String createMksysbSourceName(String name){
		return name + "-mksysb";
	}
	public static String createMksportSourceName(String name){
		return name + "-spot";
	}
	
	private static Set<String> lpar_error_states = null;
	/**
	 * The first call reads the comma-separated lpar_error_states property once and trims each
	 * entry; the set is then reused for the life of the class. A blank or missing property leaves
	 * the set empty, so every code returns false. With "A, B", "B" matches but " B" does not,
	 * because code itself is not trimmed. synchronized keeps two first calls from both building
	 * the set.
	 */
	public static synchronized boolean isLparErrorState(String code){
		if(lpar_error_states == null){
			lpar_error_states = new HashSet<String>();
			String errors[];
			if(StringUtils.isNotBlank(FactoryBuilder.getParam(config_name, "lpar_error_states"))){
				errors = FactoryBuilder.getParam(config_name, "lpar_error_states").split(",");
				for(String error : errors){
					lpar_error_states.add(error.trim());
				}
			}
			log.info(String.format("lpar_error_states   is:%s",lpar_error_states));
		}
		
		return lpar_error_states.contains(code);
	}
}
