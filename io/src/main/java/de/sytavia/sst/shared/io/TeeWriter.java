/*
 * Duplicates every character written or appended, sending it first to an optional branch writer
 * and then to the wrapped writer through ProxyWriter. Each operation is synchronized on the
 * TeeWriter instance. Flushing reaches both writers. Closing closes the branch only when
 * requested, and closes the wrapped writer in every case.
 */
package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.output.ProxyWriter;

/**
 * A writer, which passes its input-characters to its wrapped writer and to an additional <i>branch</i>.
 * This branch is optional; if it is null, the wrapped writer is used exclusively.
 *
 */
public class TeeWriter
extends ProxyWriter {
    
    /**
     * May be null, in which case every override only forwards to the wrapped writer.
     */
    private final Writer branch;
    /**
     * Whether close also closes the branch.
     */
    private final boolean closeBranch;

    public TeeWriter(Writer wrappee, Writer branch, boolean closeBranch) {
        super(wrappee);
        this.branch = branch;
        this.closeBranch = closeBranch;
    }
    
    /**
     * The branch receives the char before the wrapped writer, so if the branch throws, the wrapped
     * writer gets nothing for this call; the other write and append overrides keep the same order.
     */
    @Override
    public synchronized Writer append(char c) throws IOException {
        if (branch != null) {
            branch.append(c);
        }
        return super.append(c);
    }
    
    @Override
    public synchronized Writer append(CharSequence csq)
    throws IOException {
    
        if (branch != null) {
            branch.append(csq);
        }
        return super.append(csq);
    }
    
    @Override
    public synchronized Writer append(CharSequence csq, int start, int end)
    throws IOException {
        
        if (branch != null) {
            branch.append(csq, start, end);
        }
        return super.append(csq, start, end);
    }
    
    @Override
    public synchronized void write(char[] chars) throws IOException {
        if (branch != null) {
            branch.write(chars);
        }
        super.write(chars);
    }

    @Override
    public synchronized void write(char[] chars, int off, int len)
    throws IOException {
    
        if (branch != null) {
            branch.write(chars, off, len);
        }
        super.write(chars, off, len);
    }

    @Override
    public synchronized void write(int value) throws IOException {
        if (branch != null) {
            branch.write(value);
        }
        super.write(value);
    }

    @Override
    public synchronized void write(String str) throws IOException {
        if (branch != null) {
            branch.write(str);
        }
        super.write(str);
    }

    @Override
    public synchronized void write(String str, int off, int len)
    throws IOException {
    
        if (branch != null) {
            branch.write(str, off, len);
        }
        super.write(str, off, len);
    }
    
    /**
     * Flushes the branch first; a failure there skips flushing the wrapped writer.
     */
    @Override
    public synchronized void flush() throws IOException {
        if (branch != null) {
            branch.flush();
        }
        super.flush();
    }
    
    /**
     * The finally block closes the wrapped writer even when closing the branch throws; that
     * exception still propagates unless closing the wrapped writer throws too.
     */
    @Override
    public synchronized void close() throws IOException {
        try {
            if (closeBranch && branch != null) {
                branch.close();
            }
        } finally {
            super.close();
        }
    }

}
