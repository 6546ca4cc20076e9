/*
 * Fixed ZooKeeper path strings grouped under server, config and concurrent roots; the two config
 * entries carry no trailing slash, unlike the other prefixes.
 */
package com.upyun.zookeeper.common;

public interface ZnodeConstants {

	public static final String PARENT = "/";
	public static final String SERVER = "/server/";
	public static final String SERVER_BUCKET = "/server/bucket/";
	public static final String SERVER_USER = "/server/user/";
	public static final String CONFIG = "/config/";
	public static final String CONFIG_BUCKET = "/config/bucket";
	public static final String CONFIG_USER = "/config/user";

	public static final String CONCURRENT = "/concurrent/";

}
