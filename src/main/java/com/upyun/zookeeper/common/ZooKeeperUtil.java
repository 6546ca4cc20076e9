/*
 * Wraps the connector's client builders for reading, writing, creating, deleting and watching
 * znodes. The read, watch, delete and setData helpers catch every exception, log it and return
 * null or nothing, so callers cannot tell a missing node from a failure. The create helpers first
 * try a plain create and, only on NoNodeException (a missing parent), retry once with parent
 * creation; any other exception, such as an existing node, reaches the caller. Watchers passed
 * here fire once, so a watcher that wants further events must register again.
 */
package com.upyun.zookeeper.common;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperUtil {
	private static Logger logger = LoggerFactory.getLogger(ZooKeeperUtil.class);

	public static byte[] getData(final ZooKeeperConnector zooKeeperConnector, final Watcher watcher, final String path) {
		try {
			return zooKeeperConnector.getClient().getData()
					.usingWatcher(watcher).forPath(path);
		} catch (KeeperException.NoNodeException e) {
			logger.warn(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	public static void setData(final ZooKeeperConnector zooKeeperConnector,
			final Watcher watcher, final String path, byte[] data) {
		try {
			// No expected version is given, so the write replaces whatever data the node holds.
			zooKeeperConnector.getClient().setData().forPath(path, data);
		} catch (KeeperException.NoNodeException e) {
			logger.warn(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	public static void create(final ZooKeeperConnector zooKeeperConnector,
			final String path, final byte[] payload) throws Exception {

		try {
			zooKeeperConnector.getClient().create().forPath(path, payload);
		} catch (KeeperException.NoNodeException e) {
			zooKeeperConnector.getClient().create().creatingParentsIfNeeded()
					.forPath(path, payload);
		}
	}

	public static void create(final ZooKeeperConnector zooKeeperConnector,
			final String path) throws Exception {
		try {
			zooKeeperConnector.getClient().create().forPath(path);
		} catch (KeeperException.NoNodeException e) {
			zooKeeperConnector.getClient().create().creatingParentsIfNeeded()
					.forPath(path);
		}
	}

	public static void createEphemeral(
			final ZooKeeperConnector zooKeeperConnector, final String path,
			final byte[] payload) throws Exception {
		try {
			// The node is removed by ZooKeeper when the client session that created it ends.
			zooKeeperConnector
					.getClient().create().withMode(CreateMode.EPHEMERAL)
					.forPath(path, payload);
		} catch (KeeperException.NoNodeException e) {

			zooKeeperConnector
					.getClient().create().creatingParentsIfNeeded()
					.withMode(CreateMode.EPHEMERAL).forPath(path, payload);
		}
	}

	public static void createEphemeral(
			final ZooKeeperConnector zooKeeperConnector, final String path)
			throws Exception {
		try {
			zooKeeperConnector
					.getClient().create().withMode(CreateMode.EPHEMERAL)
					.forPath(path);
		} catch (KeeperException.NoNodeException e) {
			zooKeeperConnector
					.getClient().create().creatingParentsIfNeeded()
					.withMode(CreateMode.EPHEMERAL).forPath(path);
		}
	}

	public static String createEphemeralSequential(
			final ZooKeeperConnector zooKeeperConnector, final String path,
			final byte[] payload) throws Exception {
		try {
			// Protection adds a marker to the node name and the sequential mode appends a counter,
			// so the returned path, not the given one, names the created node.
			return zooKeeperConnector
					.getClient().create().withProtection()
					.withMode(CreateMode.EPHEMERAL_SEQUENTIAL)
					.forPath(path, payload);
		} catch (KeeperException.NoNodeException e) {
			// This retry builds the parents but does not request protection.
			return zooKeeperConnector
					.getClient().create().creatingParentsIfNeeded()
					.withMode(CreateMode.EPHEMERAL_SEQUENTIAL)
					.forPath(path, payload);
		}
	}

	/**
	 * Unlike the payload overload, this one neither creates missing parents nor throws; any
	 * failure yields null.
	 */
	public static String createEphemeralSequential(
			final ZooKeeperConnector zooKeeperConnector, final String path) {
		try {
			return zooKeeperConnector
					.getClient().create().withProtection()
					.withMode(CreateMode.EPHEMERAL_SEQUENTIAL).forPath(path);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	public static void delete(final ZooKeeperConnector zooKeeperConnector,
			final String path) {
		try {
			// Guaranteed delete keeps retrying in the background if the connection fails, while
			// other errors such as a missing node are only logged.
			zooKeeperConnector.getClient().delete().guaranteed().forPath(path);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public static List<String> getChildren(
			final ZooKeeperConnector zooKeeperConnector, final String path,
			final Watcher watcher) {
		try {
			// Returns child names relative to path, not full paths.
			return zooKeeperConnector.getClient().getChildren()
					.usingWatcher(watcher).forPath(path);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	public static Stat checkExists(final ZooKeeperConnector zooKeeperConnector,
			final String path, final Watcher watcher) {
		try {
			// Null comes back both when the node does not exist and on failure, while a watch on
			// an absent node still fires when it is created.
			return zooKeeperConnector.getClient().checkExists()
					.usingWatcher(watcher).forPath(path);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
}
