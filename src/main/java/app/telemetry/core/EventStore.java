package app.telemetry.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The events not sent yet, kept in order in a file (one JSON line each) so they survive a
 * restart until an upload takes them.
 */
public class EventStore {

    private final File file;
    private final List<String> lines = new ArrayList<>();

    public EventStore(Context context) {
        file = new File(context.getFilesDir(), "telemetry_events.jsonl");
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
                // an unreadable store starts empty
            }
        }
    }

    public synchronized void add(String key, String data, long time) {
        lines.add(new Event(key, data, time).serialize());
        save();
    }

    public synchronized int count() {
        return lines.size();
    }

    public synchronized List<Event> readAll() {
        List<Event> events = new ArrayList<>();
        for (String line : lines) {
            Event e = Event.parse(line);
            if (e != null) {
                events.add(e);
            }
        }
        return events;
    }

    /** The stored events as sent, oldest first. */
    public synchronized String[] peek() {
        return lines.toArray(new String[0]);
    }

    public synchronized void remove(String serialized) {
        if (lines.remove(serialized)) {
            save();
        }
    }

    public synchronized void removeAll(List<Event> events) {
        for (Event e : events) {
            lines.remove(e.serialize());
        }
        save();
    }

    private void save() {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (String line : lines) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // kept in memory; written again with the next change
        }
    }
}
