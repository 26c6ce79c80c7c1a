/*
 * String keys for credential entries and workflow connection settings. The session pool reads ROLE
 * from the map it gets back for a customer's credentials.
 */
package de.sytavia.sst.shared.doxis4javaapi.sessionpool;

public class CredentialConstants {

	public static final String CUSTOMERNAME = "customername";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String ROLE = "role";
	public static final String LOCALE = "locale";

	public static final String WFL_HOST = "wfl.host";
	public static final String WFL_PORT = "wfl.port";
	public static final String WFL_USE_BUILDTIMECACHE = "wfl.useBuildTimeCache";
	public static final String WFL_BUILDTIMECACHE_REFR_PERI = "wfl.buildTimeCacheRefreshPeriod";
	public static final String WFL_PRODUCT_ID = "wfl.productId";
	public static final String WFL_CUST_PRODUCT_ID = "wfl.customProductId";
	public static final String WFL_APPCODE = "wfl.appCode";
	public static final String WFL_USE_SYSTEMS_RIGHTCACHE = "wfl.useSystemSessionRightCache";
	public static final String WFL_USE_USERS_RIGHTCACHE = "wfl.useUserSessionRightCache";

	/**
	 * A private constructor, so the class only supplies constants and cannot be instantiated.
	 */
	private CredentialConstants() {
		super();
	}

}
