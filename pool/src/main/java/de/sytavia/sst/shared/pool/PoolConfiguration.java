/*
 * Holds the settings a pool reads: name, element factory, creation parameters, size and usage
 * limits, timeout and further options. Callers normally start from builder() or builder(sample),
 * chain setters on the mutable Builder, and call build(), which hands the builder to the copy
 * constructor. A second, package-private path constructs directly with the older fixed argument
 * list. In that path the creation parameters may be given as null and supplied once afterwards.
 */
package de.sytavia.sst.shared.pool;

import java.util.concurrent.ScheduledExecutorService;

public class PoolConfiguration<E extends AbstractPooledElement> extends AbstractPoolConfiguration<E>
{
	/**
	 * Any parameter not in this list is passed to the superclass as a fixed default (null, -1, 0
	 * or false).
	 */
	PoolConfiguration(String name,
					IElementFactory<E> elementFactory, Object[] creationParameters,
					int lowSizeLimit, int highSizeLimit, int usageLimit, long timeout, boolean autoDestroy)
	{
		super(name, elementFactory, creationParameters, lowSizeLimit, highSizeLimit, usageLimit, timeout, autoDestroy, 
			null, -1, 0, -1, false, false, null);
	}
	private PoolConfiguration(AbstractPoolConfiguration<E> sample)
	{
		super(sample);
	}
	/**
	 * Guards a single late assignment. The call passes only while the field is still null, so a
	 * second call after a non-null value throws.
	 */
	@SuppressWarnings("unchecked")
	void setCreationParameters(Object[] creationParameters)
	{
		if(this.creationParameters != null)
			throw new RuntimeException("setCreationParameters() can be called once, just after constructing with creationParameters=null");
		this.creationParameters = creationParameters;
	}
	/**
	 * Every option starts at the Builder's defaults: name UNNAMED, no factory, low 0, high 10,
	 * usage limit 1, timeout 0.
	 */
	public static <E extends AbstractPooledElement> Builder<E> builder()
	{
		return new Builder<>();
	}
	/**
	 * Seeds a builder with the values of an existing configuration, so only the differing options
	 * need setting.
	 */
	public static <E extends AbstractPooledElement> Builder<E> builder(PoolConfiguration<E> sample)
	{
		return new Builder<>(sample);
	}
	public static class Builder<E extends AbstractPooledElement> extends AbstractPoolConfiguration<E>
	{
		public Builder()
		{
			super(AbstractPool.UNNAMED, null, null, 0, 10, 1, 0, false,
				null, -1, -1, -1, false, false, null);
		}
		public Builder(PoolConfiguration<E> sample)
		{
			super(sample);
		}
		public Builder<E> setName(String name)
		{
			this.name = name;
			return this;
		}
		public Builder<E> setElementFactory(IElementFactory <E> elementFactory)
		{
			this.elementFactory = elementFactory;
			return this;
		}
		public Builder<E> setCreationParameters(Object[] creationParameters)
		{
			this.creationParameters = creationParameters;
			return this;
		}
		public Builder<E> setLowSizeLimit(int lowSizeLimit)
		{
			this.lowSizeLimit = lowSizeLimit;
			return this;
		}
		public Builder<E> setHighSizeLimit(int highSizeLimit)
		{
			this.highSizeLimit = highSizeLimit;
			return this;
		}
		/**
		 * The only setter that validates its input. For example, 0 or -3 is rejected, while 1
		 * allows one user per element at a time.
		 */
		public Builder<E> setUsageLimit(int usageLimit)
		{
			if(usageLimit <= 0)
				throw new IllegalArgumentException("usageLimit must be greater than 0");
			this.usageLimit = usageLimit;
			return this;
		}
		public Builder<E> setTimeout(long timeout)
		{
			this.timeout = timeout;
			return this;
		}
		public Builder<E> setAutoDestroy(boolean autoDestroy)
		{
			this.autoDestroy = autoDestroy;
			return this;
		}
		public Builder<E> setAutoFill(boolean autoFill)
		{
			this.autoFill = autoFill;
			return this;
		}
		public Builder<E> setExecutorService(ScheduledExecutorService executorService)
		{
			this.executorService = executorService;
			return this;
		}
		public Builder<E> setMaxConcurrency(int maxConcurrency)
		{
			this.maxConcurrency = maxConcurrency;
			return this;
		}
		public Builder<E> setMaxSizeExcess(int maxSizeExcess)
		{
			this.maxSizeExcess = maxSizeExcess;
			return this;
		}
		public Builder<E> setMaxPreInstantiationAge(long maxPreInstantiationAge)
		{
			this.maxPreInstantiationAge = maxPreInstantiationAge;
			return this;
		}
		public Builder<E> setRemoveCoreElements(boolean removeCoreElements)
		{
			this.removeCoreElements = removeCoreElements;
			return this;
		}
		public Builder<E> setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler)
		{
			this.uncaughtExceptionHandler = uncaughtExceptionHandler;
			return this;
		}
		/**
		 * Builds through the copy constructor from this builder's current values; the builder
		 * itself is never handed out as a PoolConfiguration.
		 */
		public PoolConfiguration<E> build()
		{
			return new PoolConfiguration<>(this);
		}
	}
}
