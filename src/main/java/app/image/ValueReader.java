package app.image;

public interface ValueReader
{

    int compareStrings(String value1, String value2, boolean sortAsc);

    int getInt(String key);

    int getIntOr(String key, int orValue);

    long getLong(String key);

    /**
     * The fallback is an int widened to long.
     */
    long getLongOr(String key, int orValue);
}
