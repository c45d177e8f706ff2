/*
 * Classifies a value into a TYPE. Non-string objects are mapped by their Java class. Strings go
 * through ordered checks where the first match wins: empty or all-whitespace text stays STRING;
 * otherwise the trimmed text is tried as a JSON object, a JSON array, an integer sized by range, a
 * decimal, a boolean, an IPv4 address, and finally a short comma-separated list whose items all
 * share one primitive type.
 */
package com.zoho.waf.util;

import com.zoho.waf.TYPE;
import com.zoho.waf.type.IP;

import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class validates the type of the object</p>
 * 
 *
 */
public class TypeDiscovery {
    
    private static final Logger LOGGER=Logger.getLogger(TypeDiscovery.class.getName());
    /**
     * Needs digits before and after any dot and has no exponent, so ".5" or "1e5" fall through to
     * the later checks.
     */
    private static final  Pattern DOUBLE_PATTERN = Pattern.compile("[\\-\\+]?[0-9]+(\\.[0-9]+)?");
    private static final  Pattern LONG_PATTERN = Pattern.compile("[\\-\\+]?[0-9]+");
    /**
     * Used with matches(), so it only accepts text made entirely of whitespace.
     */
    private static final Pattern SPACE_PATTERN = Pattern.compile("[\\s]+");
    /**
     * Case-sensitive and whole-string: "True" does not match.
     */
    private static final Pattern BOOLEAN_PATTERN = Pattern.compile("true|false");
    private static final String EMPTY_STRING = "";

    /**
     * <p>Returns the type for a given object</p>
     * 
     * @param value Object
     * @return TYPE
     * @see TYPE
     */
    public static TYPE getType(Object value) {
        // Returned when no branch changes it, which includes null input and objects of classes not
        // listed below.
        TYPE type = TYPE.STRING;
        
        if(value instanceof String) {
            String valueAsString = value.toString();

            // Both checks run before trimming, so blank text is caught here rather than becoming
            // "" after trim; e.g. " 42 " passes them and trims to "42", which is SHORT.
            if(EMPTY_STRING.equals(valueAsString)){
                
                type = TYPE.STRING;
            }else if (checkPattern(SPACE_PATTERN, valueAsString)) {
                
                type = TYPE.STRING; // handle case where all the values are empty spaces you want it to be returned as string
                
            } 
            
            else {
                valueAsString = valueAsString.trim();
                // Once a JSON format check succeeds, no later branch is tried, so text that looks
                // like JSON but fails to parse stays STRING.
                if(CommonUtil.isJSONObjectFormat(valueAsString)) {
                    try {
                        new JSONObject(valueAsString);
                        type = TYPE.JSONOBJECT;

                    }catch(JSONException e) {

                    }
                }else if(CommonUtil.isJSONArrayFormat(valueAsString)) {
                    try{
                        new JSONArray(valueAsString);
                        type = TYPE.JSONARRAY;
                    }catch(JSONException e){

                    }
                }else if (checkPattern(LONG_PATTERN, valueAsString)) {
                    try {
                        // Digits beyond the long range fail to parse and stay STRING; e.g. 32767
                        // is SHORT, 40000 and -40000 are INT and 214748364700 is LONG.
                        long longValue = Long.parseLong(valueAsString);
                        // Smallest fitting width wins.
                        if (longValue >= Short.MIN_VALUE && longValue <= Short.MAX_VALUE) {
                            
                            type = TYPE.SHORT;
                        } else if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                            
                            type = TYPE.INT;
                        } else {
                            
                            type = TYPE.LONG;
                        }
                        
                    } catch(NumberFormatException numberFormatException) {
                        
                    }
                } else if (checkPattern(DOUBLE_PATTERN, valueAsString)) {
                    try {
                        // The pattern requires digits on both sides of the dot, and whole numbers
                        // were already caught above; e.g. "1.5" is FLOAT, and values whose
                        // magnitude is Float.MAX_VALUE or more are DOUBLE.
                        double doubleValue = Double.parseDouble(valueAsString);
                        
                        // The comparison is strict, so a magnitude equal to Float.MAX_VALUE is
                        // DOUBLE.
                        if (Math.abs(doubleValue) < Float.MAX_VALUE) {
                            type = TYPE.FLOAT;
                        } else {
                            type = TYPE.DOUBLE;
                        }
                        
                        
                    } 
                    
                    
                    catch(NumberFormatException numberFormatException) {
                        
                    }
                    
                }else if(checkPattern(BOOLEAN_PATTERN, valueAsString)) {
                    type = TYPE.BOOLEAN;
                }
                else if(CommonUtil.isValidInet4Address(valueAsString)) {
                    type = TYPE.IP;
                } else if(valueAsString.length() < 200 && valueAsString.indexOf(",") != -1) {// if all comma separated values share the same primitive type, use that type instead of string
                    String valuesArray[] = valueAsString.split(",");
                    
                    TYPE originalType = type;
                    // Stays false for a single item, so "1," (split drops the trailing empty item,
                    // leaving ["1"]) remains STRING.
                    boolean isSameTypeDetected = false;
                    for(int i=0;i<valuesArray.length; i++) {
                        TYPE detectedType = getType(valuesArray[i]);
                        
                        if(i != 0) {
                            
                            // The first item that differs from the one before it ends the scan and
                            // clears the flag.
                            if(originalType != detectedType) {
                                isSameTypeDetected = false;
                                
                                break;
                            }else{
                                isSameTypeDetected = true;
                            }
                        }
                        originalType = detectedType;
                    }
                    
                    if(isSameTypeDetected) {
                        
                        // Only a type accepted by TYPE.isPrimitiveType replaces STRING; any other
                        // shared type leaves STRING.
                        if(TYPE.isPrimitiveType(originalType)) {
                            
                            type = originalType;
                        }
                    }
                }
                

            }
            
        } else if(value instanceof JSONObject){
            // Already-parsed objects are mapped by class alone, with no range or content checks.
            type = TYPE.JSONOBJECT;
        }else if(value instanceof JSONArray){
            type = TYPE.JSONARRAY;
        }else if(value instanceof Short){
            type = TYPE.SHORT;
        }else if(value instanceof Integer){
            type = TYPE.INT;
        }else if(value instanceof Long){
            type = TYPE.LONG;
        }else if(value instanceof Float){
            type = TYPE.FLOAT;
        }else if(value instanceof Double){
            type = TYPE.DOUBLE;
        }else if(value instanceof Boolean){
            type = TYPE.BOOLEAN;
        }else if(value instanceof IP){
            type = TYPE.IP;
        }
        
        
        return type;
    }
    
    /**
     * matches() tests the whole input, not a substring.
     */
    private static boolean checkPattern(Pattern pattern, String input) {
        return pattern.matcher(input).matches();
    }
    
    public static void main(String[] args) {
        
        String input = "214748364700";
    }
}
