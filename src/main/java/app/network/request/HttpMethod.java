/*
 * The two request methods that execute chooses between when it builds a request.
 */
package app.network.request;

public enum HttpMethod {
    GET,
    POST;
}
