package app.egl;

/**
 * Binds a GL object on creation and restores the previous binding on close.
 */
public abstract class GlResource implements Releasable {
    protected final int target, bindingQuery;
    private int id;

    /**
     * The previous binding is read before the new id is bound, so close() can put it back. Fields
     * are set first because both abstract calls use them.
     */
    public GlResource(int id, int target, int binding) {
        this.target = target;
        this.bindingQuery = binding;
        loadId();
        bind(id);
    }

    public void loadId() {
        id = queryBinding();
    }

    @Override
    public final void close() {
        bind(id);
    }

    public abstract int queryBinding();

    public abstract void bind(int id);
}
