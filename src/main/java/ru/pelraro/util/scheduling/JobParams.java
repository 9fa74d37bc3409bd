package ru.pelraro.util.scheduling;

/**
 * A job with the conditions it runs under. Built with {@link Builder}.
 */
public class JobParams {

    private final Job mJob;
    private final boolean mRequiresNetwork;
    private final boolean mRequiresCharging;
    private final boolean mPersisted;
    private final boolean mReplaceCurrent;
    private final long mDelayMillis;

    private JobParams(Builder builder) {
        mJob = builder.mJob;
        mRequiresNetwork = builder.mRequiresNetwork;
        mRequiresCharging = builder.mRequiresCharging;
        mPersisted = builder.mPersisted;
        mReplaceCurrent = builder.mReplaceCurrent;
        mDelayMillis = builder.mDelayMillis;
    }

    Job getJob() {
        return mJob;
    }

    boolean isNetworkRequired() {
        return mRequiresNetwork;
    }

    boolean isChargingRequired() {
        return mRequiresCharging;
    }

    boolean isPersisted() {
        return mPersisted;
    }

    boolean isReplaceCurrent() {
        return mReplaceCurrent;
    }

    long getDelayMillis() {
        return mDelayMillis;
    }

    public static class Builder {
        private final Job mJob;
        private boolean mRequiresNetwork;
        private boolean mRequiresCharging;
        private boolean mPersisted;
        private boolean mReplaceCurrent;
        private long mDelayMillis;

        public Builder(Job job) {
            mJob = job;
        }

        public Builder setRequiresNetwork() {
            mRequiresNetwork = true;
            return this;
        }

        public Builder setRequiresCharging() {
            mRequiresCharging = true;
            return this;
        }

        /**
         * Marks the job as one to keep over a restart of the app.
         */
        public Builder setPersisted() {
            mPersisted = true;
            return this;
        }

        /**
         * Runs once; jobs are one-off unless stated otherwise.
         */
        public Builder setOneOff() {
            return this;
        }

        /**
         * A pending job of the same name is dropped for this one; without it the pending one is
         * kept and this one dropped.
         */
        public Builder setReplaceCurrent() {
            mReplaceCurrent = true;
            return this;
        }

        public Builder setDelay(int seconds) {
            mDelayMillis = Math.max(0, seconds) * 1000L;
            return this;
        }

        public JobParams build() {
            return new JobParams(this);
        }
    }
}
