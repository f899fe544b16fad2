package app.render;

/**
 * Represents an output buffer and its container.
 * 
 * @param <E> the type contained in this holder.
 */
public interface BufferHolder<E> {
    /** Renders the content to a surface. */
    void render();
    
    /** Returns the self-contained data. */
    E getBuffer();
    
    /** Releases the self-contained data. */
    void release();
}
