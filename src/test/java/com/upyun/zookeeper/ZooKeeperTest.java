package com.upyun.zookeeper;

import static org.junit.Assert.assertEquals;

import com.netflix.curator.test.TestingServer;
import com.upyun.common.config.BeanUtils;
import com.upyun.zookeeper.common.ZooKeeperConnector;
import com.upyun.zookeeper.common.ZooKeeperUtil;

import org.apache.zookeeper.Watcher;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * One real ZooKeeper server and one Spring context for the whole run: the watchers read the
 * connector bean once. Each test uses its own paths.
 */
public class ZooKeeperTest {
	private static final Watcher NONE = event -> {};
	private static TestingServer server;
	private static ClassPathXmlApplicationContext context;
	private static ZooKeeperConnector connector;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestingServer();
		System.setProperty("zookeeper.connectString", server.getConnectString());
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		connector = (ZooKeeperConnector) BeanUtils.getBean("zooKeeperConnector");
	}

	@AfterClass
	public static void stop() throws Exception {
		context.close();
		server.close();
	}

	@Test
	public void wiringConnectsToTheConfiguredServer() throws Exception {
		ZooKeeperUtil.create(connector, "/wiring/node", "v".getBytes());
		assertEquals("v", new String(ZooKeeperUtil.getData(connector, NONE, "/wiring/node")));
	}
}
