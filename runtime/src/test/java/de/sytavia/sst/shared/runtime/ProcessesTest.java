/*
 * Tests process-level helpers, partly by starting Child in a separate JVM because its paths end
 * the JVM with an exit code. Covers the main wrappers' exit codes, the batch executor over
 * combinations of variable values, running shell scripts with arguments and allowed exit codes,
 * running a list of actions despite failures, quiet helpers for threads, locks and executors, and
 * listing and dumping threads.
 */
package de.sytavia.sst.shared.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessesTest {

	/** Runs Child in a new JVM; returns its exit code and output. */
	private static Object[] child(String... args) throws Exception {
		// The child uses the same Java and class path; -D arguments go before the class name so
		// they become system properties, and the rest become program arguments.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path")));
		for(String a : args) {
			if(a.startsWith("-D")) {
				command.add(a);
			}
		}
		command.add(Child.class.getName());
		Arrays.stream(args).filter(a -> !a.startsWith("-D")).forEach(command::add);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Error output is merged into standard output, and all of it is read before waitFor.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Object[] {p.waitFor(), out};
	}

	@Test // R15
	void mainWrappersExitWithCodes() throws Exception {
		// A value ends the JVM with that code, null with 0, and an exception with 1 and its
		// message in the output.
		assertEquals(3, child("value", "3")[0]);
		assertEquals(0, child("null")[0]);
		Object[] ran = child("run");
		assertEquals(0, ran[0]);
		assertTrue(((String) ran[1]).contains("ran"));
		Object[] failed = child("throw");
		assertEquals(1, failed[0]);
		assertTrue(((String) failed[1]).contains("child failure"), (String) failed[1]);
	}

	@Test // R11
	void batchRunsPerVariableCombination(@TempDir File dir) throws Exception {
		File out = new File(dir, "runs");
		// X takes 1 and 2, Y takes a and b; with Y given order 1, X varies fastest, giving the
		// runs 1a, 2a, 1b, 2b.
		Object[] r = child("-DApplicationBatchExecutor.variable.X=1,2", "-DApplicationBatchExecutor.variable.Y=a,b",
				"-DApplicationBatchExecutor.variableOrder.Y=1", "batch", "echo $X$Y >> '" + out + "'");
		assertEquals(0, r[0], (String) r[1]);
		assertEquals(List.of("1a", "2a", "1b", "2b"), Files.readAllLines(out.toPath()));
		// Without variables the application runs once and its code ends the JVM.
		assertEquals(7, child("batch", "exit 7")[0]);
	}

	@Test // R12
	void scripts(@TempDir File dir) throws Exception {
		File script = new File(dir, "s.sh");
		// The script writes its first argument to the file named by its second and exits with its
		// third.
		Files.writeString(script.toPath(), "#!/bin/sh\nprintf '%s' \"$1\" > \"$2\"\nexit $3\n");
		assertTrue(script.setExecutable(true));
		File out = new File(dir, "out");
		// "a b" reaches the script as one argument, spaces included.
		RuntimeUtils.executeScript(script, "a b", out.getPath(), "0");
		assertEquals("a b", Files.readString(out.toPath()));
		// Exit code 3 is accepted because it is in the allowed set and is returned; code 2 under
		// the default check raises a RuntimeException.
		assertEquals(3, RuntimeUtils.executeScript(script, List.of("x", out.getPath(), "3"), Set.of(0, 3)));
		assertThrows(RuntimeException.class, () -> RuntimeUtils.executeScript(script, "x", out.getPath(), "2"));
		// Without arguments the command is the shell running "$0" with the canonical script path
		// as $0.
		assertEquals(List.of(RuntimeUtils.getShell().getPath(), "-c", "\"$0\"", script.getCanonicalPath()),
				RuntimeUtils.scriptProcessBuilder(script, null).command());
		// Without arguments, a path with a space is still one word.
		File spaced = new File(dir, "a b");
		assertTrue(spaced.mkdir());
		File bare = new File(spaced, "t.sh");
		// The script creates t.out beside itself, derived from its own path in $0.
		Files.writeString(bare.toPath(), "#!/bin/sh\n: > \"${0%.sh}.out\"\n");
		assertTrue(bare.setExecutable(true));
		RuntimeUtils.executeScript(bare);
		assertTrue(new File(spaced, "t.out").exists());
	}

	@Test // R13
	void runsEveryActionAndQuietHelpers() throws Exception {
		List<Integer> ran = new ArrayList<>();
		// Every action runs despite earlier failures, a null action is accepted, and the last
		// failure is the one thrown.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> RuntimeUtils.executeAll(
				() -> {
					ran.add(1);
					throw new IllegalArgumentException();
				}, null, () -> {
					ran.add(2);
					throw new IllegalStateException("last");
				}, () -> ran.add(3)));
		assertEquals("last", e.getMessage());
		assertEquals(List.of(1, 2, 3), ran);

		Thread t = new Thread(() -> ran.add(4));
		t.start();
		// joinQuietly waits for t, so its 4 is in the list before the check below, and a null
		// thread is accepted.
		RuntimeUtils.joinQuietly(t);
		RuntimeUtils.joinQuietly(null);
		assertEquals(4, ran.get(3));
		RuntimeUtils.waitQuietly(new Object());
		RuntimeUtils.waitQuietly(new Object(), 1);
		RuntimeUtils.unlockQuietly(new ReentrantLock());
		RuntimeUtils.shutdownNowQuietly(null);

		// The executor's thread carries the given name.
		ExecutorService s = RuntimeUtils.newSingleThreadExecutor("single");
		Future<String> name = s.submit(() -> Thread.currentThread().getName());
		assertEquals("single", name.get());
		RuntimeUtils.shutdownNowQuietly(s);
		assertTrue(s.isShutdown());
	}

	@Test // R14
	void threads() {
		// The active threads include the calling thread.
		assertTrue(Arrays.asList(RuntimeUtils.getActiveThreads()).contains(Thread.currentThread()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RuntimeUtils.printThreadDump(new PrintStream(out, true));
		String dump = out.toString();
		// The dump quotes each thread's name and shows stack frames, including this test method.
		assertTrue(dump.contains("\"" + Thread.currentThread().getName() + "\""), dump);
		assertTrue(dump.contains("at " + ProcessesTest.class.getName() + ".threads("), dump);
	}
}
