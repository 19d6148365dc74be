package com.vmware.vcac.platform.rest.client.support;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls an operation and calls it again while it fails with an expected exception, until a wait time is spent.
 *
 * @param <T> result type
 */
public class RetriableOperation<T> {

    private static final Logger logger = LoggerFactory.getLogger(RetriableOperation.class);

    private static final long RETRY_INTERVAL_IN_MILLIS = 500;

    private final Callable<T> operation;
    private Class<? extends Exception> expectedException;
    private long waitInMillis;

    public RetriableOperation(Callable<T> operation) {
        this.operation = operation;
    }

    /**
     * @param seconds how long to keep retrying; 0 (the default) calls the operation once
     */
    public RetriableOperation<T> waitInSecondsFor(int seconds) {
        this.waitInMillis = TimeUnit.SECONDS.toMillis(seconds);
        return this;
    }

    /**
     * @param exceptionType the exception (and its subclasses) on which the operation is retried
     */
    public RetriableOperation<T> retryOnExpectedException(Class<? extends Exception> exceptionType) {
        this.expectedException = exceptionType;
        return this;
    }

    /**
     * @return the result of the first call that succeeds
     * @throws RuntimeException the last failure: as it is if unchecked, else wrapped
     */
    public T call() {
        long deadline = System.currentTimeMillis() + waitInMillis;
        while (true) {
            try {
                return operation.call();
            } catch (Exception e) {
                long remaining = deadline - System.currentTimeMillis();
                if (expectedException == null || !expectedException.isInstance(e) || remaining <= 0
                        || !pause(Math.min(RETRY_INTERVAL_IN_MILLIS, remaining), e)) {
                    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                }
            }
        }
    }

    /**
     * @return false if interrupted
     */
    private static boolean pause(long millis, Exception failure) {
        logger.debug("Operation failed, retrying in {} ms: {}", millis, failure.toString());
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
