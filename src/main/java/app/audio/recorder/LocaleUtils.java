/*
 * Answers questions about the JVM default locale, reading it again on every call so a locale
 * change shows up at once. Most checks compare only the language code; the two Portuguese checks
 * also compare the country. getLegacyLanguageCode maps the locale to a three-letter code.
 */
package app.audio.recorder;

import java.util.Locale;

public class LocaleUtils {
    public static String getLocale() {
        return getLocaleString();
    }

    /**
     * English and any unlisted language give "enu". Chinese gives "chs" only for CN, and "cht" for
     * TW, HK, any other country or no country. Spanish gives "esp" for any country, and Portuguese
     * gives "ptb" for BR and "ptg" otherwise.
     */
    @Deprecated
    public static String getLegacyLanguageCode() {
        Locale currentLocale = Locale.getDefault();
        String currentLang = currentLocale.getLanguage();
        String currentCountry = currentLocale.getCountry();
        String legacyCode = "enu";
        if (currentLang.equals(Locale.ENGLISH.getLanguage())) {
            // English keeps the default code.
        } else if (currentLang.equals(Locale.CHINESE.getLanguage())) {
            if (currentCountry.equals(Locale.TRADITIONAL_CHINESE.getCountry()) || currentCountry.equals("HK")) {
                legacyCode = "cht";
            } else if (currentCountry.equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
                return "chs";
            } else {
                legacyCode = "cht";
            }
        } else if (currentLang.equals(Locale.GERMAN.getLanguage())) {
            legacyCode = "deu";
        } else if (currentLang.equals("es")) {
            legacyCode = "esp";
        } else if (currentLang.equals(Locale.FRENCH.getLanguage())) {
            legacyCode = "fra";
        } else if (currentLang.equals(Locale.ITALIAN.getLanguage())) {
            legacyCode = "ita";
        } else if (currentLang.equals(Locale.JAPANESE.getLanguage())) {
            legacyCode = "jpn";
        } else if (currentLang.equals(Locale.KOREAN.getLanguage())) {
            legacyCode = "kor";
        } else if (currentLang.equals("pt")) {
            if (currentCountry.equals("BR")) {
                legacyCode = "ptb";
            } else {
                legacyCode = "ptg";
            }
        } else if (currentLang.equals("ru")) {
            legacyCode = "rus";
        }
        return legacyCode;
    }

    /**
     * Locale.toString joins language and country with an underscore, as in "en_US", or gives just
     * "en" when no country is set.
     */
    public static String getLocaleString() {
        return Locale.getDefault().toString();
    }

    public static boolean isCzech() {
        return Locale.getDefault().getLanguage().equals("cs");
    }

    /**
     * Locale.CHINESE has language "zh", so this is true for every Chinese region.
     */
    public static boolean isChinese() {
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
    }

    public static boolean isGerman() {
        return Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage());
    }

    public static boolean isSpanish() {
        return Locale.getDefault().getLanguage().equals("es");
    }

    public static boolean isFrench() {
        return Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage());
    }

    /**
     * Compares against "in", the older ISO code that Locale normalizes Indonesian to.
     */
    public static boolean isIndonesian() {
        return Locale.getDefault().getLanguage().equals("in");
    }

    public static boolean isItalian() {
        return Locale.getDefault().getLanguage().equals(Locale.ITALIAN.getLanguage());
    }

    public static boolean isJapanese() {
        return Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage());
    }

    public static boolean isKorean() {
        return Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage());
    }

    public static boolean isDutch() {
        return Locale.getDefault().getLanguage().equals("nl");
    }

    public static boolean isPolish() {
        return Locale.getDefault().getLanguage().equals("pl");
    }

    /**
     * A plain "pt" locale with no country matches neither this check nor isPortuguesePortugal.
     */
    public static boolean isBrazilianPortuguese() {
        return Locale.getDefault().getLanguage().equals("pt") && Locale.getDefault().getCountry().equals("BR");
    }

    public static boolean isPortuguesePortugal() {
        return Locale.getDefault().getLanguage().equals("pt") && Locale.getDefault().getCountry().equals("PT");
    }

    public static boolean isRussian() {
        return Locale.getDefault().getLanguage().equals("ru");
    }

    public static boolean isSwedish() {
        return Locale.getDefault().getLanguage().equals("sv");
    }

    public static boolean isThai() {
        return Locale.getDefault().getLanguage().equals("th");
    }

    public static boolean isTurkish() {
        return Locale.getDefault().getLanguage().equals("tr");
    }

    public static boolean isVietnamese() {
        return Locale.getDefault().getLanguage().equals("vi");
    }
}
