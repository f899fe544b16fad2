/*
 * Pairs a name and integer value, inherited from NamedValue, with a category string fixed at
 * construction.
 */
package app.effect.model;

public class CategorizedEffect extends NamedValue {
	public final String category;

	public CategorizedEffect(String effectName, int value, String category) {
		super(effectName, value);
		this.category = category;
	}

	public final String getCategory() {
		return this.category;
	}
}
