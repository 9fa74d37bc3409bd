package ru.pelraro.mailapp.experiment;

import android.text.TextUtils;

import ru.pelraro.config.ConfigurationRepository;

/**
 * Open only for a user the experiment (omicron) configuration has put into a segment.
 */
class ExperimentGate implements Gate {

    private final ContextHolder contextHolder;

    public ExperimentGate(ContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    @Override
    public boolean isOpen() {
        String segment = ConfigurationRepository.from(contextHolder.getContext()).getConfiguration().getSegment();
        return !TextUtils.isEmpty(segment);
    }
}
