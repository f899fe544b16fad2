package app.media.codec;

/**
 * The licence check in front of the extra (licensed) codec components. No licence key ships with
 * the app and none is fetched, so every check refuses.
 */
final class Licenses {
    private Licenses() {
    }

    /** Throws LicenseException: the component is not licensed on this install. */
    static void check(String component) {
        throw new LicenseException(component);
    }
}
