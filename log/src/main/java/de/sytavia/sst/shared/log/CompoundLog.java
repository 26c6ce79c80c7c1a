/*
 * Forwards each Commons Logging call to an array of delegate logs, either to all of them or only
 * to the first one enabled for that level. The level queries return true as soon as any delegate
 * is enabled. The routing mode and the delegates are fixed at construction, and the array is kept
 * as passed, not copied.
 */
package de.sytavia.sst.shared.log;

import org.apache.commons.logging.Log;

/**
 * Calls a number of {@link Log}s.
 */
public class CompoundLog implements Log {

	/**
	 * When true, each log call reaches at most one delegate: the first in array order whose
	 * matching is*Enabled returns true. If none is enabled, nothing is logged.
	 */
	private final boolean useFirstEnabledOnly;
	/**
	 * Delegates are visited in array order. With an empty array, every query returns false and
	 * every log call does nothing.
	 */
	private final Log[] logs;

	/**
	 * Constructor.
	 * @param useFirstEnabledOnly if true only the first enabled log will be used, if false all
	 *     logs will be used.
	 * @param logs the logs to chain.
	 */
	public CompoundLog(final boolean useFirstEnabledOnly, final Log... logs) {
		this.useFirstEnabledOnly = useFirstEnabledOnly;
		this.logs = logs;
	}

	@Override
	public boolean isDebugEnabled() {
		// Any-match semantics: for logs {A debug off, B debug on}, the loop returns true at B.
		// This is what allows the first-enabled mode to find a target.
		for (final Log log : this.logs) {
			if (log.isDebugEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isErrorEnabled() {
		for (final Log log : this.logs) {
			if (log.isErrorEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isFatalEnabled() {
		for (final Log log : this.logs) {
			if (log.isFatalEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isInfoEnabled() {
		for (final Log log : this.logs) {
			if (log.isInfoEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isTraceEnabled() {
		for (final Log log : this.logs) {
			if (log.isTraceEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isWarnEnabled() {
		for (final Log log : this.logs) {
			if (log.isWarnEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void trace(final Object message) {
		for (final Log log : this.logs) {
			// In all-logs mode the enabled check is skipped, so every delegate receives the call
			// and does its own filtering. For example, with first-enabled mode and A trace off, B
			// on, C on, only B is called.
			if (!this.useFirstEnabledOnly || log.isTraceEnabled()) {
				log.trace(message);
				// This return is what limits first-enabled mode to a single delivery; without it,
				// B and C would both log.
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void trace(final Object message, final Throwable t) {
		for (final Log log : this.logs) {
			if (!this.useFirstEnabledOnly || log.isTraceEnabled()) {
				log.trace(message, t);
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void debug(final Object message) {
		for (final Log log : this.logs) {
			if (!this.useFirstEnabledOnly || log.isDebugEnabled()) {
				log.debug(message);
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void debug(final Object message, final Throwable t) {
		for (final Log log : this.logs) {
			if (!this.useFirstEnabledOnly || log.isDebugEnabled()) {
				log.debug(message, t);
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void info(final Object message) {
		for (final Log log : this.logs) {
			if (!this.useFirstEnabledOnly || log.isInfoEnabled()) {
				log.info(message);
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void info(final Object message, final Throwable t) {
		for (final Log log : this.logs) {
			if (!this.useFirstEnabledOnly || log.isInfoEnabled()) {
				log.info(message, t);
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void warn(final Object message) {
		for (final Log log : this.logs) {
			if (!this.useFirstEnabledOnly || log.isWarnEnabled()) {
				log.warn(message);
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void warn(final Object message, final Throwable t) {
		for (final Log log : this.logs) {
			if (!this.useFirstEnabledOnly || log.isWarnEnabled()) {
				log.warn(message, t);
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void error(final Object message) {
		for (final Log log : this.logs) {
			if (!this.useFirstEnabledOnly || log.isErrorEnabled()) {
				log.error(message);
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void error(final Object message, final Throwable t) {
		// Same routing as the other levels, keyed on isErrorEnabled.
		for (final Log log : this.logs) {
			if (!this.useFirstEnabledOnly || log.isErrorEnabled()) {
				log.error(message, t);
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void fatal(final Object message) {
		// Fatal uses isFatalEnabled for selection, so a delegate that only enables error is
		// skipped here.
		for (final Log log : this.logs) {
			if (!this.useFirstEnabledOnly || log.isFatalEnabled()) {
				log.fatal(message);
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void fatal(final Object message, final Throwable t) {
		for (final Log log : this.logs) {
			if (!this.useFirstEnabledOnly || log.isFatalEnabled()) {
				log.fatal(message, t);
				if (this.useFirstEnabledOnly) {
					return;
				}
			}
		}
	}

}
