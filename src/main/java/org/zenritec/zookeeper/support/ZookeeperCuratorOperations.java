package org.zenritec.zookeeper.support;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessMultiLock;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;

/**
 * Adds Curator lock and tree-watch helpers. Every lock returned here is bound to the template's
 * client and is only usable while that client is started.
 */
public interface ZookeeperCuratorOperations extends ZookeeperOperations{

    /**
     * 获取一个分布式互斥锁的对象。
     * @param locksPath 需要加入锁机制的节点路径
     * @return 一个有锁的对象
     */
    InterProcessSemaphoreMutex getSemaphoreMutexLock(String locksPath);

    /**
     * 获取一个分布式互斥锁的对象。
     * @param locksPath 需要加入锁机制的节点路径
     * @return 一个有锁的对象
     */
    InterProcessMutex getMutexLock(String locksPath);

    /**
     * 获取一个由多个锁对象组合而成的对象，从多条路径中生成多把锁，然后按照顺序获得对应的多把锁。
     * @param locksPaths 待加入锁的多个节点路径
     * @return  多把锁对象组合而成的对象
     */
    InterProcessMultiLock getMultiMutexLock(List<String> locksPaths);
    /**
     * 和{@link #getMultiMutexLock(List)} 类似，只是直接使用已有的锁对象进行组合。
     * @param locks 有锁的对象
     * @return  多把锁对象组合而成的对象
     */
    InterProcessMultiLock getMultiLock(List<InterProcessLock> locks);

    /**
     * 获取一把锁
     * @param lock 有锁的对象
     */
    void acquire(InterProcessLock lock);

    /**
     * 超时的方式获取锁，超时没有获取到，则放弃获取。
     * @param lock 有锁的对象
     * @param time 超时时间
     * @param unit 超时时间的单位
     * @return true 表示在超时前获取到了锁
     */
    boolean acquire(InterProcessLock lock, long time, TimeUnit unit);

    /**
     * 释放一把锁
     * @param lock 有锁的对象
     */
    void release(InterProcessLock lock);

    /**
     * 检查这把锁是否已被当前进程获取
     * @param lock 有锁的对象
     * @return true 表示已经以加锁的方式获取到锁。
     */
    boolean isAcquiredInThisProcess(InterProcessLock lock);

    /**
     * 获取一把读写锁
     * @param lockPath 需要加入锁机制的节点路径
     * @return 一个可以获取读写锁的对象
     */
    InterProcessReadWriteLock getReadWriteLock(String lockPath);

    /**
     * 监听特定的路径及其子节点，监听器在指定的线程池中执行。
     * @param nodePath 特定的节点路径。
     * @return 一个特定的节点监听类
     */
    TreeCache watch(String nodePath, TreeCacheListener listener,Executor pool);

    /**
     * 监听特定的路径及其子节点。
     * @param nodePath 特定的节点路径。
     * @return 一个特定的节点监听类
     */
    TreeCache watch(String nodePath, TreeCacheListener listener);

    /**
     * 从{@link TreeCache}中注销一个监听类
     * @param listener 已经实现好了的监听类
     */
    void unwatch(TreeCache cache,TreeCacheListener listener);

}
