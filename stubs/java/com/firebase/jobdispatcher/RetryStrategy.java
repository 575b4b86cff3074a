// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher, not served): back-off for a run that
// must wait (here: a job whose network constraint is unmet when it comes due).
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final int RETRY_POLICY_EXPONENTIAL = 1;
    public static final int RETRY_POLICY_LINEAR = 2;

    /** Doubles the wait each attempt: 30 s, 60 s, 120 s ... at most one hour. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);
    /** Adds 30 s each attempt: 30 s, 60 s, 90 s ... at most one hour. */
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(RETRY_POLICY_LINEAR, 30, 3600);

    private final int policy;
    private final int initialBackoff;
    private final int maximumBackoff;

    RetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
        this.policy = policy;
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    public int getPolicy() {
        return policy;
    }

    /** Seconds to wait before attempt number {@code attempt} (1 = first retry). */
    int backoffSeconds(int attempt) {
        long wait = policy == RETRY_POLICY_LINEAR
                ? (long) initialBackoff * attempt
                : (long) initialBackoff << Math.min(attempt - 1, 20);
        return (int) Math.min(wait, maximumBackoff);
    }
}
