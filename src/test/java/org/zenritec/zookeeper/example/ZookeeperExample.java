/*
 * Connects to a running ZooKeeper server and walks through the template's calls in order: watch,
 * create, read, update, list children, lock, then delete. The first argument is the connect
 * string, defaulting to localhost:2181. The watch on the base path is registered before any write,
 * so its listener prints each change as it arrives. When the listener sees the base node itself
 * removed it counts down a latch, and main waits up to five seconds on that latch before closing
 * the cache and then the template.
 */
package org.zenritec.zookeeper.example;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.zenritec.zookeeper.support.ZookeeperCuratorTemplate;

/**
 * 示例：连接一个运行中的 ZooKeeper 服务，演示 {@link ZookeeperCuratorTemplate} 的常用调用。
 * 第一个参数为连接串，缺省为 localhost:2181。
 */
public class ZookeeperExample {

    public static void main(String[] args) throws Exception {
        String connectString = args.length > 0 ? args[0] : "localhost:2181";
        // The template is given the builder rather than a built client;
        // ExponentialBackoffRetry(1000, 3) sleeps about 1000 ms before the first retry and retries
        // at most 3 times.
        ZookeeperCuratorTemplate template = new ZookeeperCuratorTemplate(CuratorFrameworkFactory.builder()
                .connectString(connectString)
                .retryPolicy(new ExponentialBackoffRetry(1000, 3)));
        template.start();

        String base = "/zenritec-example";
        String node = base + "/config";
        CountDownLatch baseRemoved = new CountDownLatch(1);
        TreeCache cache = template.watch(base, (client, event) -> {
            // Curator's TreeCache also sends events with no node data, such as initialization and
            // connection changes, so only the type can be printed for them.
            if (event.getData() == null) {
                System.out.println("event: " + event.getType());
                return;
            }
            byte[] data = event.getData().getData();
            System.out.println("event: " + event.getType() + " " + event.getData().getPath()
                    + (data == null ? "" : "=" + new String(data, StandardCharsets.UTF_8)));
            // Removing /zenritec-example/config also raises NODE_REMOVED, but with the child's
            // path, so only removal of the base itself releases the latch.
            if (event.getType() == TreeCacheEvent.Type.NODE_REMOVED && base.equals(event.getData().getPath())) {
                baseRemoved.countDown();
            }
        });

        template.createPersistentNode(node, "v1");
        System.out.println("created " + node + ": " + template.getNodeData(node));
        // updateNode returns whether the node existed and was written (the tests expect false for
        // a missing node).
        System.out.println("updated " + node + ": " + template.updateNode(node, "v2") + ", now " + template.getNodeData(node));
        System.out.println("children of " + base + ": " + template.getChildren(base));

        // The lock node lives under the base path, so the recursive delete below removes it as
        // well.
        InterProcessMutex lock = template.getMutexLock(base + "/lock");
        template.acquire(lock);
        System.out.println("lock acquired: " + template.isAcquiredInThisProcess(lock));
        template.release(lock);
        System.out.println("lock held after release: " + template.isAcquiredInThisProcess(lock));

        template.deleteNode(base);
        System.out.println("deleted " + base + ": " + !template.hasNode(base));
        // await returns false after five seconds without the event; the result is ignored, so
        // cleanup runs either way.
        baseRemoved.await(5, TimeUnit.SECONDS);
        cache.close();
        template.close();
    }
}
