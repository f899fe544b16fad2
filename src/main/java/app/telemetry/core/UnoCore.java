/*
 * Runs one process-wide telemetry engine reached through the provider's getImpl, which returns the
 * holder's single instance. init must come first: it validates its inputs, builds the store,
 * config, session and recorder once, and asks the session for an upload config whose callback
 * starts a periodic tick. onStart and onStop count started activities, starting the session timer
 * on the first and ending the session, with a final flush, on the last. recordEvent stores an
 * event and flushes early when the estimated pending size exceeds the batch limit, while tick
 * reports elapsed time and flushes only while an activity is started.
 */
package app.telemetry.core;

import android.content.Context;
import android.util.Log;

import app.analytics3.AnalyticsProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class UnoCore {

    public static final AnalyticsProvider provider = new DefaultProvider();

    public static final class DefaultProvider extends AnalyticsProvider {

        @Override
        public UnoCore getImpl() {
            return InstanceHolder.INSTANCE;
        }
    }

    public static class InstanceHolder {
        /**
         * Created on first access of InstanceHolder, which class initialization makes thread-safe
         * without locking.
         */
        public static final UnoCore INSTANCE = new UnoCore();
    }

    public EventRecorder recorder;
    public ScheduledExecutorService scheduler;
    /**
     * Nanosecond timestamp of the last elapsedSeconds call or timer start; set to 0 when a session
     * ends.
     */
    public long lastNanos;
    public long initNanos;

    public EventStore store;
    public UploadConfig config;
    public Session session = new Session();
    /**
     * Number of onStart calls not yet matched by onStop; the session runs while it is above zero.
     */
    public int activityCount;

    /**
     * Static, so it is shared by every UnoCore instance and checked when init is repeated.
     */
    public static String deviceId;

    public UnoCore() {
        // A single worker thread runs every scheduled tick.
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * init UnoCore
     */
    public synchronized void init(
            Context context, String serverURL,
            String deviceId, Map<String, Object> commonParams) {

        if (context == null) {
            throw new IllegalArgumentException("valid context is required");
        }
        if (!isValidUrl(serverURL)) {
            throw new IllegalArgumentException("valid serverURL is required");
        }

        if (deviceId == null || deviceId.length() == 0) {
            throw new IllegalArgumentException("valid deviceID is required");
        }

        // check that this is a reinit with the same data
        if (recorder != null) {
            // A repeated init is allowed only with the same Context instance (compared by
            // reference), an equal URL and the same device ID; commonParams is not compared.
            if (session.getContext() != context
                    || !session.getServerUrl().equals(serverURL)
                    || (UnoCore.deviceId != null && !UnoCore.deviceId.equals(deviceId))) {
                throw new IllegalStateException("UNOCore cannot be reinitialized with different values");
            }
        }

        // Setup runs once; a repeated init with matching values changes nothing.
        if (recorder == null) {
            UnoCore.deviceId = deviceId;
            store = new EventStore(context);
            config = new UploadConfig();
            session.setContext(context);
            session.setServerUrl(serverURL);
            session.setStore(store);
            Session.setDeviceId(deviceId);
            session.setCommonParams(commonParams);
            recorder = new EventRecorder(store);
            // Start point that scheduleFlush measures its first delay from.
            initNanos = System.nanoTime();
            session.load();
            session.fetchConfig(new EventUploader.ConfigCallback() {
                @Override
                public void onLoaded(UploadConfig uploadConfig) {
                    config = uploadConfig;
                    // Ticking is scheduled whether the config loads or fails; on failure the
                    // default UploadConfig values apply.
                    scheduleFlush();
                }

                @Override
                public void onFailed(Exception e) {
                    // 'flush' will be called by schedule
                    scheduleFlush();
                }
            });
        }
    }

    public static boolean isValidUrl(String url) {
        boolean result = false;
        if (url != null && url.length() > 0) {
            try {
                // Only the parse matters: any string java.net.URL accepts passes, while null or
                // empty returns false without parsing.
                URL ignore = new URL(url);
                result = true;
            } catch (MalformedURLException ex) {
            }
        }
        return result;
    }

    public synchronized void onStart() {
        Log.v("UNOCore", "onStart activityCount:" + activityCount);
        if (recorder == null) {
            throw new IllegalStateException("init must be called before onStart");
        }

        activityCount++;
        // Only the first of nested starts starts the timer.
        if (activityCount == 1) {
            startTimer();
        }
    }

    public void startTimer() {
        lastNanos = System.nanoTime();
        session.start();
    }

    public synchronized void onStop() {
        Log.v("UNOCore", "onStop activityCount:" + activityCount);
        if (recorder == null) {
            throw new IllegalStateException("init must be called before onStop");
        }
        if (activityCount == 0) {
            throw new IllegalStateException("must call onStart before onStop");
        }
        activityCount--;
        // the session ends once no activity of this application is started
        if (activityCount == 0) {
            endSession();
        }
    }

    /**
     * Called under onStop's lock when the last activity stops; remaining events are flushed so
     * they do not wait for a later tick.
     */
    public void endSession() {
        session.stop(elapsedSeconds());
        lastNanos = 0;
        // send all left data
        if (recorder.pendingCount() > 0)
            this.flush();
    }


    public synchronized void tick() {
        // Scheduled ticks while no activity is started do nothing, so elapsed time is reported
        // only during a session.
        if (activityCount > 0) {
            session.tick(elapsedSeconds());
            if (recorder.pendingCount() > 0)
                flush();
        }
    }

    public synchronized void recordEvent(final String key, final String data) {
        if (recorder == null) {
            throw new IllegalStateException("init must be called before recordEvent");
        }
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("valid key is required");
        }
        recorder.record(key, data);
        flushIfFull();
    }

    public int elapsedSeconds() {
        long newNanos = System.nanoTime();
        long delta = newNanos - lastNanos;
        lastNanos = newNanos;
        // Rounds to the nearest second, e.g. a delta of 2,600,000,000 ns gives 3; updating
        // lastNanos makes consecutive calls measure separate intervals.
        return (int) Math.round((double) delta / 1000000000);
    }

    public final int sendBatch(List<Event> eventList) {
        // The limit is in bytes: the default 1024 KB gives 1,048,576. Returns how many events from
        // the front of the list were sent.
        return session.upload(eventList, config.getMaxBatchKb() * 1024);
    }

    public void flush() {
        List<Event> eventList = store.readAll();
        final int total = eventList.size();
        // i advances by each batch's sent count, e.g. 250 events sent as 100, 100 and 50 take
        // three calls starting at 0, 100 and 200.
        for (int i = 0; i < total; ) {
            final int sent = sendBatch(eventList.subList(i, total));
            if (sent <= 0) {
                // invalid json, skip the remaining events
                Log.e("UNOCore", "Drop events caused by json error!!");
                break;
            }
            i += sent;
        }
    }

    public void flushIfFull() {
        // estimateSize turns the pending event count into a size compared against the batch byte
        // limit.
        final int total = session.estimateSize(recorder.pendingCount());
        final int maxSize = config.getMaxBatchKb() * 1024;

        if (total > maxSize) {
            flush();
        }
    }

    public void scheduleFlush() {
        final long delayNanos = System.nanoTime() - initNanos;
        // The first tick is due sessionTimeout seconds after init but at least 1 second away: with
        // the default 10 and a config arriving after 3 s it waits 7 s, after 12 s it waits 1 s.
        // Later ticks come reportInterval seconds (600 by default) after each one ends.
        final long initDelay = Math.max(1, config.getSessionTimeout() - TimeUnit.NANOSECONDS.toSeconds(delayNanos));
        scheduler.scheduleWithFixedDelay(new Runnable() {
                                             @Override
                                             public void run() {
                                                 tick();
                                             }
                                         }, initDelay,
                config.getReportInterval(), TimeUnit.SECONDS);
    }
}
