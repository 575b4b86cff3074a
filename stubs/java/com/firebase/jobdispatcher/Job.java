// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher, not served): a job description
// (service, tag, trigger window, recurrence, constraints, retry strategy) and its Builder. A Job travels to its
// JobService inside the alarm's Intent as a Bundle. Written from this app's callers.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {
    private final String service;
    private final String tag;
    private final boolean recurring;
    private final boolean replaceCurrent;
    private final int lifetime;
    private final JobTrigger trigger;
    private final RetryStrategy retryStrategy;
    private final int[] constraints;

    private Job(Builder b) {
        service = b.service;
        tag = b.tag;
        recurring = b.recurring;
        replaceCurrent = b.replaceCurrent;
        lifetime = b.lifetime;
        trigger = b.trigger;
        retryStrategy = b.retryStrategy;
        constraints = b.constraints;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public boolean isRecurring() {
        return recurring;
    }

    public boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    public JobTrigger getTrigger() {
        return trigger;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    /** Whether the constraints ask for a network of the given Constraint kind. */
    boolean requires(int constraint) {
        for (int c : constraints) {
            if ((c & constraint) != 0) {
                return true;
            }
        }
        return false;
    }

    Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("service", service);
        b.putString("tag", tag);
        b.putBoolean("recurring", recurring);
        b.putBoolean("replaceCurrent", replaceCurrent);
        b.putInt("lifetime", lifetime);
        b.putInt("windowStart", trigger.getWindowStart());
        b.putInt("windowEnd", trigger.getWindowEnd());
        b.putInt("retryPolicy", retryStrategy.getPolicy());
        b.putIntArray("constraints", constraints);
        return b;
    }

    static Job fromBundle(Bundle b) {
        Builder builder = new Builder();
        builder.service = b.getString("service");
        builder.tag = b.getString("tag");
        builder.recurring = b.getBoolean("recurring");
        builder.replaceCurrent = b.getBoolean("replaceCurrent");
        builder.lifetime = b.getInt("lifetime", Lifetime.UNTIL_NEXT_BOOT);
        builder.trigger = new JobTrigger(b.getInt("windowStart"), b.getInt("windowEnd"));
        builder.retryStrategy = b.getInt("retryPolicy") == RetryStrategy.RETRY_POLICY_LINEAR
                ? RetryStrategy.DEFAULT_LINEAR : RetryStrategy.DEFAULT_EXPONENTIAL;
        int[] constraints = b.getIntArray("constraints");
        builder.constraints = constraints != null ? constraints : new int[0];
        return builder.build();
    }

    public static final class Builder {
        private String service;
        private String tag;
        private boolean recurring;
        private boolean replaceCurrent;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        /**
         * The default trigger here is a 0–30 second execution window. The public library's Builder
         * defaults to Trigger.NOW.
         */
        private JobTrigger trigger = Trigger.executionWindow(0, 30);
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int[] constraints = new int[0];

        Builder() {
        }

        public Builder setService(Class<? extends JobService> serviceClass) {
            service = serviceClass.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints.clone();
            return this;
        }

        /**
         * This stub checks only for a missing service and an empty tag, and throws
         * IllegalArgumentException. The public library validates through its ValidationEnforcer,
         * which throws ValidationEnforcer.ValidationException.
         */
        public Job build() {
            if (service == null) {
                throw new IllegalArgumentException("A job needs a service");
            }
            if (tag == null || tag.isEmpty()) {
                throw new IllegalArgumentException("A job needs a tag");
            }
            return new Job(this);
        }
    }
}
