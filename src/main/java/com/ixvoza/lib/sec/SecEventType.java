package com.ixvoza.lib.sec;

/**
 * An enumeration of supported event types.
 */
public enum SecEventType {

    // PUBLIC *******************************************************************************

    /** Client behaviour events */
    CLIENT("client"),

    /** HTTP request events */
    REQUEST("request"),

    /** Errors and other internal events */
    INTERNAL("internal");


    // INSTANCE VARIABLES *******************************************************************

    private final String wireName;


    // PRIVATE ******************************************************************************

    private SecEventType(String wireName) {
        this.wireName = wireName;
    }

    // OVERRIDDEN ***************************************************************************

    @Override
    public String toString() {
        // Returns the lowercase wire name, not the constant name; SecEvent.reset stores it as
        // event-type, so renaming a constant leaves that value unchanged.
        return wireName;
    }
}
