package com.vmware.vcac.platform.metrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes measurements to the log (logger {@code com.vmware.vcac.platform.metrics.MetricsLogger}, level DEBUG).
 */
public final class MetricsLogger {

    private static final Logger logger = LoggerFactory.getLogger(MetricsLogger.class);

    private MetricsLogger() {
    }

    /**
     * @return a name/value pair that qualifies a measurement
     */
    public static MetricPair mp(String name, String value) {
        return new MetricPair(name, value);
    }

    /**
     * Logs a measured duration of the named metric with the pairs that qualify it.
     */
    public static void logDuration(String metric, long durationInNanos, MetricPair... pairs) {
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(metric);
            for (MetricPair pair : pairs) {
                sb.append(' ').append(pair);
            }
            logger.debug("{} duration={}ms", sb, durationInNanos / 1000000.0);
        }
    }

    /**
     * A name/value pair qualifying a measurement, e.g. the method measured.
     */
    public static final class MetricPair {
        private final String name;
        private final String value;

        private MetricPair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
