/*
 * Runs an external program once per combination of variable values taken from system properties,
 * copying its output to this JVM's standard streams. Properties named
 * ApplicationBatchExecutor.variable.<name> are split by tokenize into value lists, and
 * ApplicationBatchExecutor.variableOrder.<name> sets each list's position. For each combination
 * prepareApplication builds the process, which is kept in a shared set so close can destroy it. A
 * small daemon pool copies the output and, when a timeout is set, watches the run time;
 * exitCodeMeansError judges the exit code.
 */
package de.sytavia.sst.shared.runtime;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ApplicationBatchExecutor implements Closeable {
	private static final Log log=LogFactory.getLog(ApplicationBatchExecutor.class);
	private static final String SYSTEM_PROPERTY_BASE=ApplicationBatchExecutor.class.getSimpleName()+"."; //NOI18N
	private static final String VARIABLE_SYSTEM_PROPERTY_BASE=SYSTEM_PROPERTY_BASE+"variable."; //NOI18N
	private static final String VARIABLE_ORDER_SYSTEM_PROPERTY_BASE=SYSTEM_PROPERTY_BASE+"variableOrder."; //NOI18N
	private boolean terminateOnError=false;
	private final ExecutorService executorService;
	/**
	 * Identity set of started, not yet finished processes; null once close has run, which makes
	 * any later start destroy its process at once.
	 */
	private Set<Process> /*internal*/runningProcesses;
	private final long processTimeout;
	protected ApplicationBatchExecutor(boolean terminateOnError) {
		this(terminateOnError,0);
	}
	protected ApplicationBatchExecutor(boolean terminateOnError, int processTimeoutS) {
		this.terminateOnError=terminateOnError;
		// Given in seconds and kept in milliseconds; zero means no watcher is started.
		this.processTimeout=processTimeoutS *1000;
		// At most four tasks run at once: with a SynchronousQueue and AbortPolicy, an execute
		// while four are busy throws RejectedExecutionException. Each run uses two copy tasks,
		// plus a watcher when a timeout is set. The threads are daemons, so they do not keep the
		// JVM alive.
		this.executorService=new ThreadPoolExecutor(0,4,Long.MAX_VALUE,TimeUnit.MILLISECONDS,new SynchronousQueue<>(),r->{Thread t=new Thread(r,"ApplicationOutputHandler"); t.setDaemon(true); return t;},new ThreadPoolExecutor.AbortPolicy()); 
		this.runningProcesses=Collections.newSetFromMap(new IdentityHashMap<>());
	}
	protected abstract List<String> tokenize(String value) throws Exception;
	protected abstract ProcessBuilder prepareApplication(Map<String,String> variables,String[] args) throws Exception;
	protected boolean exitCodeMeansError(int code) {
		return code!=0;
	}
	/**
	 * One value list per variable, stepped like an odometer digit; order decides its place, lowest
	 * first.
	 */
	private static class Variable implements Comparable<Variable> {
		final String name;
		final int order;
		private final String[] values;
		private int index;
		private Variable(String name, int order, List<String> values) {
			this.name=name;
			this.order=order;
			this.values=values.toArray(new String[values.size()]);
			this.index=0;
		}
		@Override
		public int compareTo(Variable o) {
			return this.order-o.order;
		}
		String get() {
			return this.values[this.index];
		}
		/**
		 * Moves to the next value and returns true when it wraps back to the first, telling the
		 * caller to advance the next variable too.
		 */
		boolean next() {
			index++;
			if(index==values.length) {
				index=0;
				return true;
			}
			return false;
		}
		int count() {
			return values.length;
		}
		@Override
		public String toString() {
			return "var["+name+"]";
		}
	}
	/**
	 * Pumps one process stream into a JVM stream and closes only the input side, leaving
	 * System.out and System.err open.
	 */
	private static class Copy implements Runnable {
		private final InputStream in;
		private final OutputStream out;
		Copy(InputStream in, OutputStream out) {
			this.in=in;
			this.out=out;
		}
		@Override
		public void run() {
			// An InterruptedIOException ends the copy without a warning; other I/O failures are
			// logged.
			try {
				IOUtils.copy(in, out);
			}catch(InterruptedIOException e) {
			}catch(IOException e) {
				log.warn(e,e);
			}finally {
				IOUtils.closeQuietly(in);
			}
		}
	}
	/**
	 * Starts one process and blocks until it exits, returning its exit code, or 0 without waiting
	 * when close has already run.
	 */
	private int execute(Map<String,String> variables,String[] args) throws Exception {
		ProcessBuilder b=prepareApplication(variables,args);
		Process p=b.start();
		{
			boolean canRun=true;
			synchronized(this) {
				if(this.runningProcesses==null) {
					canRun=false;
				}else {
					this.runningProcesses.add(p);
				}
			}
			if(!canRun)  {
				p.destroy();
				return 0;
			}
		}
		// The child's standard input is closed at once, so it reads end of file rather than
		// waiting for input.
		IOUtils.closeQuietly(p.getOutputStream());
		Runnable timeoutWatcher=new Runnable() {
			@Override
			public void run() {
				long t=System.currentTimeMillis();
				// Waits on its own monitor up to processTimeout+100 ms, unless the process has
				// already ended. The notify in the finally block wakes it early, and it destroys
				// the process only if the full timeout has passed.
				synchronized(this) {
					try {
						if(p.isAlive()) wait(processTimeout+100);
					}catch(InterruptedException e) {
						//nop
					}
				}
				if(System.currentTimeMillis()-t>=processTimeout) {
					log.warn("the process \""+b.command()+"\" did not return within "+processTimeout/1000+"s; terminating it forcibly ..."); //NOI18N
					p.destroy();
				}
			}
			};
			InputStream in=null;
			InputStream err=null;
			try {
				if(processTimeout>0) executorService.execute(timeoutWatcher);		
				in=p.getInputStream();
				err=p.getErrorStream();
				executorService.execute(new Copy(in,System.out));
				// Once handed to a Copy task the stream belongs to it, and is nulled here so the
				// finally block does not close it.
				in=null;
				executorService.execute(new Copy(err,System.err));
				err=null;
				int i=p.waitFor();
				// Removed under the same lock close uses, so a process removed here is not in the
				// set that close destroys.
				synchronized(this) {
					if(runningProcesses!=null) {
						runningProcesses.remove(p);
					}
					return i;
				}
			}finally {
				try {
					synchronized(timeoutWatcher) {
						timeoutWatcher.notify();
					}
				}finally {
					try {
						IOUtils.closeQuietly(err);
					}finally {
						IOUtils.closeQuietly(in);
					}
				}
			}
	}
	/**
	 * Collects the variables, then runs the program for every combination in turn, or exactly once
	 * when there are none.
	 */
	public void execute(String[] args) throws Exception {
		List<Variable> variables=new ArrayList<>();
		int n=VARIABLE_SYSTEM_PROPERTY_BASE.length();
		Properties p=System.getProperties();
		for(Map.Entry<Object,Object> e:p.entrySet()) {
			String key=(String)e.getKey();
			if(key.startsWith(VARIABLE_SYSTEM_PROPERTY_BASE)) {
				String s=key.substring(n);
				List<String> values=tokenize((String)e.getValue()); 
				// A variable whose value tokenizes to nothing is skipped rather than producing
				// zero combinations.
				if(values==null || values.size()==0) {
					log.warn("no values provided for the variable \""+s+"\"; ignoring the variable ..."); //NOI18N 
				}else {
					// A missing order property counts as 0; a non-numeric one makes parseInt
					// throw.
					variables.add(new Variable(s,Integer.parseInt(p.getProperty(VARIABLE_ORDER_SYSTEM_PROPERTY_BASE+s, "0")),values)); //NOI18N
				}
			}
		}
		// Without variables, the single run's exit code becomes the JVM exit code through
		// System.exit.
		if(variables.isEmpty()) System.exit(execute(Collections.unmodifiableMap(Collections.emptyMap()),args));
		Collections.sort(variables);
		// Example: variables with 2 and 3 values give 6 combinations; the product is only used in
		// the log line.
		int combinations=1;
		for(Variable v:variables) {
			combinations*=v.count();
		}
		Map<String,String> actualVariables=new HashMap<>();
		for(int executionCounter=1;;executionCounter++) {
			for(Variable v:variables) {
				actualVariables.put(v.name, v.get());
			}
			if(log.isInfoEnabled()) {
				StringBuilder sb=new StringBuilder();
				sb.append("execution ").append(executionCounter).append(" of ").append(combinations); //NOI18N
				sb.append("; variables: \n"); //NOI18N
				for(Map.Entry<String, String> e:actualVariables.entrySet()) {
					sb.append("\t").append(e.getKey()).append("=").append(e.getValue()).append("\n"); //NOI18N
				}
				log.info(sb.toString());
			}
			int e=execute(Collections.unmodifiableMap(actualVariables),args);
			// With terminateOnError an error exit code ends the JVM with that code; otherwise the
			// next combination runs.
			if(exitCodeMeansError(e) && terminateOnError) System.exit(e);
			Iterator<Variable> i=variables.iterator();
			// Advances the lowest-order variable and carries into the next whenever one wraps.
			// With A={a1,a2} ordered before B={b1,b2,b3}, the runs go a1b1, a2b1, a1b2, a2b2,
			// a1b3, a2b3; after a2b3 both wrap, the iterator is exhausted and i becomes null,
			// ending the loop.
			while(i.hasNext() && i.next().next()) {
				if(!i.hasNext()) {
					i=null;
					break;
				}
			}
			if(i==null) break;
		}
	}
	@Override
	public void close() throws IOException {
		Collection<Process> processes=null;
		// The set is copied and nulled under the lock, so the processes are destroyed outside it
		// and any execute starting later destroys its own process.
		synchronized(this)  {
			if(runningProcesses!=null) {
				processes=new ArrayList<>(runningProcesses);
				runningProcesses=null;
			}
		}
		if(processes!=null) {
			for(Process p:processes) {
				try {
					p.destroy();
				}catch(Throwable e) {
					log.warn(e,e);
				}
			}
		}
		// shutdownNow interrupts the copy and watcher threads.
		if(executorService!=null) executorService.shutdownNow();
	}
}
