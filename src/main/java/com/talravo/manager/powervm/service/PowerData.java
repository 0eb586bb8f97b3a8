/*
 * Reads the first line of a text block into an insertion-ordered key/value store and offers typed
 * getters over it. fromString strips double quotes and takes comma-separated key=value pairs, and
 * the getters give null for an absent or blank value.
 */
package com.talravo.manager.powervm.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PowerData{
	HashMap<String, String> vals = null;
	public static PowerData fromString(String data){
		PowerData d = new PowerData();
		// Only the first line counts; "\"a=1\",b=x,c" gives a→1 and b→x, and c is dropped for
		// lacking '='. For "k=v=w" only v is kept.
		String head = data.split("\n")[0];
		head = head.replaceAll("\"", "");
		String[] kpairs = head.split(",");
		for (String kp : kpairs) {
			String[] kps  = kp.split("=");
			if(kps.length > 1)d.put(kps[0], kps[1]);
		}
		return d;
		
	}
	public Integer getSize(){
		if(vals == null)return 0;
		return vals.size();
	}
	private PowerData(){
		vals = new LinkedHashMap<String, String>();
	}
	public void put(String key, String val){
		vals.put(key, val);
	}
	public String get(String key){
		if(vals.containsKey(key)){
			return vals.get(key);
		}
		return null;
	}
	public Long getLong(String key){
		String val = get(key);
		if(StringUtils.isNotBlank(val)){
			try {
				return Long.valueOf(val);
			} catch (Exception e) {
				return 0L;
			}
		}
		return null;
	}
	public Integer getInt(String key){
		String val = get(key);
		if(StringUtils.isNotBlank(val)){
			try {
				return Integer.valueOf(val);
			} catch (Exception e) {
				return 0;
			}
		}
		return null;
	}
	public Float getFloat(String key){
		String val = get(key);
		if(StringUtils.isNotBlank(val)){
			return Float.valueOf(val);
		}
		return null;
	}
	public Boolean getBoolean(String key){
		String val = get(key);
		if(StringUtils.isNotBlank(val) && Integer.parseInt(val) > 0){
			return true;
		}
		return false;
	}
	public boolean has(String key){
		return vals.containsKey(key);
	}
	public void printData(){
		for(Map.Entry<String, String> ent : vals.entrySet()){
			System.out.println(ent.getKey()+":"+ent.getValue());
		}
	}
}
