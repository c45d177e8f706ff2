package com.zoho.waf.evilRegexFinder;

/**
 * Factory class for EvilRegexFinder implementations.
 *
 */
public class EvilRegexFinderFactory {

    public static EvilRegexFinderImpl defaultImpl = null;

    /*
     * Returns the evilRegexFinder instance for the given finder, creating the default one lazily.
     *
     */
    public static EvilRegexFinder getInstance(EvilRegexFinder.FINDER finder) {
        switch (finder) {
            case DEFAULT:
                // The instance is built once and reused, so vector.yaml is parsed only on the
                // first DEFAULT request.
                if (defaultImpl == null) {
                    defaultImpl = new EvilRegexFinderImpl();
                }
                return defaultImpl;

            default:
                return defaultImpl;
        }
    }
}
