/*
 * Each constant lists the COMPONENT values allowed for one kind of configuration, and getComponent
 * turns a name into a component only when it is in that list.
 */
package com.zoho.waf.rule;

import static com.zoho.waf.rule.COMPONENT.*;

import java.util.Arrays;
import java.util.List;

public enum CONFIG {
	POLICY(Arrays.asList(configurationmapping ,configurations, policies, http,regexps,jsonobject,jsonarray,html,css,attribute)),
	HTTPPOLICY(Arrays.asList(configurationmapping,configurations,policies,http,regexps,jsonobject,jsonarray,html,css,attribute,headers,params,requests)),
	REQUEST(Arrays.asList(remoteip, param, header, file, body, response, uri, path, method, querystring, server,port));

	List<COMPONENT> components;
	 CONFIG(List<COMPONENT> components) {
		this.components=components;
	}
	/**
	 * Returns null for an unknown name and also for a known component not in this list; the lookup
	 * is case-sensitive, so "Params" gives null.
	 */
	public COMPONENT getComponent(String componentName){
		try{
			COMPONENT com=COMPONENT.valueOf(componentName);
			if(!components.contains(com)){
				return null;
			}
			return com;
		}catch(IllegalArgumentException e){
			return null;
		}
	}
}
