package com.ixvoza.lib.sec.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Collection of utility functions that manipulate URL query strings.
 */
public final class QueryUtils {

    /**
     * Parse query string into a map.
     * @param queryString Query string in the format 'name1=value1&name2=value2&...'
     * @return Map containing query string
     */
    public static Map parseQuery(String queryString) {
        // Never returns null; a null or empty query gives an empty map.
        Map result = new HashMap();
        String decoded = queryString;
        if (decoded != null && decoded.length() != 0) {
            // Pairs are split before decoding, so encoded %26 or %3D inside names and values do
            // not split. split drops trailing empties: "a=" and "flag" are skipped, and "a=b=c" is
            // also skipped.
            for (String paramPair : decoded.split("&") ) {
                String[] paramPairArray = paramPair.split("=");
                if (paramPairArray.length == 2) {
                    try {
                        String key = URLDecoder.decode(paramPairArray[0], "UTF-8");
                        String value = URLDecoder.decode(paramPairArray[1], "UTF-8");
                        // An empty key, as in "=b", or an empty value is logged and skipped.
                        if (key != null && key.length() > 0 && value != null && value.length() > 0) {
                            // For a duplicate key, the later pair wins.
                            result.put(key, value);
                        } else {
                            Logger.logWarn(
                                    "Suppressing invalid query pair ["
                                            + key
                                            + "]["
                                            + value
                                            + "] in query ["
                                            + queryString
                                            + "]");
                        }
                    } catch (UnsupportedEncodingException e) {
                        Logger.logWarn("Invalid query format [" + queryString + "]");
                    } catch (IllegalArgumentException e) {
                        Logger.logWarn("Invalid query format [" + queryString + "]");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns a randomly generated UUID.
     * @return randomly generated UUID.
     */
    public static String randomId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Put value to query if non-NULL.
     * @param query - Map to put entry in.
     * @param name - Name of entry
     * @param value - Value of entry
     */
    public static void putIfNotNull(Map query, String name, String value) {
        if (value != null) {
            query.put(name, value);
        }
    }

    /**
     * Put value to query if not -1.
     * @param query - Map to put entry in.
     * @param name - Name of entry
     * @param value - Value of entry
     */
    public static void putIfSet(Map query, String name, long value) {
        // -1 means unset; every other value, including 0, is stored as a decimal string.
        if (value != -1) {
            query.put(name, String.valueOf(value));
        }
    }

    /**
     * Copy maps content into target.
     * The name is 'namePrefix' + keyName
     * @param target The target map.
     * @param namePrefix The prefix to prefix entry with.
     * @param source The entries to add.
     */
    public static void putAllPrefixed(Map target, String namePrefix, Map source) {
        if (source != null) {
            // Keys are used as Strings; a non-String key throws ClassCastException. Values are
            // copied as they are.
            Set<String> keys = source.keySet();
            for (String key : keys) {
                target.put(namePrefix + key, source.get(key));
            }
        }
    }

}
