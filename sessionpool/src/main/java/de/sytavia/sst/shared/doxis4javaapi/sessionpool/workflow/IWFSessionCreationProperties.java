/*
 * Holds the settings for creating a workflow session: whether the build-time cache is used and its
 * refresh period, product and custom product ids, an app code, and the two right-cache flags. All
 * values come through the constructor, and each can be replaced by its setter with no checks. They
 * match the arguments that IWFSessionPool takes for the build-time cache and those that
 * setWFSessionCreationSettings passes on.
 */
package de.sytavia.sst.shared.doxis4javaapi.sessionpool.workflow;

class IWFSessionCreationProperties {

	private boolean useBuildTimeCache;

	private int buildTimeCacheRefreshPeriod;

	/**
	 * The constructor always assigns this, so the -1 default never survives construction.
	 */
	private int productId = -1;

	private int customProductId;

	private String appCode;

	private boolean useSystemSessionRightCache;

	private boolean useUserSessionRightCache;

	public IWFSessionCreationProperties(boolean useBuildTimeCache, int buildTimeCacheRefreshPeriod, int productId,
			int customProductId, String appCode, boolean useSystemSessionRightCache, boolean useUserSessionRightCache) {
		super();
		this.useBuildTimeCache = useBuildTimeCache;
		this.buildTimeCacheRefreshPeriod = buildTimeCacheRefreshPeriod;
		this.productId = productId;
		this.customProductId = customProductId;
		this.appCode = appCode;
		this.useSystemSessionRightCache = useSystemSessionRightCache;
		this.useUserSessionRightCache = useUserSessionRightCache;
	}

	public boolean getUseBuildTimeCache() {
		return useBuildTimeCache;
	}

	public void setUseBuildTimeCache(boolean useBuildTimeCache) {
		this.useBuildTimeCache = useBuildTimeCache;
	}

	public int getBuildTimeCacheRefreshPeriod() {
		return buildTimeCacheRefreshPeriod;
	}

	public void setBuildTimeCacheRefreshPeriod(int buildTimeCacheRefreshPeriod) {
		this.buildTimeCacheRefreshPeriod = buildTimeCacheRefreshPeriod;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getCustomProductId() {
		return customProductId;
	}

	public void setCustomProductId(int customProductId) {
		this.customProductId = customProductId;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public boolean getUseSystemSessionRightCache() {
		return useSystemSessionRightCache;
	}

	public void setUseSystemSessionRightCache(boolean useSystemSessionRightCache) {
		this.useSystemSessionRightCache = useSystemSessionRightCache;
	}

	public boolean getUseUserSessionRightCache() {
		return useUserSessionRightCache;
	}

	public void setUseUserSessionRightCache(boolean useUserSessionRightCache) {
		this.useUserSessionRightCache = useUserSessionRightCache;
	}
}
