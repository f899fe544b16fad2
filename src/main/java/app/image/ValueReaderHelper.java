/*
 * Default bodies for ValueReader. getInt and getLong go back through the reader's getIntOr or
 * getLongOr with 0 as the default, so an implementer that overrides those methods also changes
 * these. The parse methods convert the key text itself.
 */
package app.image;

public final class ValueReaderHelper
{

    public static int getInt(ValueReader reader, String key)
    {
        // "42" gives 42, while "4x" or null gives 0, unless the reader overrides getIntOr.
        return reader.getIntOr(key, 0);
    }

    /**
     * reader is not consulted. A null or malformed key returns orValue, because parseInt throws
     * NumberFormatException for both.
     */
    public static int parseIntOr(ValueReader reader, String key, int orValue)
    {
        try
        {
            return Integer.parseInt(key);
        }
        catch (NumberFormatException unused)
        {
            return orValue;
        }
    }

    public static long getLong(ValueReader reader, String key)
    {
        return reader.getLongOr(key, 0);
    }


    public static long parseLongOr(ValueReader reader, String key, int orValue)
    {
        try
        {
            // orValue is an int widened to long, so no default outside the int range can be
            // passed. "9999999999" parses as a long, while "x" gives orValue.
            return Long.parseLong(key);
        }
        catch (NumberFormatException unused)
        {
            return orValue;
        }
    }

    public static int compareStrings(ValueReader reader, String value1, String value2,
                                     boolean sortAsc)
    {
        // Nulls sort before strings when ascending and after them when descending; (null, "a",
        // true) gives -1 and (null, "a", false) gives 1.
        if (value1 == null)
        {
            if (value2 == null)
            {
                return 0;
            }
            return sortAsc ? -1 : 1;
        }
        else if (value2 == null)
        {
            return !sortAsc ? -1 : 1;
        }
        else
        {
            // Descending order swaps the operands. Case is ignored, so "Apple" and "apple" compare
            // as 0.
            return (!sortAsc) ? value2.compareToIgnoreCase(value1)
                    : value1.compareToIgnoreCase(value2);
        }
    }

    /*
     * The same bodies under the names the readers call them by.
     */
    public static int readInt(ValueReader reader, String key)
    {
        return getInt(reader, key);
    }

    public static int readInt(ValueReader reader, String key, int orValue)
    {
        return parseIntOr(reader, key, orValue);
    }

    public static long readLong(ValueReader reader, String key)
    {
        return getLong(reader, key);
    }

    public static long readLong(ValueReader reader, String key, int orValue)
    {
        return parseLongOr(reader, key, orValue);
    }
}
