package ru.pelraro.mailapp.experiment;

/**
 * Chain of alternative conditions: accepts when the chain so far or the next condition accepts.
 */
class ChainedFilter implements ExperimentFilter {

    private final ExperimentFilter chain;
    private final ExperimentFilter next;

    public ChainedFilter(ExperimentFilter chain, ExperimentFilter next) {
        this.chain = chain;
        this.next = next;
    }

    @Override
    public boolean accept() {
        return chain.accept() || next.accept();
    }
}
