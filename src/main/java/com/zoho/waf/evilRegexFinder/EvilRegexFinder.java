package com.zoho.waf.evilRegexFinder;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Common interface for EviRegexFinder implementations.
 *
 */
public interface EvilRegexFinder {

    /**
     * Enum for evilRegexFinder implementations.Activates the finder mentioned.
     *
     */
    public enum FINDER {
        /**
         * The only finder kind, and the only one the factory builds an instance for.
         */
        DEFAULT
    }

    /**
     * Initialize the find with it's config
     *
     */
    public void init(Map<String, Object> config);

    /**
     * Gets a list of possible vector.
     *
     */
    public List<Vector> findVectors(List<Integer> regexGroups, Pattern inputPattern);

}
