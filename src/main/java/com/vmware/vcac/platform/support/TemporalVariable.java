/*
 * Caches a value produced by the subclass's newValue, and get regenerates it once it is missing or
 * older than the timeout in milliseconds; a negative timeout keeps it forever.
 */
package com.vmware.vcac.platform.support;

public abstract class TemporalVariable<T> {

    protected T     value;
    private long    timeout;
    protected long    lastNewValueReturnedAt;

    public TemporalVariable(long timeoutMs) {
        this.timeout = timeoutMs;
    }

    public synchronized boolean isValid() {
        return !isEmpty() && !isExpired();
    }

    public boolean isEmpty() {
        return (this.value == null);
    }

    public synchronized T get() {
        if (! isValid()) {
            T newValue = newValue();
            if (newValue!=null) {
                this.value = newValue;
            }
            // The timestamp advances even when newValue returns null, so the old value is served
            // for another full timeout.
            this.lastNewValueReturnedAt = System.currentTimeMillis();
        }
        return this.value;
    }

    abstract public T newValue();

    protected boolean isExpired() {
        if (this.timeout < 0) {
            //Value does not expire
            return false;
        }
        // With a timeout of 1000 and a refresh at 5000, the value stays valid through 6000 and
        // expires at 6001.
        return (System.currentTimeMillis() > (lastNewValueReturnedAt + timeout));
    }
}
