package app.effect.model;

/**
 * Immutable name/int pair. toString gives e.g. "Wave, 42".
 */
public class NamedValue
{
	public final String name;
	public final int value;

	public NamedValue(String str, int i) {
		this.name = str;
		this.value = i;
	}

	public final int getValue() {
		return this.value;
	}

	public final String getName() {
		return this.name;
	}

	public String toString() {
		return this.name + ", " + this.value;
	}
}
