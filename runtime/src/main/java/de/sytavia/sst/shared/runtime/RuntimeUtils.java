/*
 * Static helpers for threads, locks, executors, child processes and process exit. The *Quietly
 * methods make one blocking or releasing call and log any Throwable as a warning instead of
 * passing it on. Script execution builds a per-platform shell command line through
 * scriptProcessBuilder and waits for the process, while executeAll chains actions so that each one
 * runs whatever earlier ones did. The thread helpers list all JVM threads or print a stack dump
 * with lock owners and deadlocks, and the main wrappers turn an application's outcome into the JVM
 * exit code.
 */
package de.sytavia.sst.shared.runtime;

import de.sytavia.sst.shared.lang.LangUtils;
import de.sytavia.sst.shared.lang.Runnable1;
import de.sytavia.sst.shared.lang.Supplier1;

import java.io.File;
import java.io.PrintStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for operations on runtime-related instances
 * 
 *
 */
public class RuntimeUtils {
	private static final Log log=LogFactory.getLog(RuntimeUtils.class);

	
	public static void quietJoin(Thread thread){
		joinQuietly(thread);
	}

	public static void joinQuietly(Thread thread){
		if(thread!=null){
			try{
				thread.join();
			}
			catch(Throwable e){
				log.warn(e,e);
			}
		}
	}

	@Deprecated
	public static void quietWait(Object obj){
		waitQuietly(obj);
	}
	
	/**
	 * The caller must hold obj's monitor, or the resulting IllegalMonitorStateException is only
	 * logged; an InterruptedException is logged too and the method returns normally.
	 */
	public static void waitQuietly(Object obj){
		if(obj!=null){
			try{
				obj.wait();
			}
			catch(Throwable e){
				log.warn(e,e);
			}
		}
	}

	public static void waitQuietly(Object obj, long timeout){
		if(obj!=null){
			try{
				obj.wait(timeout);
			}
			catch(Throwable e){
				log.warn(e,e);
			}
		}
	}

	public static void unlockQuietly(Lock lock){
		if(lock!=null){
			try{
				lock.unlock();
			}
			catch(Throwable e){
				log.warn(e,e);
			}
		}
	}
	
	public static void shutdownNowQuietly(ExecutorService executorService){
		if(executorService!=null){
			try{
				executorService.shutdownNow();
			}
			catch(Throwable e){
				log.warn(e,e);
			}
		}
	}

	/**
	 * create an {@link ExecutorService} instance using a single-thread configured with the specified thread name
	 * 
	 * @return {@link ExecutorService} instance
	 */
	public static ExecutorService newSingleThreadExecutor(String threadName){
		// Every thread the factory creates gets the same name, including any replacement the
		// executor creates after its thread dies.
		return Executors.newSingleThreadExecutor(r->new Thread(r,threadName));
	}

	
	private static final String shellCommandExecutionParameter=SystemUtils.IS_OS_WINDOWS
			? "/c" : "-c";

	public static String getShellCommandExecutionParameter(){
		return shellCommandExecutionParameter;
	}
	
	public static File getShell(){
		return new File(LangUtils.forceGetEnv(SystemUtils.IS_OS_WINDOWS ? "comspec" : "SHELL"));
	}
	
	public static void executeScript(File script, String... arguments) throws Exception{
		executeScript(script, arguments==null ? null : Arrays.asList(arguments), null);
	}

	/**
	 * Runs the script with this process's standard streams and blocks until it exits. With null or
	 * empty successExitCodes only 0 counts as success; otherwise the exit code must be in the set,
	 * so with {0, 2} an exit code of 2 is returned and 1 throws.
	 */
	public static int executeScript(File script, Collection<String> arguments, Set<Integer> successExitCodes) throws Exception{
		
		Process process=scriptProcessBuilder(script, arguments)
			.redirectInput(ProcessBuilder.Redirect.INHERIT)
			.redirectOutput(ProcessBuilder.Redirect.INHERIT)
			.redirectError(ProcessBuilder.Redirect.INHERIT)
			.start();
		
		int exitCode=process.waitFor();
		if((CollectionUtils.isEmpty(successExitCodes) && exitCode != 0) || (CollectionUtils.isNotEmpty(successExitCodes) && !successExitCodes.contains(exitCode)))
			throw new RuntimeException("error executing \""+script.getPath()+"\" (exitcode "+exitCode+")");
		
		return exitCode;
	}

	public static ProcessBuilder scriptProcessBuilder(File script, Collection<String> arguments) throws Exception{
		// The canonical path is absolute, so the script is found no matter which working directory
		// is later set on the returned builder.
		script=script.getCanonicalFile();
		
		List<String> processArguments=new ArrayList<>();
		processArguments.add(getShell().getPath());
		processArguments.add(getShellCommandExecutionParameter());
		
		if(SystemUtils.IS_OS_UNIX){
			if(CollectionUtils.isEmpty(arguments)){
				// The path is a positional parameter too, so the shell does not split it.
				processArguments.add("\"$0\"");
				processArguments.add(script.getCanonicalPath());
			}
			else{
				// script path and arguments are passed as positional parameters ($0, $1, ...) of the shell command
				StringBuilder sb=new StringBuilder();
				sb.append("\"$0\"");
				// For two arguments a and b this builds "$0" "$1" "$2", and the full list becomes
				// shell, -c, that string, script path, a, b; the quotes keep each value a single
				// word even when it contains spaces.
				for(int i=1; i<=arguments.size(); i++){
					sb.append(" \"$").append(Integer.toString(i)).append("\"");
				}
				processArguments.add(sb.toString());
				processArguments.add(script.getCanonicalPath());
				for(String s: arguments){
					processArguments.add(s);
				}
			}
		}
		else if(SystemUtils.IS_OS_WINDOWS){
			// Here the script path and arguments follow /c as separate entries, and a null
			// argument list adds nothing.
			processArguments.add(script.getCanonicalPath());
			if(arguments!=null){
				for(String s: arguments){
					processArguments.add(s);
				}
			}
		}
		else{
			throw new RuntimeException("unsupported operating system \""+System.getProperty("os.name")+"\"");
		}
		
		return new ProcessBuilder(processArguments);
	}
	
	private static void executeAll(Iterator<Runnable> actions){
		if(actions.hasNext())
			executeAll(actions, actions.next());
	}
	
	/**
	 * The next action runs from the finally block, so every action runs even when an earlier one
	 * throws, and null entries are skipped. If several throw, a later exception replaces the
	 * earlier one, so only the last propagates. Each action adds two stack frames.
	 */
	private static void executeAll(Iterator<Runnable> actions, Runnable action){
		try{
			if(action != null)
				action.run();
		}
		finally{
			executeAll(actions);
		}
	}
	
	public static void executeAll(Runnable... actions){
		executeAll(Arrays.asList(actions));
	}
	
	public static void executeAll(Iterable<Runnable> actions){
		executeAll(actions.iterator());
	}

	/**
	 * @return array of all threads currently active in the JVM
	 */
	public static Thread[] getActiveThreads(){
		// Find the root thread group
		ThreadGroup g=Thread.currentThread().getThreadGroup();
		for(;;){
			ThreadGroup parent=g.getParent();
			if(parent==null)
				break;
			else
				g=parent;
		}
		Thread[] r=new Thread[128];
		int n;
		// enumerate fills at most the array's length, so a full array may mean threads were left
		// out; the buffer doubles (128, 256, ...) until a slot stays empty, and copyOf trims it to
		// the n threads found.
		while((n=g.enumerate(r, true))==r.length){
			r=new Thread[r.length*2];
		}
		return Arrays.copyOf(r, n);
	}
	
	
	public static void printThreadDump(PrintStream out){
		printThreadDump(ManagementFactory.getThreadMXBean(),out);
	}
	
	public static void printThreadDump(ThreadMXBean mbean, PrintStream out){
		Map<Long,ThreadInfo> threads=new TreeMap<>();
		// Locked monitors and synchronizers are requested because the deadlock section below reads
		// both; the map keyed by thread id serves that section's lookups.
		for(ThreadInfo t: mbean.dumpAllThreads(true, true)){
			threads.put(t.getThreadId(),t);
			
			out.printf("\"%s\" #%d state=%s\n",t.getThreadName(),t.getThreadId(),t.getThreadState());
			LockInfo lockInfo=t.getLockInfo();
			if(lockInfo!=null){
				out.printf("  waiting for <0x%016x> (a %s)\n", lockInfo.getIdentityHashCode(), lockInfo.getClassName());
			}

			StackTraceElement[] stackTrace=t.getStackTrace();
			if(stackTrace!=null){
				for(int i=0; i<stackTrace.length; i++){
					StackTraceElement e=stackTrace[i];
					
					out.print("\tat "+e.getClassName()+"."+e.getMethodName()+"(");
					if(e.isNativeMethod()){
						out.print("Native Method");
					}
					else{
						String fileName=e.getFileName();
						if(fileName != null){
							out.print(fileName);
							int lineNumber=e.getLineNumber();
							if(lineNumber>0)
								out.print(":"+lineNumber);
						}
					}
					out.println(")");
					
					MonitorInfo[] lockedMonitors=t.getLockedMonitors();
					if(lockedMonitors != null){
						for(MonitorInfo m: lockedMonitors){
							// Each locked monitor is printed under the frame at whose stack depth
							// it was acquired.
							if(m.getLockedStackDepth()==i){
								out.printf("\t- locked <0x%016x> (a %s)\n",m.getIdentityHashCode(),m.getClassName());
							}
						}
					}
				}
			}
			
			out.println();
		}
		
		// findDeadlockedThreads returns null when no thread is deadlocked. For each deadlocked
		// thread, the owner of the lock it waits for is found by comparing identity hash codes
		// with every thread's locked monitors and synchronizers.
		long[] deadlocked=mbean.findDeadlockedThreads();
		if(deadlocked!=null && deadlocked.length>0){
			out.println("\nFound Java-level deadlock:\n==========================");
			for(long id: deadlocked){
				ThreadInfo t=threads.get(id);
				LockInfo lockInfo=t.getLockInfo();
				int objectId=lockInfo.getIdentityHashCode();

				out.printf("\"%s\":\n  waiting to lock <0x%016x> (a %s)",t.getThreadName(),objectId,lockInfo.getClassName());
				for(ThreadInfo holdingThread: threads.values()){
					MonitorInfo[] lockedMonitors=holdingThread.getLockedMonitors();
					if(lockedMonitors != null){
						for(MonitorInfo m: lockedMonitors){
							if(m.getIdentityHashCode()==objectId){
								out.printf(",\n  which is held by \"%s\"",holdingThread.getThreadName());
								break;
							}
						}
					}
					// Locks such as a ReentrantLock are held as synchronizers, not monitors.
					for(LockInfo s: holdingThread.getLockedSynchronizers()){
						if(s.getIdentityHashCode()==objectId){
							out.printf(",\n  which is held by \"%s\"",holdingThread.getThreadName());
						}
					}
				}
				out.println();
			}
			out.println();
		}
	}
	
	
	/**
	 * wrapper for {@link #main} supported applications returning exit-codes
	 * 
	 * @param app application main implementation determining the returned exit-code (null will fall back to 0)
	 */
	public static void main(Supplier1<Integer,Exception> app){
		main(app,log);
	}
	
	/**
	 * wrapper for {@link #main} supported applications returning exit-codes
	 * 
	 * @param app application main implementation determining the returned exit-code (null will fall back to 0)
	 * @param log {@link Log}-instance to use for error-logging
	 */
	public static void main(Supplier1<Integer,Exception> app,Log log){
		// Starting at 1 makes any thrown Throwable exit with 1, and a null result exits with 0;
		// System.exit sits in finally, so exit is requested even after an Error.
		int returnValue=1;
		try{
			Integer n=app.get();
			if(n==null)
				returnValue=0;
			else
				returnValue=n;
		}
		catch(Throwable e){
			log.error(e,e);
		}
		finally{
			System.exit(returnValue);
		}
	}
	
	/**
	 * wrapper for {@link #main} supported applications returning exit-codes 0 if no {@link Throwable} is caught, 1 if there is
	 * 
	 * @param app application main implementation
	 */
	public static void main(Runnable1<Exception> app){
		main(app,log);
	}
	
	/**
	 * wrapper for {@link #main} supported applications returning exit-codes 0 if no {@link Throwable} is caught, 1 if there is
	 * 
	 * @param app application main implementation
	 * @param log {@link Log}-instance to use for error-logging
	 */
	public static void main(Runnable1<Exception> app,Log log){
		int returnValue=1;
		try{
			app.run();
			returnValue=0;
		}
		catch(Throwable e){
			// Logging the failure is itself guarded, so an exception from the logger is logged
			// once more and the finally still exits with 1.
			try{
				log.error(e,e);
			}
			catch(Throwable t){
				log.error(t,t);
			}
		}
		finally{
			System.exit(returnValue);
		}
	}
}
