package com.upyun.zookeeper.watcher;

import com.upyun.common.config.BeanUtils;
import com.upyun.zookeeper.common.ZooKeeperConnector;
import com.upyun.zookeeper.common.ZooKeeperUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches node data by path. Watches fire once, so every read registers a fresh ConfigWatcher to
 * keep the path watched.
 */
public class ConfigWatcher implements Watcher {
	private static final Logger logger = LoggerFactory.getLogger(ConfigWatcher.class);
	private static Map<String/* Path */, String/* data */> datas = new ConcurrentHashMap<String/* Path */, String/* data */>();
	
	static ZooKeeperConnector zooKeeperConnector=(ZooKeeperConnector) BeanUtils.getBean("zooKeeperConnector");

	public void process(WatchedEvent event) {
		System.out.println("进到watcher process了！！！！");
		if (event.getType() == Event.EventType.NodeDataChanged
				|| event.getType() == Event.EventType.NodeCreated
				|| event.getType() == Event.EventType.NodeDeleted) {
			logger.info("zookeeper watcher info: Path {} has been changed",
					event.getPath());

			// A delete makes this read fail and sets no new watch, so the path leaves the cache
			// and the next getData reads it again.
			byte[] result = ZooKeeperUtil.getData(zooKeeperConnector,
					new ConfigWatcher(), event.getPath());
			// a deleted node yields no data
			if (result == null) {
				datas.remove(event.getPath());
				return;
			}
			String data = new String(result);
			// Blank data leaves the previous cached value in place.
			if (
					StringUtils.isNotBlank(data)) {
				datas.put(event.getPath(), data);
			}
		}
	}

	/**
	 * Only the first read of a path, and the first after a delete, goes to ZooKeeper. A missing
	 * node is not cached, so every call for it queries ZooKeeper again.
	 */
	public static String getData(String path) {
		if (!datas.containsKey(path)) {
			byte[] result = ZooKeeperUtil.getData(zooKeeperConnector,
					new ConfigWatcher(), path);
			if (result != null) {
				datas.put(path, new String(result));
			}
		
		}
		
		return datas.get(path);

	}
}
