package com.talravo.manager.powervm.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PowerData {

	
	HashMap<String,String> vals = null;
	
	
	/**
	 * Parses a comma separated list of key=value pairs, ignoring double quotes.
	 */
	public static PowerData fromString(String data){
		PowerData d = new PowerData();
		for(String kp : data.replaceAll("\"", "").split(",")){
			String[] kps = kp.split("=");
			if(kps.length>1)
				d.put(kps[0], kps[1]);
		}
		return d;
	}
	
	private PowerData(){
		vals = new LinkedHashMap<String,String> ();
	}
	
	public void put(String key,String value){
		vals.put(key, value);
	}
	
	public String get(String key){
		if(vals.containsKey(key))
			return vals.get(key);
		else
			return null;
	}
	
	public Long getLong(String key){
		String val=get(key);
		if(val!=null)
			return Long.valueOf(val);
		else
			return null;
	}
	
	public Integer getInt(String key){
		String val=get(key);
		if(val!=null)
			return Integer.valueOf(val);
		else
			return null;
	}
	
	public Float getFloat(String key){
		String val=get(key);
		if(val!=null)
			return Float.valueOf(val);
		else
			return null;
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
