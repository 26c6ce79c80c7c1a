/*
 * Wraps an executor service so that closing it shuts the service down and blocks until every task
 * has finished.
 */
package de.sytavia.sst.shared.runtime;

import de.sytavia.sst.shared.lang.AutoCloseableReference;
import de.sytavia.sst.shared.lang.LangUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class AutoCloseableExecutorService<S extends ExecutorService> extends AutoCloseableReference<S,InterruptedException> {
	public AutoCloseableExecutorService(S executorService) {
		super(executorService);
	}
	@Override
	public void close() throws InterruptedException {
		ExecutorService s=get();
		if(s!=null) {
			Throwable t=null;
			try {
				s.shutdown();
			}catch(Throwable e) {
				t=e;
			}
			try {
				// Long.MAX_VALUE days is in effect a wait without limit.
				s.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			}catch(Throwable e) {
				// A failed wait, including interruption, is thrown, or suppressed by a shutdown
				// failure.
				if(t!=null) t.addSuppressed(e);
				else t=e;
			}
			if(t!=null) {
				// A collected failure goes to LangUtils.throwTyped with InterruptedException as
				// the declared type.
				LangUtils.throwTyped(t,InterruptedException.class);
			}
		}
	}
}
