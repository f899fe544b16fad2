/*
 * Contract for slots: advance a frame, run that as a task, release resources.
 */
package media.slot;

import java.io.IOException;
import java.util.concurrent.Callable;

public interface Slot {
    public boolean nextFrame() throws IOException;
    public Callable<Boolean> toCallable();
    public void release();
}
