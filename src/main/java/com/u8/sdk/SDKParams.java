/*
 * Holds SDK settings as a map of string keys to string values and reads them back as typed values.
 * Values enter through put or the copying constructor. Each typed getter fetches the text through
 * getString and parses it. A missing key or text that fails to parse yields null, or 0 for getInt,
 * and a parse failure also prints its stack trace.
 */
package com.u8.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK参数封装
 * 
 *
 */
public class SDKParams {
    private Map<String, String> configs;
    
	public SDKParams(){
		configs = new HashMap<String, String>();		
	}
	
	/**
	 * Copies each entry of params into this object's own map, so keys added to params later do not
	 * appear here; null params leaves the set empty.
	 */
	public SDKParams(Map<String, String> params){
		this();
		if(params != null){
			for(String key : params.keySet()){
				this.put(key, params.get(key));
			}
		}
	}
	
	public boolean contains(String key){
		return configs.containsKey(key);		
	}
	
    public void put(String key, String value){
    	configs.put(key, value);    	
    }
    
    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public String getString(String key){
    	if(configs.containsKey(key))
    		return configs.get(key);
    	
    	return null;    	
    }
	
	/**
	 * Unlike the other getters, this one returns primitive 0 for a missing key or unparsable text,
	 * so "12a" and an absent key both give the same result as a stored "0".
	 */
	public int getInt(String key) {
		int v = 0;
		String vs = getString(key);
		if (vs != null) {
			try {
				v = Integer.parseInt(vs);
			} catch (Exception e) {				
				v = 0; 
				e.printStackTrace();
			} 
		}
		
		return v;
	}
	
	public Float getFloat(String key) {
		Float v = null;
		String vs = getString(key);
		if (vs != null) {
			try {
				v = Float.parseFloat(vs);
			} catch (Exception e) {				
				v = null; 
				e.printStackTrace();
			} 
		}
		
		return v;
	}
	
	public Double getDouble(String key) {
		Double v = null;
		String vs = getString(key);
		if (vs != null) {
			try {
				v = Double.parseDouble(vs);
			} catch (Exception e) {				
				v = null; 
				e.printStackTrace();
			} 
		}
		
		return v;
	}
	
	public Long getLong(String key) {
		Long v = null;
		String vs = getString(key);
		if (vs != null) {
			try {
				v = Long.parseLong(vs);
			} catch (Exception e) {				
				v = null; 
				e.printStackTrace();
			} 
		}
		
		return v;
	}
	
	/**
	 * Boolean.parseBoolean never throws: "true" in any letter case gives true, and any other text,
	 * such as "yes", gives false, so null means only a missing key.
	 */
	public Boolean getBoolean(String key){
		Boolean v = null;
		String vs = getString(key);
		if (vs != null) {
			try {
				v = Boolean.parseBoolean(vs);
			} catch (Exception e) {				
				v = null; 
				e.printStackTrace();
			} 
		}
		return v;
	}
	
	public Short getShort(String key){
		Short v = null;
		String vs = getString(key);
		if (vs != null) {
			try {
				v = Short.parseShort(vs);
			} catch (Exception e) {				
				v = null; 
				e.printStackTrace();
			} 
		}
		
		return v;
	}
	
	/**
	 * Out-of-range text, such as "300", throws inside parseByte and returns null.
	 */
	public Byte getByte(String key){
		Byte v = null;
		String vs = getString(key);
		if (vs != null) {
			try {
				v = Byte.parseByte(vs);
			} catch (Exception e) {				
				v = null; 
				e.printStackTrace();
			} 
		}
		
		return v;
	}
	
	
	/**
	 * Prints one key=value per line in HashMap iteration order, which need not match insertion
	 * order.
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		
		for(String key : configs.keySet()){
			sb.append(key);
			sb.append("=");
			sb.append(configs.get(key));
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
