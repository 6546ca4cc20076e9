package com.upyun.zookeeper.common;

import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.retry.ExponentialBackoffRetry;

/**
 * Holds one Curator client for the connect string. Spring calls start() when it creates the bean
 * and close() when the context closes.
 */
public class ZooKeeperConnector {

	private final CuratorFramework client;

	public ZooKeeperConnector(String connectString) {
		client = CuratorFrameworkFactory.newClient(connectString,
				new ExponentialBackoffRetry(1000, 3));
	}

	public void start() {
		client.start();
	}

	public void close() {
		client.close();
	}

	public CuratorFramework getClient() {
		return client;
	}
}
