/*
 * Carries the values needed to reach a SIP switch: agent, username and password, the switch
 * domain, IP and port, a TLS flag, and extra headers with a flag saying whether they are
 * mandatory. The fields are public and also have getters and setters. The full constructor only
 * calls those setters, and headers are added afterwards through addXheader.
 */
package com.brivovik.sipmno.model;

import java.util.HashMap;
import java.util.Map;

public class SipAuthInfo {
	
	public String agent;
	public String username;
	public String password;
	public String switchDomain;
	public String switchIp;
	public int switchPort;
	public boolean tls;
	public boolean xHeaderMandatory;
	/**
	 * Created with each instance, and getxHeaders hands back this same map, so changes made
	 * through the returned map show up here.
	 */
	public Map<String,String> xHeaders = new HashMap<String,String>();
	
	/**
	 * Leaves every field at its default: null strings, port 0, both flags false, and an empty
	 * header map.
	 */
	public SipAuthInfo() {
	}
	
	/**
	 * Extra headers start empty and are added with addXheader.
	 */
	public SipAuthInfo(String agent, String username, String password, 
			String switchDomain, String switchIp, int switchPort, boolean tls, boolean xHeaderMandatory) {
		setAgent(agent);
		setUsername(username);
		setPassword(password);
		setSwitchDomain(switchDomain);
		setSwitchIp(switchIp);
		setSwitchPort(switchPort);
		setTls(tls);
		setxHeaderMandatory(xHeaderMandatory);
	}
	
	public String getAgent() {
		return agent;
	}
	
	public void setAgent(String agent) {
		this.agent = agent;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getSwitchDomain() {
		return switchDomain;
	}
	
	public void setSwitchDomain(String switchDomain) {
		this.switchDomain = switchDomain;
	}
	
	public String getSwitchIp() {
		return switchIp;
	}
	
	public void setSwitchIp(String switchIp) {
		this.switchIp = switchIp;
	}
	
	public int getSwitchPort() {
		return switchPort;
	}
	
	public void setSwitchPort(int switchPort) {
		this.switchPort = switchPort;
	}
	
	public boolean isTls() {
		return tls;
	}
	
	public void setTls(boolean tls) {
		this.tls = tls;
	}

	public Map<String,String> getxHeaders() {
		return xHeaders;
	}

	public boolean isxHeaderMandatory() {
		return xHeaderMandatory;
	}

	public void setxHeaderMandatory(boolean xHeaderMandatory) {
		this.xHeaderMandatory = xHeaderMandatory;
	}
	
	public void addXheader(String key, String value){		
		
		// A repeated key replaces the earlier value: adding X-A=1 and then X-A=2 leaves only
		// X-A=2.
		xHeaders.put(key, value);
		
	}

}
