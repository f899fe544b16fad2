package app.core.video;

/**
 * Something that holds native or GL memory and must be released by its owner.
 */
public interface Resource {

    void release();
}
