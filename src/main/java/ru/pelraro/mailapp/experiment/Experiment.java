/*
 * Runs one of two Runnables depending on whether an experiment is enabled: action when the gate is
 * open and the filter accepts, fallbackAction otherwise. Instances come only from the builder
 * returned by builder. It collects a name, string conditions and the two actions, then wires a
 * gate over the context and a filter chain wrapped in TestHookFilter. start builds and executes in
 * one step.
 */
package ru.pelraro.mailapp.experiment;

import android.content.Context;
import android.text.TextUtils;

/**
 * Simple builder for experiment condition and action
 */
public class Experiment {

    private final Runnable fallbackAction;
    private final Runnable action;
    private final Gate gate;
    private final ExperimentFilter filter;
    private final String name;

    private Experiment(String name, Runnable fallbackAction, Runnable action, Gate gate, ExperimentFilter filter) {
        this.fallbackAction = fallbackAction;
        this.action = action;
        this.gate = gate;
        this.filter = filter;
        this.name = name;
    }

    public static ExperimentBuilder builder(Context context) {
        return new ExperimentBuilderImpl(context);
    }

    public void execute() {
        // && short-circuits, so the filter is not consulted when the gate is closed.
        if (gate.isOpen() && filter.accept()) {
            action.run();
        } else {
            fallbackAction.run();
        }
    }


    public static abstract class ExperimentBuilder {
        /**
         * Sets name of experiment.
         * @param name - name of experiment
         */
        public abstract ExperimentBuilder setName(String name);

        /**
         * Add condition for filter
         * @param condition - condition to match
         */
        public abstract ExperimentBuilder addCondition(String condition);

        /**
         * Set action to execute when condition match
         * @param action - action for execute when all condition match
         */
        public abstract ExperimentBuilder setAction(Runnable action);

        /**
         * Set action to execute when condition not match
         * @param fallbackAction - action for execute when conditions not match
         */
        public abstract ExperimentBuilder setFallbackAction(Runnable fallbackAction);

        /**
         * Build {@link Experiment} with configured action and condition
         * @return builded experiment
         */
        public abstract Experiment build();

        /**
         * Build and start experiment
         */
        public final void start() {
            // Each call builds a new Experiment with a new TestHookFilter, so the test-hook
            // preference is read again on every start.
            build().execute();
        }
    }

    private static class ExperimentBuilderImpl extends ExperimentBuilder {
        private String name;
        private Runnable fallbackAction;
        private Runnable action;
        /**
         * Neither filter is ever null: both start as accept-all, and addCondition only replaces
         * filter.
         */
        private ExperimentFilter baseFilter = new AlwaysAcceptFilter();
        private ExperimentFilter filter = new AlwaysAcceptFilter();
        private Context context;

        public ExperimentBuilderImpl(Context context) {
            this.context = context;
        }

        @Override
        public ExperimentBuilder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public ExperimentBuilder addCondition(String condition) {
            NameFilter nameFilter = new NameFilter(condition);
            // The first condition replaces the accept-all placeholder instead of chaining to it,
            // and later ones nest. After conditions a, b and c the filter is
            // ChainedFilter(ChainedFilter(a, b), c), each being a NameFilter.
            if (filter instanceof AlwaysAcceptFilter) {
                filter = nameFilter;
            } else {
                filter = new ChainedFilter(filter, nameFilter);
            }
            return this;
        }

        @Override
        public ExperimentBuilder setFallbackAction(Runnable fallbackAction) {
            this.fallbackAction = fallbackAction;
            return this;
        }

        @Override
        public ExperimentBuilder setAction(Runnable action) {
            this.action = action;
            return this;
        }

        @Override
        public Experiment build() {
            // The name must be non-empty and the action non-null; a null or empty name throws
            // before the action is checked.
            if (TextUtils.isEmpty(name)) {
                throw new IllegalStateException("Please set experiment name");
            }
            if (action == null) {
                throw new IllegalStateException("Please set experimental action");
            }
            if (fallbackAction == null) {
                // A missing fallback becomes a no-op and is stored in the builder, so later builds
                // from the same builder reuse it.
                fallbackAction = new Runnable() {
                    @Override
                    public void run() {
                        // nothing to run
                    }
                };
            }

            // TestHookFilter wraps AllOfFilter, so a forced policy overrides every condition; the
            // gate is still checked separately in execute.
            return new Experiment(name, fallbackAction, action, new ExperimentGate(new ContextHolder(context)), new TestHookFilter(context, new AllOfFilter(baseFilter, filter)));
        }
    }

}
