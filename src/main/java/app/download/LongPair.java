/*
 * Holds an immutable pair of long values, read through fields or getters and printed as
 * "first/second".
 */
package app.download;

@Deprecated
public class LongPair {

	public final long first;
	public final long second;

	public LongPair(long first, long second) {
		this.first = first;
		this.second = second;
	}

	public long getSecond() {
		return second;
	}

	public long getFirst() {
		return first;
	}


	@Override
	public String toString() {
		return first + "" +
				"/" + second;
	}
}
