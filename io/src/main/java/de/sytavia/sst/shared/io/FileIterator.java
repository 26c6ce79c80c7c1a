/*
 * Walks all files and directories below a root, depth-first, returning each directory before its
 * contents; the root itself is not returned. A stack holds one child iterator per open directory
 * level, and accept decides which children are listed.
 */
package de.sytavia.sst.shared.io;

import de.sytavia.sst.shared.collections.AbstractIterator;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

/**
 * deeply iterates over a file (or directory).
 */
public class FileIterator extends AbstractIterator<File> implements FileFilter {

	private final File root;
	private File next;

	public FileIterator(File root) {
		super(false);
		this.root = root;
		stack.push(listImmediateChildren(root));
		init();
	}

	private Iterator<File> listImmediateChildren(File f) {
		File[] files = f.listFiles(this);
		// listFiles returns null for a non-directory or on an I/O error, and that case is treated
		// as having no children.
		return (files == null ? Collections.<File>emptyList() : Arrays.asList(files)).iterator();
	}

	@Override
	protected File _next() {
		while (!stack.isEmpty()) {
			Iterator<File> children = stack.peek();
			if (children.hasNext()) {
				File f = children.next();
				if (f.isDirectory()) {
					stack.push(listImmediateChildren(f));
				}
				return f;
			} else {
				stack.pop();
			}
		}
		return null;
	}

	/**
	 * Field initializers run before the constructor body, so the stack already exists when the
	 * constructor pushes onto it.
	 */
	private final Stack<Iterator<File>> stack = new Stack<Iterator<File>>();

	public boolean accept(File pathname) {
		return true;
	}
}
