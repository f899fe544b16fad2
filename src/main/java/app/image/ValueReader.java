package app.image;

/**
 * Reads int and long values by key (the key is the text to parse) and compares strings; every
 * method has a default body in ValueReaderHelper, under the names its implementers use.
 */
public interface ValueReader
{

    default int compareStrings(String value1, String value2, boolean sortAsc) {
        return ValueReaderHelper.compareStrings(this, value1, value2, sortAsc);
    }

    default int getInt(String key) {
        return ValueReaderHelper.getInt(this, key);
    }

    default int getIntOr(String key, int orValue) {
        return ValueReaderHelper.parseIntOr(this, key, orValue);
    }

    default long getLong(String key) {
        return ValueReaderHelper.getLong(this, key);
    }

    /**
     * The fallback is an int widened to long.
     */
    default long getLongOr(String key, int orValue) {
        return ValueReaderHelper.parseLongOr(this, key, orValue);
    }

    default int readInt(String key) {
        return getInt(key);
    }

    default int readInt(String key, int orValue) {
        return getIntOr(key, orValue);
    }

    default long readLong(String key) {
        return getLong(key);
    }

    default long readLong(String key, int orValue) {
        return getLongOr(key, orValue);
    }
}
