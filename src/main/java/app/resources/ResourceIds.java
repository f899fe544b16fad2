/*
 * Holds a single int constant, devices_list, for other code to use.
 */
package app.resources;

public final class ResourceIds {

    public static final int devices_list = 2131755020;

}
