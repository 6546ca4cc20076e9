/*
 * Keeps a per-parent cache of child names, fills it on first request and refreshes it when
 * ZooKeeper reports a change in the children. getUsefulServer returns one randomly chosen child
 * name, or null when there are none.
 */
package com.upyun.zookeeper.watcher;

import com.upyun.common.config.BeanUtils;
import com.upyun.zookeeper.common.ZooKeeperConnector;
import com.upyun.zookeeper.common.ZooKeeperUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerWatcher implements Watcher {
	private static final Logger logger = LoggerFactory.getLogger(ServerWatcher.class);

	/**
	 * Entries are never removed; a cached empty list is treated as absent and read again.
	 */
	private static Map<String/* ParentPath */, List<String/* ChildPath */>> datas = new ConcurrentHashMap<String/* ParentPath */, List<String/* ChildPath */>>();
    
	/**
	 * Resolved once when the class loads, so the bean must exist before the first use.
	 */
	static ZooKeeperConnector zooKeeperConnector=(ZooKeeperConnector) BeanUtils.getBean("zooKeeperConnector");

	public static String getUsefulServer(String path){
		List<String> usefuls=datas.get(path);
		if (null == usefuls || usefuls.isEmpty()) {
			usefuls = ZooKeeperUtil.getChildren(zooKeeperConnector, path,
					new ServerWatcher());
			if (null == usefuls || usefuls.isEmpty()) {
				// Nothing is cached for a parent with no children or a failed read.
				return null;
			}
			datas.put(path, usefuls);
		}
		// Shuffling and taking the first element picks at random, and it reorders the cached list
		// in place, so concurrent picks take turns on it.
		synchronized (usefuls) {
			Collections.shuffle(usefuls);
			return usefuls.get(0);
		}
	}
	
	public void process(WatchedEvent event) {
		 System.out.println("进到server watcher process了！！！！");
		// Other events, such as deletion of the parent, are ignored and set no new watch.
		if (event.getType() == Event.EventType.NodeChildrenChanged) {
			System.out.println("delete or add");
			logger.warn(
					"zookeeper watcher info: Path {}'s children have been changed",
					event.getPath());
			// A fresh watcher is registered here because the previous one has fired; a null result
			// keeps the old cached list.
			List<String> children = ZooKeeperUtil.getChildren(
					zooKeeperConnector, event.getPath(),
					new ServerWatcher());
			if (children != null) {
				datas.put(event.getPath(), children);
			}
			System.out.println(datas);
		}
	}

}
