package app.loader.request;

import java.util.Map;

/**
 * Request to get map of item.
 * @see QueryRequest
 */
public class MapRequest extends QueryRequest<Map<String, String>> {
}
