/*
 * Hands out performance traces for named app operations. When the configuration disables Firebase
 * Performance, every getter returns one shared no-op trace. Otherwise traceCollections maps each
 * operation name to a queue holding a Firebase trace and a tracker trace, and the getter returns a
 * CollectingTraceWrapper over that queue. Calls for the same name reuse the same pair until one of
 * them is stopped. Stopping stops both traces, removes the entry and lets the next call build a
 * fresh pair. The map and the shared name builder are the only mutable state, and both are guarded
 * for use from several threads.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.google.firebase.perf.FirebasePerformance;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.FirebaseTraceWrapper;
import ru.pelraro.mailbox.content.MyTrackerTrace;
import ru.pelraro.mailbox.content.RangeSequenceCalculator;
import ru.pelraro.mailbox.content.TraceWrapper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logTag = "PerformanceMonitor", logLevel = Level.D)
@SuppressWarnings("WeakerAccess")
public class PerformanceMonitor {
    private static final Log LOG = Log.getLog(PerformanceMonitor.class);

    /**
     * Each operation has its own sequence calculator, which is handed to its tracker trace.
     */
    private final RangeSequenceCalculator migrationSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator newMessageSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator configLoadingSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator pullToRefreshSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator searchLocalSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator searchServerSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator sendMessageSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator registerAccountSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator loginAccountSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator openMailByPushSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator permissionsAndWelcomeSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator renderHtmlSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator domLoadedSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator loadMessageContentSequence = new RangeSequenceCalculator();
    /**
     * Shared scratch buffer for tracker trace names; it is only touched inside a synchronized
     * block.
     */
    private final StringBuilder traceNameBuilder = new StringBuilder();

    private final TraceSpec migrationTrace = new TraceSpec("migration", migrationSequence);
    private final TraceSpec newMessageTrace = new TraceSpec("new_message", newMessageSequence);
    private final TraceSpec configLoadingTrace = new TraceSpec("config_loading", configLoadingSequence);
    private final TraceSpec pullToRefreshTrace = new TraceSpec("pull_to_refresh", pullToRefreshSequence);
    private final TraceSpec searchLocalTrace = new TraceSpec("search_local", searchLocalSequence);
    private final TraceSpec searchServerTrace = new TraceSpec("search_server", searchServerSequence);
    private final TraceSpec registerAccountTrace = new TraceSpec("register_account", registerAccountSequence);
    private final TraceSpec sendMessageTrace = new TraceSpec("send_message", sendMessageSequence);

    private final TraceSpec loginAccountTrace = new TraceSpec("login_account", loginAccountSequence);
    private final TraceSpec openMailByPushTrace = new TraceSpec("open_mail_by_push", openMailByPushSequence);
    private final TraceSpec permissionsAndWelcomeTrace = new TraceSpec("permissions_and_welcome",
            permissionsAndWelcomeSequence);

    /**
     * These stages have names of their own, so each keeps a separate map entry and separate traces
     * from open_mail_by_push.
     */
    private final TraceSpec renderHtmlTrace = new TraceSpec("open_mail_by_push__render_html", renderHtmlSequence);
    private final TraceSpec domLoadedTrace = new TraceSpec("open_mail_by_push__dom_loaded", domLoadedSequence);
    private final TraceSpec loadMessageContentTrace = new TraceSpec("open_mail_by_push__load_message_content",
            loadMessageContentSequence);

    /**
     * Maps an operation name to the traces currently open for it. An entry lives from the first
     * getter call for that name until stop.
     */
    private final ConcurrentHashMap<String, Collection<TraceWrapper>> traceCollections;
    private final ConfigurationRepository performanceConfig;

    /**
     * Returns the instance registered with the Locator for this context rather than creating a new
     * one.
     */
    public static PerformanceMonitor getInstance(Context context) {
        return Locator.from(context).locate(PerformanceMonitor.class);
    }

    /**
     * Only the configuration repository is taken from the context; the trace map starts empty.
     */
    public PerformanceMonitor(Context context) {
        final Locator locator = Locator.from(context);
        performanceConfig = locator.locate(ConfigurationRepository.class);
        traceCollections = new ConcurrentHashMap<>();
    }

    /**
     * One stateless instance is enough, since every method is empty.
     */
    private final TraceWrapper noOpTrace = new NoOpTraceWrapper();

    public final TraceWrapper getConfigLoadingTrace() {
        return getTrace(configLoadingTrace);
    }

    public final TraceWrapper getMigrationTrace() {
        return getTrace(migrationTrace);
    }

    public final TraceWrapper getNewMessageTrace() {
        return getTrace(newMessageTrace);
    }

    /**
     * The flag is read on each call, so a configuration change affects traces requested
     * afterwards, not wrappers already handed out.
     */
    @NonNull
    private TraceWrapper getTrace(TraceSpec specs) {
        if (!performanceConfig.getConfiguration().isFirebasePerformanceAvailable()) {
            return noOpTrace;
        }
        return createCollectedTrace(specs);
    }

    private TraceWrapper createCollectedTrace(TraceSpec specs) {
        // putIfAbsent keeps only one queue per name even under concurrent calls, and only the
        // caller whose queue was inserted creates the two traces. Example: the first
        // getPullToRefreshTrace() inserts a queue for "pull_to_refresh" and fills it. A second
        // call before stop gets the existing queue, so both wrappers drive the same traces.
        final ConcurrentLinkedQueue<TraceWrapper> traceWrappers = new ConcurrentLinkedQueue<>();
        Collection<TraceWrapper> collection = traceCollections.putIfAbsent(
                specs.name,
                traceWrappers
        );
        if (collection == null) {
            TraceWrapper firebaseTrace = createFirebaseTrace(specs);
            TraceWrapper trackerTrace = createTrackerTrace(specs);
            collection = traceWrappers;
            collection.addAll(Arrays.asList(firebaseTrace, trackerTrace));
        }
        // The wrapper keeps the name alongside the queue so that stop and the counters can look
        // the entry up again in the shared map.
        return new CollectingTraceWrapper(
                new Pair<String, Collection<TraceWrapper>>(specs.name, collection),
                traceCollections
        );
    }

    @NonNull
    private TraceWrapper createTrackerTrace(TraceSpec specs) {
        final String traceName;
        // The builder is a shared field, so resetting and filling it must not interleave between
        // threads. For "send_message" the result is "Tracesend_messageComplete_Event".
        synchronized (traceNameBuilder) {
            traceNameBuilder.setLength(0);
            traceName = traceNameBuilder.append("Trace")
                    .append(specs.name)
                    .append("Complete_Event")
                    .toString();
        }

        return new MyTrackerTrace(traceName, specs.sequenceCalculator);
    }

    @NonNull
    private TraceWrapper createFirebaseTrace(TraceSpec specs) {
        return new FirebaseTraceWrapper(FirebasePerformance.getInstance().newTrace(specs.name));
    }

    public final TraceWrapper getPullToRefreshTrace() {
        return getTrace(pullToRefreshTrace);
    }

    public final TraceWrapper getSearchLocalTrace() {
        return getTrace(searchLocalTrace);
    }

    public final TraceWrapper getSearchServerTrace() {
        return getTrace(searchServerTrace);
    }

    public final TraceWrapper getSendMessageTrace() {
        return getTrace(sendMessageTrace);
    }

    public final TraceWrapper getRegisterAccountTrace() {
        return getTrace(registerAccountTrace);
    }

    public final TraceWrapper getLoginAccountTrace() {
        return getTrace(loginAccountTrace);
    }

    public final TraceWrapper getOpenMailByPushTrace() {
        return getTrace(openMailByPushTrace);
    }

    public final TraceWrapper getPermissionsAndWelcomeTrace() {
        return getTrace(permissionsAndWelcomeTrace);
    }

    public final TraceWrapper getLoadMessageContentTrace() {
        return getTrace(loadMessageContentTrace);
    }

    public final TraceWrapper getRenderHtmlTrace() {
        return getTrace(renderHtmlTrace);
    }

    public final TraceWrapper getDomLoadedTrace() {
        return getTrace(domLoadedTrace);
    }

    /**
     * Pairs an operation name with its sequence calculator; equality and hash code use the name
     * only.
     */
    private static class TraceSpec {
        private final String name;
        private final RangeSequenceCalculator sequenceCalculator;

        private TraceSpec(String name, RangeSequenceCalculator calculator) {
            this.name = name;
            this.sequenceCalculator = calculator;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TraceSpec)) return false;

            TraceSpec traceSpecs = (TraceSpec) o;

            return name != null ? name.equals(traceSpecs.name) : traceSpecs.name == null;

        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }

        @Override
        public String toString() {
            return name;
        }
    }


    private static final class NoOpTraceWrapper implements TraceWrapper {
        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void incrementCounter(@NonNull String counterName) {
        }

        @Override
        public void incrementCounter(@NonNull String counterName, long incrementBy) {
        }
    }

    /**
     * Fans each call out to every trace stored for its operation name. start iterates the queue
     * captured at creation, while stop and the counters look the name up in the shared map. After
     * a stop, those calls therefore act only on traces created later for that name.
     */
    private static class CollectingTraceWrapper implements TraceWrapper {
        private final Map<String, Collection<TraceWrapper>> collections;
        private final Pair<String, Collection<TraceWrapper>> entry;

        public CollectingTraceWrapper(Pair<String, Collection<TraceWrapper>> entry,
                                      Map<String, Collection<TraceWrapper>> collections) {
            this.collections = collections;
            this.entry = entry;
        }

        @Override
        public void start() {
            for (TraceWrapper wrapper : entry.second) {
                wrapper.start();
            }
        }

        @Override
        public void stop() {
            // Drains the queue, stopping each trace, then removes the name so the next getter
            // builds new traces; when there is no entry, nothing happens.
            final Collection<TraceWrapper> startedTraces = collections.get(entry.first);
            if (startedTraces != null) {
                final Iterator<TraceWrapper> iterator = startedTraces.iterator();
                while (iterator.hasNext()) {
                    final TraceWrapper wrapper = iterator.next();
                    wrapper.stop();
                    iterator.remove();
                }
                collections.remove(entry.first);
            }
        }

        @Override
        public void incrementCounter(@NonNull String counterName, long incrementBy) {
            // No entry means the traces for this name have been stopped, so the increment is
            // dropped.
            final Collection<TraceWrapper> strings = collections.get(entry.first);
            if (strings == null) {
                return;
            }
            for (final TraceWrapper trace : strings) {
                trace.incrementCounter(counterName, incrementBy);
            }
        }

        @Override
        public void incrementCounter(@NonNull String counterName) {
            final Collection<TraceWrapper> strings = collections.get(entry.first);
            if (strings == null) {
                return;
            }
            for (final TraceWrapper trace : strings) {
                trace.incrementCounter(counterName);
            }
        }
    }
}
