package app.effect.model;

/**
 * Immutable name/int pair. toString gives e.g. "Wave, 42".
 */
public class NamedValue
{
	public final String name;
	public final int value;

	public NamedValue(String name, int value) {
		this.name = name;
		this.value = value;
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
