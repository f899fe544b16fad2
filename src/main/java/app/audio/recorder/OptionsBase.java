/*
 * Holds a label, a priority and an enabled flag that starts false; subclasses such as TargetHolder
 * add their own payload.
 */
package app.audio.recorder;

public abstract class OptionsBase {
    public boolean enabled = false;
    public String label;
    public int priority = 0;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
