package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Calls thresholdReached() once, on the first increment that takes the count above threshold;
 * resetCount() re-arms it.
 */
public abstract class ThresholdingFileWriter
extends CountingWriter {
    private final long threshold;
    private boolean thresholdReached;

    public ThresholdingFileWriter(Writer wrappee, long threshold) {
        super(wrappee);

        this.threshold = threshold;
    }
    
    protected abstract void thresholdReached() throws IOException;
    
    /**
     *
     * {@inheritDoc }
     */
    @Override
    protected synchronized void resetCount() {
        super.resetCount();
        thresholdReached = false;
    }

    /**
     *
     * @param delta increment by this value
     *
     * @return the new value of the counter
     * @throws IOException if the handling of the reached threshold fails
     */
    @Override
    protected synchronized long incrementCount(int delta) throws IOException {
        long n = super.incrementCount(delta);
        // The test is strictly greater: with threshold 100 a count of exactly 100 does not fire.
        // The flag is set before the callback, so a nested increment or an exception does not fire
        // it again.
        if (!thresholdReached && n > threshold) {
            thresholdReached = true;
            thresholdReached();
        }
        return n;
    }

}
