package app.subscription.model;

/**
 * Base of the web store API models in {@link StoreApiModels}.
 */
public class BaseModel extends StoreJsonModel {
}
