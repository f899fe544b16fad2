package app.effect.model;

/**
 * Title name paired with its caption string resource id, as used by EffectCatalog.
 */
public class TitleEntry extends NamedValue
{
	public TitleEntry(String effectName, int nameResId) {
		super(effectName, nameResId);
	}
}
