package com.vmware.vcac.platform.metrics;

/**
 * Measures how long an operation takes; each measurement is logged by {@link MetricsLogger} when it is stopped.
 */
public final class Timer {

    private final String name;

    private Timer(String name) {
        this.name = name;
    }

    /**
     * @param name name of the metric, e.g. the measuring class
     */
    public static Timer timer(String name) {
        return new Timer(name);
    }

    /**
     * Starts a measurement.
     *
     * @param pairs what qualifies the measurement, e.g. {@code mp("method", "authenticate")}
     * @return the running measurement; {@link Context#stop()} ends and logs it
     */
    public Context time(MetricsLogger.MetricPair... pairs) {
        return new Context(name, pairs);
    }

    /**
     * A running measurement.
     */
    public static final class Context {
        private final String name;
        private final MetricsLogger.MetricPair[] pairs;
        private final long start = System.nanoTime();

        private Context(String name, MetricsLogger.MetricPair[] pairs) {
            this.name = name;
            this.pairs = pairs;
        }

        /**
         * Ends the measurement and logs its duration.
         */
        public void stop() {
            MetricsLogger.logDuration(name, System.nanoTime() - start, pairs);
        }
    }
}
