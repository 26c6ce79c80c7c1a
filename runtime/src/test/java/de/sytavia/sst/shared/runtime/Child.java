/*
 * Runs one of several paths in a child JVM, picked by the first argument, so ProcessesTest can
 * check the exit code and output. "value", "null", "run" and "throw" pass a callable or runnable
 * to RuntimeUtils.main; any other first argument runs a batch executor over its arguments.
 */
package de.sytavia.sst.shared.runtime;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import de.sytavia.sst.shared.lang.Runnable1;

/**
 * Entry point of the child JVMs that ProcessesTest starts, since these paths end with System.exit.
 */
public class Child {
	public static void main(String[] args) throws Exception {
		switch(args[0]) {
			case "value":
				// The callable's value becomes the exit code: "3" ends the JVM with code 3.
				RuntimeUtils.main(() -> Integer.valueOf(args[1]));
				break;
			case "null":
				RuntimeUtils.main(() -> (Integer) null);
				break;
			case "run":
				RuntimeUtils.main(() -> System.out.println("ran"));
				break;
			case "throw":
				RuntimeUtils.main((Runnable1<Exception>) () -> {
					throw new IllegalStateException("child failure");
				});
				break;
			default:
				// args: batch <shell command>
				try(ApplicationBatchExecutor b = new ApplicationBatchExecutor(false) {
					@Override
					protected List<String> tokenize(String value) {
						return Arrays.asList(value.split(","));
					}

					@Override
					protected ProcessBuilder prepareApplication(Map<String, String> variables, String[] a) {
						ProcessBuilder p = new ProcessBuilder("sh", "-c", a[1]);
						p.environment().putAll(variables);
						return p;
					}
				}) {
					b.execute(args);
				}
		}
	}
}
