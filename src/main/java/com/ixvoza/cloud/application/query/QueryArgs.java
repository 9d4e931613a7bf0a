/*
 * Builds comma-separated SQL fragments, either "?" placeholders or literal ids, for IN clauses.
 */
package com.ixvoza.cloud.application.query;

public class QueryArgs {

    /**
     * Example: 3 gives "?,?,?"; zero or a negative count still appends a single "?".
     */
    public static void appendPlaceholders(int numberOfArgs, StringBuilder sb) {
        sb.append("?");
        for (int i = 1; i < numberOfArgs; i++) {
            sb.append(",?");
        }
    }

    /**
     * Appends nothing when ids or sb is null or ids is empty.
     */
    public static void appendIds(Long[] ids, StringBuilder sb) {
        if (ids != null && sb != null && ids.length > 0) {
            sb.append(ids[0]);
            for (int i = 1; i < ids.length; i++) {
                sb.append(',').append(ids[i]);
            }
        }
    }

}
