/*
 * Holds one configured vector: its name, optional value and context, vulnerability id, vid and
 * group ids, read from a config map. init later fills its code, sub-vector ids and Vulnerability
 * object.
 */
package com.zoho.waf.evilRegexFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Vector {

    private String name;
    private String value = null;
    private int vulnerability;
    private Vulnerability vulnerabilityObj;
    private int vid;
    private String context = null;
    private String vectorCode = null;
    private List<Integer> groupIds = null;
    private List<Integer> subVectors = null;

    public Vector(Object name, Map<String, Object> map) {
        this.name = name.toString();
        Object value_obj = map.get("value");
        if(value_obj != null){
            value = value_obj.toString();
        }
        // "vulnerability", "vid" and each group id must be Integers; a missing entry throws
        // NullPointerException and another type throws ClassCastException.
        vulnerability = (int) map.get("vulnerability");
        vid = (int) map.get("vid");
        Object context_obj = map.get("context");
        if(context_obj != null){
            context = context_obj.toString();
        }
        // A missing "groupIds" entry throws NullPointerException on size().
        List<Object> groupIdsObj = (List<Object>) map.get("groupIds");
        groupIds = new ArrayList<>(groupIdsObj.size());
        for (Object object : groupIdsObj) {
            groupIds.add((int) object);
        }
    }

    public void addvectorCode(String code) {
        vectorCode = code;
    }

    /**
     * The list is created on first use, so getSubVectors returns null until an id is added;
     * duplicate ids are not filtered.
     */
    public void addSubVector(int subVectorId) {
        if (subVectors == null) {
            this.subVectors = new ArrayList<>();
        }
        subVectors.add(subVectorId);
    }


    public void addVulnerabilityObj(Vulnerability vulnerableObj) {
        vulnerabilityObj = vulnerableObj;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getVulnerability() {
        return vulnerability;
    }

    public int getVid() {
        return vid;
    }

    public String getContext() {
        return context;
    }

    public String getVectorCode() {
        return vectorCode;
    }

    /**
     * Returns the internal list, which init reads for both code building and sub-vector matching.
     */
    public List<Integer> getGroupIds() {
        return groupIds;
    }

    public List<Integer> getSubVectors() {
        return subVectors;
    }

    public Vulnerability getVulnerabilityObj() {
        return vulnerabilityObj;
    }

}
