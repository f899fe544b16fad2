package anim.curve;

/**
 * MediaSource.load assigns only ST_SOLID or ST_COMPITEM, never ST_NONE.
 */
public enum SourceType {

    ST_NONE,
    ST_SOLID,
    ST_COMPITEM;

}
