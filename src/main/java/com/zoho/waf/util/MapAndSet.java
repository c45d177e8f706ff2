package com.zoho.waf.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Contains different types of list
 *
 */
public class MapAndSet<T, S> {
    
    /**
     * Holds a map, a set, or both; either may be null, and the addEntry overload for a null one
     * throws.
     */
    private Map<Object, T> map = null;
    private Set<S> set = null;
    private Object defaultValue = null;
    private static final Logger LOGGER = Logger.getLogger(MapAndSet.class.getName());
    
    /**
     * Creates the holder with the given map and set
     * @param map
     * @param set
     */
    public MapAndSet(Map<Object, T> map, Set<S> set) {
        
        this.map = map;
        this.set = set;
    }

    /**
     * To add a entry to the map based on the key
     * @param key
     * @param value
     * @return Returns true on sucessfully adding the entry to the map,false otherwise
     */
    public boolean addEntry(String key, T value) {
        
        // Null values are rejected, so a null from getMapEntry always means the key is absent.
        if (value == null) { // No sonar - Internal classes
            return false;
        }
        
        // The first value for a key wins; a duplicate key returns false and leaves the stored
        // value unchanged.
        if (!map.containsKey(key)) {
            map.put(key, value);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * To add a entry to the set 
     * @param value
     * @return Returns true on sucessfully adding the entry to the set ,false otherwise
     */
    public boolean addEntry(S value) {
        if (value == null) { // No sonar - Internal classes
            return false;
        }
        
        // Returns true even when the value was already in the set.
        set.add(value);
        
        return true;
    }
    
    /**
     * To get all the values from the set, or else from the map, as collection
     * @return
     */
    public Collection<?> getAllValues() {
        
        // The set takes precedence, and map values are returned only when no set was given.
        if (set != null) {
            return set;
        } else if (map != null) {
            return map.values();
        }
        
        return null;
    }
    
    /**
     * To get the map entry at the given key ,if exist
     * @return
     */
    public T getMapEntry(Object key) {
        // A null key returns null without querying the map.
        if (key != null) {
            return map.get(key);
        }
        
        return null;
    }


    /**
     * Returns the Set
     * @return returns the set.
     */
    public Set<S> getSet() {
        // The live set is returned, so changes through it affect this holder.
        return set;
    }

    /**
     * Returns the {@code Map}
     * @return map
     */
    public Map<Object, T> getMap() {
        return map;
    }
    
    /**
     * Sets the default object
     * @param defaultVal
     */
    public void setDefault(Object defaultVal) {
        this.defaultValue = defaultVal;
    }
    
    /**
     * Returns the default object
     * @return
     */
    public Object getDefaultValue() {
        return defaultValue;
    }
}
