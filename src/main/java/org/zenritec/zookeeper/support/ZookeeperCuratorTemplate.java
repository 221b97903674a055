/*
 * Wraps one Curator client to offer string and byte node reads and writes, recursive creation and
 * deletion, distributed locks and tree watches, turning most failures into
 * ZookeeperClientException. The client is given or built at construction, must be started with
 * start() before use and is shut down by close(); every method shares it, along with the default
 * charset chosen in the constructor. Lock and watch methods only create or drive Curator recipe
 * objects and leave releasing locks and closing caches to the caller. The interface defaults pass
 * UTF-8 explicitly, so the instance charset applies only when a null charset reaches the overloads
 * here, and in setNodeData.
 */
package org.zenritec.zookeeper.support;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessMultiLock;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenritec.sdk.toolkit.constants.CharsetConstants;
import org.zenritec.sdk.toolkit.util.lang.ObjUtil;
import org.zenritec.sdk.toolkit.util.lang.StrUtil;
import org.zenritec.zookeeper.exception.ZookeeperClientException;

public class ZookeeperCuratorTemplate implements ZookeeperCuratorOperations {

    /**
     * Created with getClass(), so a subclass logs under its own class name.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Shared by every operation and by each lock and TreeCache created here.
     */
    private CuratorFramework client;

    /**
     * Fallback for string overloads that receive a null charset, and the only charset setNodeData
     * uses.
     */
    private Charset charset;

    public ZookeeperCuratorTemplate(CuratorFrameworkFactory.Builder builder) {
        this(builder,null);
    }

    public ZookeeperCuratorTemplate(CuratorFrameworkFactory.Builder builder,Charset charset){
        // build() runs before the null check below, so a null builder fails with
        // NullPointerException rather than ZookeeperClientException.
        this(builder.build(),charset);
    }

    public ZookeeperCuratorTemplate(CuratorFramework client, Charset charset) {
        if (client == null) {
            throw new ZookeeperClientException("Client is required.");
        }
        this.client = client;
        // A null charset is replaced with CharsetConstants.UTF_8, so this.charset holds a value
        // from here on.
        this.charset = ObjUtil.defaultIfNull(charset, CharsetConstants.UTF_8);
    }

    /**
     * Must run before any node, lock or watch call, since Curator rejects operations on a client
     * that has not been started. The listener only logs LOST, CONNECTED and RECONNECTED; other
     * states such as SUSPENDED pass silently.
     */
    public void start(){
        // 开始服务
        this.client.start();
        // 记录连接状态的变化
        this.client.getConnectionStateListenable().addListener(
                (client, newState) -> {
                    if (newState == ConnectionState.LOST) {
                        log.info("lost session with zookeeper");
                    } else if (newState == ConnectionState.CONNECTED) {
                        log.info("connected with zookeeper");
                    }else if(newState == ConnectionState.RECONNECTED){
                        log.info("reconnected with zookeeper");
                    }
                }
        );
    }

    /**
     * 是否存在特定节点
     * @param path 指定的路径
     * @return true 存在该节点
     */
    @Override
    public boolean hasNode(String path){
        // sync makes the server catch up with the leader, so checkExists sees writes other clients
        // made just before. Any exception, including a lost connection, yields false, so callers
        // cannot tell absence from failure.
        try {
            this.client.sync().forPath(path);
            return this.client.checkExists().forPath(path)  != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 关闭客户端
     * @return 当前Zookeeper操作
     * @throws ZookeeperClientException 关闭时出现问题，抛出该异常
     */
    @Override
    public ZookeeperOperations close() throws ZookeeperClientException {
        // Returns this although the client can no longer be used; further operations on a closed
        // Curator client fail.
        try {
            this.client.close();
            return this;
        } catch (Exception e) {
            throw new ZookeeperClientException(e);
        }
    }

    /**
     * 在Zookeeper注册一个节点的数据。
     * @param mode 节点的模式 {@link CreateMode}
     * @param path 待注册的节点路径
     * @param nodeData 该节点内容数据
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  注册时出现问题，抛出该异常
     */
    @Override
    public ZookeeperOperations createNode(CreateMode mode, String path, String nodeData, Charset charset) throws ZookeeperClientException {
        try {
            // A null charset falls back to this.charset; a ZookeeperClientException from the
            // byte[] overload is wrapped again here.
            return this.createNode(mode, path, nodeData.getBytes(ObjUtil.defaultIfNull(charset, this.charset)));
        } catch (Exception e) {
            throw new ZookeeperClientException("注册出错",e);
        }
    }

    /**
     * 在Zookeeper注册一个节点的数据。
     * @param mode 节点的模式 {@link CreateMode}
     * @param path 待注册的节点路径
     * @param nodeData 该节点内容数据
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  注册时出现问题，抛出该异常
     */
    @Override
    public ZookeeperOperations createNode(CreateMode mode, String path, byte[] nodeData) throws ZookeeperClientException {
        try {
            // creatingParentsIfNeeded makes missing ancestors as persistent nodes, and only the
            // last node gets mode. An existing node at path throws. For sequential modes the
            // server-assigned name is discarded, since the method returns this.
            this.client.create()
                    .creatingParentsIfNeeded()
                    .withMode(mode)
                    .forPath(path, nodeData);
            return this;
        } catch (Exception e) {
            throw new ZookeeperClientException("注册出错",e);
        }
    }

    /**
     * 在Zookeeper注册一个节点的数据。
     * @param mode 节点的模式 {@link CreateMode}
     * @param path 待注册的节点路径
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  注册时出现问题，抛出该异常
     */
    @Override
    public ZookeeperOperations createNode(CreateMode mode, String path) throws ZookeeperClientException {
        try {
            // With no data argument Curator writes its configured default data; otherwise this
            // behaves like the byte[] overload.
            this.client.create()
                    .creatingParentsIfNeeded()
                    .withMode(mode)
                    .forPath(path);
            return this;
        } catch (Exception e) {
            throw new ZookeeperClientException("注册出错",e);
        }
    }

    /**
     * 以指定的模式，逐级创建路径中除最后一级以外的各级节点（节点数据为空）。
     * 注册子节点时，再使用{@link #createNode(CreateMode, String, String)}或者{@link #createNode(CreateMode, String)}接口
     * @param path 需要创建的路径
     * @param parentPath 父路径，为空时从根路径开始
     * @param mode 注册的模式
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException 创建时出现问题，抛出该异常
     */
    @Override
    public ZookeeperOperations createNodeWithAutoParent(String path, String parentPath, CreateMode mode) throws ZookeeperClientException {
        try {
            // The parent is normalised to end in a slash so the next segment can be appended
            // directly; a blank value starts at the root.
            if(StrUtil.isBlank(parentPath)){
                parentPath = "/";
            }else{
                parentPath = parentPath + "/";
            }
            // Limit 3 splits off only the first segment. For /a/b/c with no parent the parts are
            // "", "a" and "b/c", giving /a; the recursion gets /b/c under /a and creates /a/b;
            // then /c splits into two parts and stops, so c itself is never created. A path
            // without a leading slash, such as a/b, also yields two parts and creates nothing.
            String[] nodeArray = path.split("/",3);
            if (nodeArray.length == 3) {
                String currentPath = parentPath + nodeArray[1];
                // Existing levels are skipped, and new ones get empty data. Because hasNode
                // reports false on errors, a failed check leads to a create attempt that then
                // throws.
                if (!this.hasNode(currentPath)) {
                    this.createNode(mode,currentPath,"");
                }
                // Each nested call wraps its failure, so an error deep in the path arrives wrapped
                // once per level.
                this.createNodeWithAutoParent("/"+nodeArray[2],currentPath,mode);
            }
            return this;
        } catch (Exception e) {
            throw new ZookeeperClientException("自动创建父路径发生错误",e);
        }
    }


    /**
     * 更新节点数据
     * @param path 更新的路径
     * @param nodeData 更新的内容
     * @return true 表示更新成功
     * @throws ZookeeperClientException  更新如果出错，则抛出该异常
     */
    @Override
    public boolean updateNode(String path, String nodeData, Charset charset) throws ZookeeperClientException {
        try {
            return this.updateNode(path, nodeData.getBytes(ObjUtil.defaultIfNull(charset, this.charset)));
        } catch (Exception e) {
            throw new ZookeeperClientException("更新节点数据失败",e);
        }
    }

    /**
     * 更新节点数据，节点不存在时不做更新。
     * @param path 更新的路径
     * @param data 更新的内容
     * @return true 表示更新成功
     * @throws ZookeeperClientException  更新如果出错，则抛出该异常
     */
    @Override
    public boolean updateNode(String path, byte[] data) throws ZookeeperClientException {
        try {
            // After a sync, the version just read is passed to setData. If another client changes
            // the node between the read and the write, the server rejects the version and this
            // throws rather than overwriting. A missing node returns false without writing.
            this.client.sync().forPath(path);
            if(this.client.checkExists().forPath(path) != null){
                Stat stat = this.client.checkExists().forPath(path);
                if (null != stat) {
                    this.client.setData().withVersion(stat.getVersion()).forPath(path, data);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new ZookeeperClientException("更新节点数据失败",e);
        }
    }

    /**
     * 删除节点数据，默认会删除其子节点。
     * @param path 需要删除的路径
     * @return 当前 Zookeeper的操作
     */
    @Override
    public ZookeeperOperations deleteNode(final String path) throws ZookeeperClientException {
        try {
            // Deletes recursively by default; the inner ZookeeperClientException is wrapped again
            // here.
            return deleteNode(path,true);
        } catch (Exception e) {
            throw new ZookeeperClientException("删除节点失败",e);
        }
    }

    /**
     * 删除节点数据
     * @param path 需要删除的路径
     * @param deleteChildren 值为true：表示同时也删除该节点下的所有子节点，否则只删除本节点。
     * @return 当前 Zookeeper的操作
     */
    @Override
    public ZookeeperOperations deleteNode(final String path, boolean deleteChildren) throws ZookeeperClientException {
        try {
            if (deleteChildren) {
                // guaranteed makes Curator keep retrying in the background if the connection fails
                // mid-call, so the node may still disappear after this throws. Without
                // deletingChildrenIfNeeded, the server refuses to delete a node that has children.
                this.client.delete()
                        .guaranteed()
                        .deletingChildrenIfNeeded()
                        .forPath(path);
            } else {
                this.client.delete()
                        .guaranteed()
                        .forPath(path);
            }
            return this;
        } catch (Exception e) {
            throw new ZookeeperClientException("删除节点失败",e);
        }
    }

    /**
     * 向指定节点写入字符串内容
     * @param path 指定节点
     * @param data 指定内容
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  设置出现了问题，则抛出该异常
     */
    @Override
    public ZookeeperOperations setNodeData(String path, String data) throws ZookeeperClientException {
        try {
            // No version is passed, so this overwrites whatever is stored; it always encodes with
            // this.charset and fails if the node does not exist.
            this.client.setData().forPath(path, data.getBytes(this.charset));
            return this;
        } catch (Exception ex) {
            throw new ZookeeperClientException("设置节点数据失败",ex);
        }
    }

    /**
     * 获取指定路径的数据
     * @param path 指定路径
     * @return 字符串内容
     */
    @Override
    public String getNodeData(String path, Charset charset) throws ZookeeperClientException {
        try {
            // The bytes must be decoded with the charset they were written in, or the text comes
            // back garbled; a null charset falls back to this.charset.
            return new String(this.client.getData().forPath(path),ObjUtil.defaultIfNull(charset, this.charset));
        } catch (Exception e) {
            throw new ZookeeperClientException("获取指定节点的数据失败",e);
        }
    }

    /**
     * 获取指定路径的数据, 以字节码的形式
     * @param path 指定路径
     * @return 字节码数据
     */
    @Override
    public byte[] getNodeDataBytes(String path) throws ZookeeperClientException {
        try {
            return this.client.getData().forPath(path);
        } catch (Exception e) {
            throw new ZookeeperClientException("获取指定节点的数据失败",e);
        }
    }

    /**
     * 同步，并获取指定路径的数据
     * @param path 指定路径
     * @return 字符串内容
     */
    @Override
    public String synNodeData(String path) throws ZookeeperClientException {
        try {
            // Sync failures are wrapped here, while the read goes through getNodeData(path), which
            // decodes as UTF-8 through the interface default, not this.charset.
            this.client.sync().forPath(path);
        } catch (Exception e) {
            throw new ZookeeperClientException("同步节点失败",e);
        }
        return this.getNodeData(path);
    }

    /**
     * 获取指定的子目录，只返回子节点的名称，不包含父路径
     * @param path 指定的路径
     * @return 指定路径的下级路径
     */
    @Override
    public List<String> getChildren(String path) {
        try {
            // Names are relative to path: a child /a/b of /a is listed as b. A missing path
            // throws.
            return this.client.getChildren().forPath(path);
        } catch (Exception e) {
            throw new ZookeeperClientException("获取子节点出错",e);
        }
    }

    /**
     * 获取一个分布式互斥锁的对象。
     * @param locksPath 需要加入锁机制的节点路径
     * @return 一个有锁的对象
     */
    @Override
    public InterProcessSemaphoreMutex getSemaphoreMutexLock(String locksPath) {
        // Each call returns a new, not yet acquired lock bound to the shared client. This mutex is
        // not reentrant, so a thread that acquires it twice blocks itself.
        return new InterProcessSemaphoreMutex(this.client, locksPath);
    }

    /**
     * 获取一个分布式互斥锁的对象。
     * @param locksPath 需要加入锁机制的节点路径
     * @return 一个有锁的对象
     */
    @Override
    public InterProcessMutex getMutexLock(String locksPath) {
        // Reentrant: the holding thread may acquire again and must release once per acquire.
        return new InterProcessMutex(this.client, locksPath);
    }

    /**
     * 获取一个由多个锁对象组合而成的对象，从多条路径中生成多把锁，然后按照顺序获得对应的多把锁。
     * @param locksPaths 待加入锁的多个节点路径
     * @return  多把锁对象组合而成的对象
     */
    @Override
    public InterProcessMultiLock getMultiMutexLock(List<String> locksPaths) {
        // Curator builds one InterProcessMutex per path and takes them in list order, all or none.
        return new InterProcessMultiLock(this.client,locksPaths);
    }

    /**
     * 和{@link #getMultiMutexLock(List)} 类似，只是直接使用已有的锁对象进行组合。
     * @param locks 有锁的对象
     * @return  多把锁对象组合而成的对象
     */
    @Override
    public InterProcessMultiLock getMultiLock(List<InterProcessLock> locks) {
        // The given locks may be of mixed kinds, such as a mutex and a read lock.
        return new InterProcessMultiLock(locks);
    }

    /**
     * 获取一把锁
     * @param lock 有锁的对象
     */
    @Override
    public void acquire(InterProcessLock lock) {
        try {
            // Blocks until the lock is held; interruption or a connection failure surfaces as
            // ZookeeperClientException.
            lock.acquire();
        } catch (Exception e) {
            throw new ZookeeperClientException("加锁失败",e);
        }
    }

    /**
     * 超时的方式获取锁，超时没有获取到，则放弃获取。
     * @param lock 有锁的对象
     * @param time 超时时间
     * @param unit 超时时间的单位
     * @return true 表示在超时前获取到了锁
     */
    @Override
    public boolean acquire(InterProcessLock lock, long time, TimeUnit unit) {
        try {
            // Returns false when the time runs out; only errors throw.
            return lock.acquire(time, unit);
        } catch (Exception e) {
            throw new ZookeeperClientException("加锁失败",e);
        }
    }

    /**
     * 释放一把锁
     * @param lock 有锁的对象
     */
    @Override
    public void release(InterProcessLock lock) {
        try {
            // Curator throws if the calling thread does not hold the lock, and that reaches
            // callers wrapped.
            lock.release();
        } catch (Exception e) {
            throw new ZookeeperClientException("释放锁失败",e);
        }
    }

    /**
     * 检查这把锁是否已被当前进程获取
     * @param lock 有锁的对象
     * @return true 表示已经以加锁的方式获取到锁。
     */
    @Override
    public boolean isAcquiredInThisProcess(InterProcessLock lock) {
        // Not wrapped; the answer covers this JVM only, not other processes holding the same path.
        return lock.isAcquiredInThisProcess();
    }

    /**
     * 获取一把读写锁
     * @param lockPath 需要加入锁机制的节点路径
     * @return 一个可以获取读写锁的对象
     */
    @Override
    public InterProcessReadWriteLock getReadWriteLock(String lockPath) {
        // readLock() and writeLock() on the result share lockPath, and neither is acquired yet.
        return new InterProcessReadWriteLock(this.client,lockPath);
    }

    /**
     * 监听特定的路径及其子节点，监听器在指定的线程池中执行。
     * @param nodePath 特定的节点路径。
     * @return 一个特定的节点监听类
     */
    @Override
    public TreeCache watch(String nodePath, TreeCacheListener listener, Executor pool) {
        // The listener is added before start() so it also receives the events from the cache's
        // first load of the tree. The returned cache keeps running until the caller closes it.
        TreeCache cache = new TreeCache(this.client, nodePath);
        cache.getListenable().addListener(listener,pool);
        try {
            cache.start();
            return cache;
        } catch (Exception e) {
            throw new ZookeeperClientException("监听节点出错",e);
        }
    }

    /**
     * 监听特定的路径及其子节点。
     * @param nodePath 特定的节点路径。
     * @return 一个特定的节点监听类
     */
    @Override
    public TreeCache watch(String nodePath, TreeCacheListener listener) {
        // The listener runs on the cache's own event thread instead of a caller-supplied pool.
        TreeCache cache = new TreeCache(this.client, nodePath);
        cache.getListenable().addListener(listener);
        try {
            cache.start();
            return cache;
        } catch (Exception e) {
            throw new ZookeeperClientException("监听节点出错",e);
        }
    }

    /**
     * 从{@link TreeCache}中注销一个监听类
     * @param listener 已经实现好了的监听类
     */
    @Override
    public void unwatch(TreeCache cache,TreeCacheListener listener) {
        // Only detaches the listener; the cache stays started and keeps its watches until it is
        // closed.
        if (cache == null) {
            throw new ZookeeperClientException("TreeCache实例不能为null");
        }
        cache.getListenable().removeListener(listener);
    }
}
