/*
 * Integration tests run ZookeeperCuratorTemplate against one in-process TestingServer, which is
 * started once for the class and closed after the last test. Before each test two templates are
 * started on separate sessions. The first wraps a client kept in a field, so tests can also reach
 * Curator directly for listeners and node versions. The second plays another process when locks
 * are contended. The server's data outlives each test, so tests write under distinct paths and
 * release every lock they take.
 */
package org.zenritec.zookeeper.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.CuratorEventType;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zenritec.zookeeper.exception.ZookeeperClientException;

class ZookeeperCuratorTemplateTest {

    private static TestingServer server;

    private CuratorFramework client;

    private ZookeeperCuratorTemplate template;

    private ZookeeperCuratorTemplate other;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestingServer();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    /**
     * RetryOneTime(100) retries a failed operation once after 100 ms, so connection problems
     * surface quickly instead of stalling a test.
     */
    private static CuratorFrameworkFactory.Builder builder() {
        return CuratorFrameworkFactory.builder().connectString(server.getConnectString()).retryPolicy(new RetryOneTime(100));
    }

    @BeforeEach
    void startTemplates() {
        this.client = builder().build();
        // The second argument is null here; only a null client is rejected, as startsAndCloses
        // checks.
        this.template = new ZookeeperCuratorTemplate(this.client, null);
        this.template.start();
        this.other = new ZookeeperCuratorTemplate(builder());
        this.other.start();
    }

    @AfterEach
    void closeTemplates() {
        // Closing both sessions also removes any ephemeral nodes a test created.
        this.template.close();
        this.other.close();
    }

    @Test
    void startsAndCloses() {
        ZookeeperCuratorTemplate started = new ZookeeperCuratorTemplate(builder());
        started.start();
        // A ZooKeeper server always has the /zookeeper node, so this holds on a fresh server.
        assertTrue(started.hasNode("/zookeeper"));
        started.close();
        // After close, calls fail with the template's own ZookeeperClientException rather than a
        // Curator exception.
        assertThrows(ZookeeperClientException.class, () -> started.getNodeData("/zookeeper"));
        ZookeeperClientException e = assertThrows(ZookeeperClientException.class, () -> new ZookeeperCuratorTemplate((CuratorFramework) null, null));
        assertEquals("Client is required.", e.getMessage());
    }

    @Test
    void createsNodes() {
        this.template.createPersistentNode("/create/p/node", "v");
        assertEquals("v", this.template.getNodeData("/create/p/node"));
        // EPHEMERAL_SEQUENTIAL appends a ten-digit zero-padded counter to the name, e.g.
        // seq-0000000000, which is what the regex below matches.
        this.template.createNode(CreateMode.EPHEMERAL_SEQUENTIAL, "/create/seq-", "s");
        assertTrue(this.template.getChildren("/create").stream().anyMatch(name -> name.matches("seq-\\d{10}")));
        Charset gbk = Charset.forName("GBK");
        // The same charset must be passed to read the value back; two Chinese characters are 4
        // bytes in GBK but 6 in UTF-8.
        this.template.createPersistentNode("/create/gbk", "中文", gbk);
        assertEquals("中文", this.template.getNodeData("/create/gbk", gbk));
        assertThrows(ZookeeperClientException.class, () -> this.template.createPersistentNode("/create/p/node", "again"));
    }

    @Test
    void createsParentChains() {
        // Only the parents are created: /chain and /chain/b exist afterwards, but the leaf
        // /chain/b/c does not.
        this.template.createNodeWithAutoPersistentParent("/chain/b/c");
        assertTrue(this.template.hasNode("/chain/b"));
        assertFalse(this.template.hasNode("/chain/b/c"));
        // The second argument is a prefix put in front of the path, so "/x/y/z" under "/under"
        // yields /under/x/y, again without the leaf.
        this.template.createNodeWithAutoParent("/x/y/z", "/under", CreateMode.PERSISTENT);
        assertTrue(this.template.hasNode("/under/x/y"));
        assertFalse(this.template.hasNode("/under/x/y/z"));
        // An already existing parent (/chain) does not make the call fail.
        this.template.createNodeWithAutoPersistentParent("/chain/d/e");
        assertTrue(this.template.hasNode("/chain/d"));
        this.template.createNodeWithAutoEphemeralParent("/eph/mid/leaf");
        // The leaf is then created on its own as an ephemeral node, so it is gone once this
        // session closes.
        this.template.createNode(CreateMode.EPHEMERAL, "/eph/mid/leaf", "x");
        assertEquals("x", this.template.getNodeData("/eph/mid/leaf"));
    }

    @Test
    void readsNodesAndChildren() throws InterruptedException {
        this.template.createPersistentNode("/read/a", "data");
        this.template.createPersistentNode("/read/b", "");
        assertEquals("data", this.template.getNodeData("/read/a"));
        assertArrayEquals("data".getBytes(StandardCharsets.UTF_8), this.template.getNodeDataBytes("/read/a"));
        BlockingQueue<String> synced = new LinkedBlockingQueue<>();
        // The listener is registered on the raw client, so a SYNC event for /read/a shows that
        // synNodeData syncs before reading.
        this.client.getCuratorListenable().addListener((c, event) -> {
            if (event.getType() == CuratorEventType.SYNC) {
                synced.add(event.getPath());
            }
        });
        assertEquals("data", this.template.synNodeData("/read/a"));
        // poll returns null after 10 seconds with no sync, which fails the comparison.
        assertEquals("/read/a", synced.poll(10, TimeUnit.SECONDS));
        List<String> children = this.template.getChildren("/read");
        // ZooKeeper does not guarantee child order, so the list is sorted in natural order before
        // comparing; this needs the returned list to be mutable.
        children.sort(null);
        assertEquals(Arrays.asList("a", "b"), children);
        assertFalse(this.template.hasNode("/read/missing"));
        assertThrows(ZookeeperClientException.class, () -> this.template.getNodeData("/read/missing"));
    }

    @Test
    void updatesNodes() throws Exception {
        this.template.createPersistentNode("/update", "v1");
        // The version is read straight from the client to prove that updateNode writes exactly
        // once: version n becomes n + 1.
        int version = this.client.checkExists().forPath("/update").getVersion();
        assertTrue(this.template.updateNode("/update", "v2"));
        assertEquals("v2", this.template.getNodeData("/update"));
        assertEquals(version + 1, this.client.checkExists().forPath("/update").getVersion());
        this.template.setNodeData("/update", "v3");
        assertEquals("v3", this.template.getNodeData("/update"));
        // A missing node gives false and is not created, as the next line checks.
        assertFalse(this.template.updateNode("/update-missing", "v"));
        assertFalse(this.template.hasNode("/update-missing"));
    }

    @Test
    void deletesNodes() {
        this.template.createPersistentNode("/delete/kept/child", "c");
        // A non-recursive delete of a node that has a child throws and leaves the child in place,
        // while the one-argument deleteNode below removes the whole subtree.
        assertThrows(ZookeeperClientException.class, () -> this.template.deleteNode("/delete/kept", false));
        assertTrue(this.template.hasNode("/delete/kept/child"));
        this.template.deleteNode("/delete");
        assertFalse(this.template.hasNode("/delete"));
    }

    /**
     * holder 持有锁时 contender 在超时内拿不到，holder 释放后 contender 可以拿到。
     */
    private void assertExclusive(InterProcessLock holder, InterProcessLock contender) {
        // The contender is taken through the other template's session. With the 200 ms timeout,
        // acquire returns false instead of throwing. After release, the 5 second acquire must
        // succeed. The contender is released at the end so the path is free for later use.
        this.template.acquire(holder);
        assertTrue(this.template.isAcquiredInThisProcess(holder));
        assertFalse(this.other.acquire(contender, 200, TimeUnit.MILLISECONDS));
        assertFalse(this.other.isAcquiredInThisProcess(contender));
        this.template.release(holder);
        assertFalse(this.template.isAcquiredInThisProcess(holder));
        assertTrue(this.other.acquire(contender, 5, TimeUnit.SECONDS));
        assertTrue(this.other.isAcquiredInThisProcess(contender));
        this.other.release(contender);
    }

    @Test
    void mutexLocksExcludeOtherProcesses() {
        assertExclusive(this.template.getMutexLock("/lock/mutex"), this.other.getMutexLock("/lock/mutex"));
        assertExclusive(this.template.getSemaphoreMutexLock("/lock/semaphore"), this.other.getSemaphoreMutexLock("/lock/semaphore"));
    }

    @Test
    void multiLocksHoldAllTheirPaths() {
        // Holding a multi lock holds every path in it, so a plain mutex on just /lock/m2 is
        // blocked.
        assertExclusive(this.template.getMultiMutexLock(Arrays.asList("/lock/m1", "/lock/m2")), this.other.getMutexLock("/lock/m2"));
        List<InterProcessLock> locks = Arrays.asList(this.template.getMutexLock("/lock/m3"), this.template.getSemaphoreMutexLock("/lock/m4"));
        // getMultiLock takes locks of mixed kinds; a contender for /lock/m4 alone waits on the
        // semaphore mutex inside it.
        assertExclusive(this.template.getMultiLock(locks), this.other.getSemaphoreMutexLock("/lock/m4"));
    }

    @Test
    void readLocksShareAndExcludeWriter() {
        InterProcessReadWriteLock mine = this.template.getReadWriteLock("/lock/rw");
        InterProcessReadWriteLock theirs = this.other.getReadWriteLock("/lock/rw");
        this.template.acquire(mine.readLock());
        // The boolean from this acquire is not checked directly; the next line verifies it.
        this.other.acquire(theirs.readLock(), 5, TimeUnit.SECONDS);
        assertTrue(this.other.isAcquiredInThisProcess(theirs.readLock()));
        this.other.release(theirs.readLock());
        // Any read lock blocks a writer, so this 200 ms attempt times out while this template
        // still holds its read lock.
        this.other.acquire(theirs.writeLock(), 200, TimeUnit.MILLISECONDS);
        assertFalse(this.other.isAcquiredInThisProcess(theirs.writeLock()));
        this.template.release(mine.readLock());
    }

    /**
     * 等待指定类型与路径的事件，最多10秒。
     */
    private static TreeCacheEvent await(BlockingQueue<TreeCacheEvent> events, TreeCacheEvent.Type type, String path) throws InterruptedException {
        // The deadline is fixed once, so the whole wait stays within 10 seconds however many
        // unrelated events are skipped. Each poll gets only the remaining time; once that is zero
        // or less, poll returns null immediately and the loop ends with AssertionError.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        TreeCacheEvent event;
        while ((event = events.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            if (event.getType() == type && path.equals(event.getData().getPath())) {
                return event;
            }
        }
        throw new AssertionError("no " + type + " for " + path);
    }

    @Test
    void watchesSubtree() throws Exception {
        BlockingQueue<TreeCacheEvent> events = new LinkedBlockingQueue<>();
        // The watched path /watch need not exist yet; its children's additions still arrive as
        // events.
        TreeCache cache = this.template.watch("/watch", (c, event) -> events.add(event));
        this.template.createPersistentNode("/watch/node", "a");
        await(events, TreeCacheEvent.Type.NODE_ADDED, "/watch/node");
        this.template.updateNode("/watch/node", "b");
        TreeCacheEvent updated = await(events, TreeCacheEvent.Type.NODE_UPDATED, "/watch/node");
        // The NODE_UPDATED event carries the new data, "b".
        assertEquals("b", new String(updated.getData().getData(), StandardCharsets.UTF_8));
        this.template.deleteNode("/watch/node");
        await(events, TreeCacheEvent.Type.NODE_REMOVED, "/watch/node");
        cache.close();
    }

    @Test
    void watchesOnExecutorAndUnwatches() throws Exception {
        // One named thread lets the test check which thread ran the listener, and it runs
        // submitted tasks one at a time in order.
        ExecutorService pool = Executors.newSingleThreadExecutor(r -> new Thread(r, "watch-pool"));
        BlockingQueue<TreeCacheEvent> events = new LinkedBlockingQueue<>();
        BlockingQueue<String> threads = new LinkedBlockingQueue<>();
        TreeCacheListener listener = (c, event) -> {
            threads.add(Thread.currentThread().getName());
            events.add(event);
        };
        TreeCache cache = this.template.watch("/pool", listener, pool);
        this.template.createPersistentNode("/pool/before", "");
        await(events, TreeCacheEvent.Type.NODE_ADDED, "/pool/before");
        assertEquals("watch-pool", threads.peek());

        BlockingQueue<TreeCacheEvent> kept = new LinkedBlockingQueue<>();
        // This second listener is added directly on the cache and stays registered after unwatch.
        // Receiving its /pool/last event shows the later creations were delivered to listeners.
        cache.getListenable().addListener((c, event) -> kept.add(event));
        this.template.unwatch(cache, listener);
        this.template.createPersistentNode("/pool/after", "");
        this.template.createPersistentNode("/pool/last", "");
        await(kept, TreeCacheEvent.Type.NODE_ADDED, "/pool/last");
        // 已提交到线程池的回调都执行完后，被注销的监听器不应收到 /pool/after
        pool.submit(() -> { }).get();
        assertFalse(events.stream().anyMatch(event -> "/pool/after".equals(event.getData().getPath())));
        // A null cache is rejected with ZookeeperClientException.
        assertThrows(ZookeeperClientException.class, () -> this.template.unwatch(null, listener));
        cache.close();
        // The pool is shut down only after the cache is closed, so no further callbacks are
        // submitted to it.
        pool.shutdown();
    }
}
