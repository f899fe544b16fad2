package app.loader.request;

import java.util.List;
import java.util.Map;

/**
 * @see MapRequest
 */
public class ListRequest extends QueryRequest<List<Map<String, String>>> {
}
