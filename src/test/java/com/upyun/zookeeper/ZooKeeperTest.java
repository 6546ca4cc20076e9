/*
 * Tests the ZooKeeperUtil calls and the two watchers against an in-process ZooKeeper server.
 * Startup points the Spring-built connector at that server, and every test shares the connector
 * through static fields. The watcher tests change a node and then call created() on a fresh path
 * as a barrier, so their reads see the watchers' updated view. They pin down edge cases: setData
 * and getData on a missing node, children of a leaf or a missing node, blank config values, and
 * concurrent server picks.
 */
package com.upyun.zookeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.netflix.curator.test.TestingServer;
import com.upyun.common.config.BeanUtils;
import com.upyun.zookeeper.common.ZooKeeperConnector;
import com.upyun.zookeeper.common.ZooKeeperUtil;
import com.upyun.zookeeper.common.ZnodeConstants;
import com.upyun.zookeeper.watcher.ConfigWatcher;
import com.upyun.zookeeper.watcher.ServerWatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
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
		// Set before the context is built, so the connector bean created from it points at this
		// test server.
		System.setProperty("zookeeper.connectString", server.getConnectString());
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		connector = (ZooKeeperConnector) BeanUtils.getBean("zooKeeperConnector");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The context closes first so the client ends its session while the server is still
		// reachable.
		context.close();
		server.close();
	}

	@Test
	public void wiringConnectsToTheConfiguredServer() throws Exception {
		ZooKeeperUtil.create(connector, "/wiring/node", "v".getBytes());
		assertEquals("v", new String(ZooKeeperUtil.getData(connector, NONE, "/wiring/node")));
	}

	/**
	 * Asserts that the path is absent, creates it and waits for the exists watch. Watch events of
	 * one client come in order, so the watchers have handled every earlier change once it fires.
	 */
	private static void created(String path) throws Exception {
		CountDownLatch fired = new CountDownLatch(1);
		// A null result means the node is absent. An exists watch set on an absent path fires when
		// that path is created.
		assertNull(ZooKeeperUtil.checkExists(connector, path, event -> fired.countDown()));
		ZooKeeperUtil.create(connector, path);
		assertTrue(fired.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void readAndWriteData() throws Exception {
		ZooKeeperUtil.create(connector, "/rw/a", "1".getBytes());
		ZooKeeperUtil.setData(connector, NONE, "/rw/a", "2".getBytes());
		assertArrayEquals("2".getBytes(), ZooKeeperUtil.getData(connector, NONE, "/rw/a"));
		// setData on a missing node neither throws nor creates it, and getData then returns null.
		ZooKeeperUtil.setData(connector, NONE, "/rw/missing", "3".getBytes());
		assertNull(ZooKeeperUtil.getData(connector, NONE, "/rw/missing"));
	}

	@Test
	public void createBuildsParentsAndRefusesAnExistingPath() throws Exception {
		ZooKeeperUtil.create(connector, "/create/a/b", "p".getBytes());
		ZooKeeperUtil.create(connector, "/create/c/d");
		assertArrayEquals("p".getBytes(), ZooKeeperUtil.getData(connector, NONE, "/create/a/b"));
		assertNotNull(ZooKeeperUtil.checkExists(connector, "/create/c/d", NONE));
		// Creating an existing path raises NodeExistsException rather than overwriting the data
		// written above.
		assertThrows(KeeperException.NodeExistsException.class,
				() -> ZooKeeperUtil.create(connector, "/create/a/b", "q".getBytes()));
	}

	@Test
	public void ephemeralNodesEndWithTheirSession() throws Exception {
		// A second session, so it can be ended without closing the shared connector.
		ZooKeeperConnector other = new ZooKeeperConnector(server.getConnectString());
		other.start();
		ZooKeeperUtil.createEphemeral(other, "/eph/a/x", "p".getBytes());
		ZooKeeperUtil.createEphemeral(other, "/eph/b/y");
		assertNotNull(ZooKeeperUtil.checkExists(connector, "/eph/a/x", NONE));
		assertNotNull(ZooKeeperUtil.checkExists(connector, "/eph/b/y", NONE));
		other.close();
		// Ephemeral nodes vanish only after the server drops the closed session, so this polls for
		// up to 50 × 100 ms = 5 seconds.
		for (int i = 0; i < 50 && ZooKeeperUtil.checkExists(connector, "/eph/b/y", NONE) != null; i++) {
			Thread.sleep(100);
		}
		assertNull(ZooKeeperUtil.checkExists(connector, "/eph/a/x", NONE));
		assertNull(ZooKeeperUtil.checkExists(connector, "/eph/b/y", NONE));
	}

	@Test
	public void ephemeralSequentialReturnsTheRealPath() throws Exception {
		String first = ZooKeeperUtil.createEphemeralSequential(connector, "/seq/a/n", "p".getBytes());
		String second = ZooKeeperUtil.createEphemeralSequential(connector, "/seq/a/n", "p".getBytes());
		for (String path : Arrays.asList(first, second)) {
			// The returned path carries the server's ten-digit counter, e.g. /seq/a/n0000000000,
			// rather than the requested name.
			assertTrue(path.startsWith("/seq/a/") && path.matches(".*n\\d{10}"));
			assertNotNull(ZooKeeperUtil.checkExists(connector, path, NONE));
		}
		assertNotEquals(first, second);
		// Unlike create, this returns null instead of building the missing parent.
		assertNull(ZooKeeperUtil.createEphemeralSequential(connector, "/seq/missing/n"));
	}

	@Test
	public void deleteRemovesTheNodeAndIgnoresAMissingOne() throws Exception {
		ZooKeeperUtil.create(connector, "/del/x");
		ZooKeeperUtil.delete(connector, "/del/x");
		assertNull(ZooKeeperUtil.checkExists(connector, "/del/x", NONE));
		ZooKeeperUtil.delete(connector, "/del/missing");
	}

	@Test
	public void childrenAndExistence() throws Exception {
		ZooKeeperUtil.create(connector, "/kids/a/x");
		ZooKeeperUtil.create(connector, "/kids/a/y");
		List<String> children = ZooKeeperUtil.getChildren(connector, "/kids/a", NONE);
		Collections.sort(children);
		assertEquals(Arrays.asList("x", "y"), children);
		// A leaf yields an empty list, while a missing node yields null.
		assertEquals(Collections.emptyList(), ZooKeeperUtil.getChildren(connector, "/kids/a/x", NONE));
		assertNull(ZooKeeperUtil.getChildren(connector, "/kids/missing", NONE));
		created("/kids/later");
	}

	@Test
	public void configWatcherFollowsTheNode() throws Exception {
		String path = ZnodeConstants.CONFIG_BUCKET + "/followed";
		ZooKeeperUtil.create(connector, path, "a".getBytes());
		assertEquals("a", ConfigWatcher.getData(path));
		ZooKeeperUtil.setData(connector, NONE, path, "b".getBytes());
		// Once the barrier fires, the watcher has handled the change to "b".
		created("/followed/sync1");
		assertEquals("b", ConfigWatcher.getData(path));
		// A blank value is not taken up: the cache keeps "b".
		ZooKeeperUtil.setData(connector, NONE, path, " ".getBytes());
		created("/followed/sync2");
		assertEquals("b", ConfigWatcher.getData(path));
		ZooKeeperUtil.delete(connector, path);
		created("/followed/sync3");
		assertNull(ConfigWatcher.getData(path));
		// Read right after creation with no barrier, so the new value must be visible at once.
		ZooKeeperUtil.create(connector, path, "c".getBytes());
		assertEquals("c", ConfigWatcher.getData(path));
		assertNull(ConfigWatcher.getData(ZnodeConstants.CONFIG_BUCKET + "/missing"));
	}

	@Test
	public void serverWatcherPicksALiveChild() throws Exception {
		String parent = ZnodeConstants.SERVER_BUCKET + "picked";
		ZooKeeperUtil.create(connector, parent + "/a");
		ZooKeeperUtil.create(connector, parent + "/b");
		// Either child may be returned while both exist.
		assertTrue(Arrays.asList("a", "b").contains(ServerWatcher.getUsefulServer(parent)));
		ZooKeeperUtil.delete(connector, parent + "/a");
		created("/picked/sync");
		// Ten picks all returning "b" show that the deleted child has left the cached list.
		for (int i = 0; i < 10; i++) {
			assertEquals("b", ServerWatcher.getUsefulServer(parent));
		}
		ZooKeeperUtil.create(connector, parent + "-empty");
		// A parent with no children gives null.
		assertNull(ServerWatcher.getUsefulServer(parent + "-empty"));

		// Picks from several threads at once must not corrupt the cached list.
		Set<String> all = new HashSet<String>();
		for (int i = 0; i < 10; i++) {
			ZooKeeperUtil.create(connector, parent + "-many/" + i);
			all.add("" + i);
		}
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 10000; i++) {
					ServerWatcher.getUsefulServer(parent + "-many");
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		Set<String> picked = new HashSet<String>();
		for (int i = 0; i < 300; i++) {
			picked.add(ServerWatcher.getUsefulServer(parent + "-many"));
		}
		// The 300 picks must cover all ten names, so the list must still hold every entry after
		// the concurrent picks.
		assertEquals(all, picked);
	}
}
