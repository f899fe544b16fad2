package app.effect.model;

/**
 * Name/value pair with an added category string.
 */
public class CategorizedEffect extends NamedValue {
	public final String category;

	public CategorizedEffect(String effectName, int i, String str) {
		super(effectName, i);
		this.category = str;
	}

	public final String getCategory() {
		return this.category;
	}
}
