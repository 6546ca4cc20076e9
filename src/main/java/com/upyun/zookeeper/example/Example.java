/*
 * Writes the first argument as a config entry under the config bucket, creating it or overwriting
 * it, and prints what ConfigWatcher reads back. It then registers each remaining argument as an
 * ephemeral server node and prints the one ServerWatcher picks. The context must be built before
 * the connector lookup, because BeanUtils only holds the context once Spring has created it.
 */
package com.upyun.zookeeper.example;

import com.upyun.common.config.BeanUtils;
import com.upyun.zookeeper.common.ZnodeConstants;
import com.upyun.zookeeper.common.ZooKeeperConnector;
import com.upyun.zookeeper.common.ZooKeeperUtil;
import com.upyun.zookeeper.watcher.ConfigWatcher;
import com.upyun.zookeeper.watcher.ServerWatcher;

import org.apache.commons.lang.StringUtils;
import org.apache.zookeeper.Watcher;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Writes one config entry and registers servers, then reads both back as a caller would.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: <config entry name> <value> <server name>...");
			System.exit(1);
		}
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		ZooKeeperConnector zooKeeperConnector = (ZooKeeperConnector) BeanUtils.getBean("zooKeeperConnector");
		Watcher none = event -> {};

		String config = ZnodeConstants.CONFIG_BUCKET + "/" + args[0];
		if (ZooKeeperUtil.checkExists(zooKeeperConnector, config, none) == null) {
			ZooKeeperUtil.create(zooKeeperConnector, config, args[1].getBytes());
		} else {
			ZooKeeperUtil.setData(zooKeeperConnector, none, config, args[1].getBytes());
		}
		System.out.println(ConfigWatcher.getData(config));

		for (int i = 2; i < args.length; i++) {
			ZooKeeperUtil.createEphemeral(zooKeeperConnector, ZnodeConstants.SERVER_BUCKET + args[i]);
		}
		// Server nodes are made by appending the name straight onto the bucket, so the parent
		// handed to the picker is the bucket with any trailing slash removed.
		System.out.println(ServerWatcher.getUsefulServer(StringUtils.removeEnd(ZnodeConstants.SERVER_BUCKET, "/")));
		// Closing the context closes the connector's client, which ends its session and so removes
		// the ephemeral server nodes just created.
		context.close();
	}
}
