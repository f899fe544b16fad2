/*
 * Abstract base that gives each panel item a public type tag and key string.
 */
package app.editing.panel;

public abstract class ItemBase {

    public String type;
    public String key;
}
