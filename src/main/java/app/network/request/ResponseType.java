/*
 * Chooses whether execute stores a response body as text or as raw bytes.
 */
package app.network.request;

public enum ResponseType {
    STR,
    BYTES;
}
