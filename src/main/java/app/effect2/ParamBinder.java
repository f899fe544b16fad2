/*
 * Abstract base that holds the uniform name for a parameter's shader binding; subclasses implement
 * load, bind, release and update.
 */
package app.effect2;

abstract public class ParamBinder {

    public String uniformName;

    public ParamBinder(String uniformName) {
        this.uniformName = uniformName;
    }

    abstract public void load(boolean isOnRenderThread);

    abstract public void bind(int program);

    abstract public void release();

    abstract public void update();
}
