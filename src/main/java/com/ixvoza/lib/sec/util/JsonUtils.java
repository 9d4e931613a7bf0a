package com.ixvoza.lib.sec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Miscellanous string utilties.
 */
public final class JsonUtils {

    /**
     * Present a string as a JSON object.
     * Must not be used for sensitive key/value.
     * @param keyValue Key/values to present.
     * @return JSON string as '{ "name1": "value1", "name2": "value2" ... }'.
     */
    public static String toJson(Map keyValue) {
        // Hand-built JSON; keys and values are escaped as JSON string content.
        // Example: {a=x"y} gives {"a":"x\"y"}.
        StringBuilder result = new StringBuilder();
        result.append("{");
        // A null map gives "{}".
        if (keyValue != null) {
            boolean first = true;
            // Entries are read as String pairs; a non-String key or value throws
            // ClassCastException.
            for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) keyValue.entrySet()) {
                if (entry != null) {
                    if (first) {
                        first = false;
                        result.append("\"");
                    } else {
                        result.append(",\"");
                    }
                    result.append(escapeQuotes(entry.getKey()));
                    result.append("\":\"");
                    // escapeQuotes turns a null key or value into "".
                    result.append(escapeQuotes(entry.getValue()));
                    result.append("\"");
                }
            }
        }
        result.append("}");

        return result.toString();
    }

    /**
     * Present a string as a map.
     * @param str JSON string to present.
     * @return Key/value map, empty if the string can't be parsed.
     */
    public static Map parseJson(String str) {
        Map keyValue;
        try {
            JSONObject jsObj = new JSONObject(str);
            Iterator<String> it = jsObj.keys();

            keyValue = new HashMap();
            while (it.hasNext()) {
                String key = it.next();
                // Non-string JSON values are stored in their string form.
                String value = jsObj.getString(key);
                keyValue.put(key, value);
            }
        } catch (JSONException ex) {
            Logger.logError("Failed to parse JSON string [" + str + "]", ex);
            // A parse failure yields an empty map, never null.
            keyValue = new HashMap();
        }
        return keyValue;
    }

    /**
     * Present a key/value map as a JSON object.
     * Map must not be NULL.
     * @param keyValue Key/values to present.
     * @return JSON object.
     */
    public static JSONObject toJsonObject(Map keyValue) {
        if (keyValue != null) {
            return new JSONObject(keyValue);
        } else {
            throw new IllegalArgumentException("Key/value must not be NULL");
        }
    }

    /**
     * Convenience method for reading the message body in HTTP POST response.
     * @param entity - {@link HttpEntity} returned by HttpClient
     * @return {@link JSONObject} with the data in the POST result.
     */
    public static JSONObject readJsonBody(HttpEntity entity) {
        JSONObject jObject = null;
        if (entity != null) {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                InputStream is = entity.getContent();
                if (is != null) {
                    // Lines are rejoined with '\n' and decoded with the platform default charset.
                    reader = new BufferedReader(new InputStreamReader(is));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    jObject = new JSONObject(sb.toString());
                }
            } catch (IOException e) {
                // An IOException is logged and null is returned. A null entity or null content
                // also gives null.
                Logger.logVerbose("IOException - " + e.getMessage());
            } catch (JSONException e) {
                // A body that is not valid JSON reaches the caller as an undeclared JSONException.
                throw rethrow(e);
            } finally {
                IoUtils.closeQuietly(reader);

            }
        }
        return jObject;
    }

    /**
    * Returns the HREF url of the given json object using the specified key.
    * @param jsonObject represents the json data.
    * @param key represents the name of the object value that contains the HREF data.
    * @return HREF of the given key.
    */
    public static String getHref(JSONObject jsonObject, String key) {
        String href = null;
        try {
            JSONObject jObject = jsonObject.getJSONObject(key);
            href = jObject.getString("href");
            // A blank href becomes null. A missing key or non-object value is logged and also
            // gives null.
            if (href != null && !href.trim().equals("")) {
                // ok do nothing
            } else {
                href = null;
            }
        } catch (JSONException ex) {
            Logger.logWarn("Unable to find the HREF of key [" + key + "]");
        }
        return href;
    }

    /**
     * Escape text for use inside a JSON string.
     * @param str Text to escape.
     * @return Escaped text.
     */
    private static String escapeQuotes(String str) {
        String result = "";
        if (str != null) {
            String quoted = JSONObject.quote(str);
            result = quoted.substring(1, quoted.length() - 1);
        }
        return result;
    }

    /**
     * Throws a checked exception without declaring it.
     * @param thrown The exception to throw.
     * @return Never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
