/*
 * Two slant values; TextData.parseFontSlant picks ETFS_ITALIC whenever "Italic" appears.
 */
package anim.curve;

//******************************************************************************
/** Font slant declaration. */
public enum FontSlant {
    ETFS_NORMAL,
    ETFS_ITALIC;

}
