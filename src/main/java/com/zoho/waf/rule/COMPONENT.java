/*
 * Lower-case component names that CONFIG matches by exact name to decide which components each
 * kind of configuration allows.
 */
package com.zoho.waf.rule;

public enum COMPONENT {
	 configurationmapping,configurations,regexps,policies,
	 protocol,http,headers,params,requests,css,key,json,html,jsonobject,jsonarray,attribute,
	 remoteip, param, header, file, body, response, uri, path, method, querystring, server,port,multipartparam
}
