/*
 * Empty abstract supertype shared by the editing data holders that extend it.
 */
package app.editing.data;

public abstract class BaseData {
}
