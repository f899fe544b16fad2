/*
 * Pairs a listener with two string lists, added and removed, each wrapped by
 * Collections.synchronizedList, so single calls are thread-safe but iteration must still
 * synchronize on the list.
 */
package app.movie.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChangeQueue {
    public ChangeListener listener;

    public List<String> added
            = Collections.synchronizedList(new ArrayList<String>());

    public List<String> removed
            = Collections.synchronizedList(new ArrayList<String>());

    public interface ChangeListener {
    }

    public ChangeQueue(ChangeListener listener) {
        this.listener = listener;
    }
}
