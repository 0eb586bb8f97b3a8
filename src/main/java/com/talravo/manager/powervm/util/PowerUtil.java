/*
 * Reads the PowerVM connection settings (HMC, SSH, NIM and VIOS host, user and password) from the
 * configuration named by ConfigUtil.config_name and assembles them into a default Provider with
 * every password encrypted through RaysdataAESUtil. Also holds small helpers for LPAR data: hex
 * parsing, OS-type detection that marks the NIM server by IP, and a decrypt wrapper.
 */
package com.talravo.manager.powervm.util;

import com.talravo.commons.FactoryBuilder;
import com.talravo.commons.utils.ConfigUtil;
import com.talravo.manager.powervm.service.PowerData;
import com.talravo.model.config.Provider;
import com.talravo.model.vm.VMachine;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class PowerUtil {

	public static String getHmcHost() {
		// Each getter returns the raw parameter as FactoryBuilder supplies it; no trimming or
		// defaulting is done here.
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_hmc_host");
	}
	public static String getHmcPort() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_hmc_port");
	}
	public static String getHmcUser() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_hmc_u");
	}
	public static String getHmcPass() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_hmc_p");
	}
	
	public static String getSSHHost() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_host");
	}
	public static String getSSHUser() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_u");
	}
	public static String getSSHPass() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_p");
	}
	
	public static String getNimHost() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_nim_host");
	}
	public static String getNimUser() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_nim_u");
	}
	public static String getNimPass() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_nim_p");
	}
	public static String getViosHost() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_vios_host");
	}
	public static String getViosUser() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_vios_u");
	}
	public static String getViosPass() {
		return FactoryBuilder.getParam(ConfigUtil.config_name,"powervm_vios_p");
	}
	
	
	public static Provider getDefaulProvider(){
		Provider p =new Provider();
		p.setHost(getHmcHost());
		// The port must be a decimal string; a missing or non-numeric value throws
		// NumberFormatException and no Provider is returned.
		p.setPort(Integer.parseInt(getHmcPort()));
		p.setUser(getHmcUser());
		// Passwords are stored encrypted; encrypt returns "" for a blank password, so an unset
		// password becomes "" rather than null.
		p.setPassword(RaysdataAESUtil.encrypt(getHmcPass()));
		
		p.setSshHost(getSSHHost());
		p.setSshUser(getSSHUser());
		p.setSshPass(RaysdataAESUtil.encrypt(getSSHPass()));
		
		p.setNimHost(getNimHost());
		p.setNimUser(getNimUser());
		p.setNimPass(RaysdataAESUtil.encrypt(getNimPass()));
		
		p.setViosHost(getViosHost());
		p.setViosUser(getViosUser());
		p.setViosPass(RaysdataAESUtil.encrypt(getViosPass()));
		
		p.setName("defaul");
		p.setSchedulerName(ConfigUtil.getSchedulerName());
		return p;
	}
	
	/**
	 * 
	 * @Description: 获取UUID
	 */
	public static String getUUID(){
		return UUID.randomUUID().toString();
	}
	
	/**
	 * 
	 * @Description: 将16进制转换成int
	 * 
	 * @param hexadecimal
	 */
	public static Integer parseIntFromHex(String hexadecimal) {
		// Splitting on 'x' drops a "0x" prefix: "0x1A" gives "1A" and returns 26, while "ff" has
		// no 'x' and returns 255. An empty string gives [""] and parseInt throws
		// NumberFormatException.
		String[] contents = hexadecimal.split("x");
		String content = contents[contents.length - 1];
		return Integer.parseInt(content, 16);
	}
	
	public static String getLpatOSType(Provider p,PowerData lpar){
		// An LPAR whose RMC IP equals the provider's NIM host is labelled "nimserver"; any other
		// LPAR gets its lpar_env value. The provider's NIM host must be non-null.
		if(p.getNimHost().equals(lpar.get("rmc_ipaddr")))return "nimserver";
		else return lpar.get("lpar_env");
	}
	
	public static boolean isNimServer(VMachine m){
		// Matches the "nimserver" label set by getLpatOSType; a blank osType returns false.
		if(StringUtils.isNotBlank(m.osType) && m.osType.equals("nimserver"))return true;
		else return false;
	}
	
	public static boolean isSkipLparStatu(String statu){
		// Returns false for every status string.
		return false;
	}
	
	
	public static String desrypt(String pass){
		// Writes the input to standard output, then delegates to RaysdataAESUtil.desrypt, which
		// returns "" for null or short input and the input itself when decryption fails.
		System.out.println(String.format("content is{%s}",pass));
		return RaysdataAESUtil.desrypt(pass);
	}
}
