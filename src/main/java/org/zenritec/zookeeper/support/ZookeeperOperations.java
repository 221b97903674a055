package org.zenritec.zookeeper.support;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.zenritec.sdk.toolkit.constants.CharsetConstants;
import org.zenritec.zookeeper.exception.ZookeeperClientException;

/**
 * Mutating calls return the same instance so calls can be chained. Failures surface as unchecked
 * ZookeeperClientException.
 */
public interface ZookeeperOperations {

    /**
     * 向指定节点写入字符串内容
     * @param path 指定节点
     * @param data 指定内容
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  设置出现了问题，则抛出该异常
     */
    ZookeeperOperations setNodeData(String path, String data) throws ZookeeperClientException;

    /**
     * 获取指定路径的数据，以UTF-8解码
     * @param path 指定路径
     * @return 字符串内容
     */
    default String getNodeData(String path) throws ZookeeperClientException{
        // Always UTF-8. The template's own charset applies only when null is passed to the
        // two-argument form.
        return getNodeData(path, CharsetConstants.UTF_8);
    }
    /**
     * 获取指定路径的数据
     * @param path 指定路径
     * @return 字符串内容
     */
    String getNodeData(String path, Charset charset) throws ZookeeperClientException;
    /**
     * 获取指定路径的数据
     * @param path 指定路径
     * @return 字节序列
     */
    byte[] getNodeDataBytes(String path) throws ZookeeperClientException;
    /**
     * 同步，并获取指定路径的数据
     * @param path 指定路径
     * @return 字符串内容
     */
    String synNodeData(String path) throws ZookeeperClientException;

    /**
     * 获取指定的子目录
     * @param path 指定的路径
     * @return 指定路径的下级路径
     */
    List<String> getChildren(String path) throws ZookeeperClientException;

    /**
     * 注册一个持久节点的数据。
     * @param path 待注册的节点路径
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  注册时出现问题，抛出该异常
     */
    default ZookeeperOperations createPersistentNode(CreateMode mode,String path) throws ZookeeperClientException{
        return createNode(CreateMode.PERSISTENT,path);
    };

    /**
     * 注册一个持久节点的数据。
     * @param path 待注册的节点路径
     * @param nodeData 该节点内容数据
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  注册时出现问题，抛出该异常
     */
    default ZookeeperOperations createPersistentNode(String path, String nodeData) throws ZookeeperClientException{
        // Stored as UTF-8 through the three-argument createNode.
        return createNode(CreateMode.PERSISTENT,path,nodeData);
    };
    /**
     * 注册一个持久节点的数据。
     * @param path 待注册的节点路径
     * @param nodeData 该节点内容数据
     * @param charset 数据的编码条件
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  注册时出现问题，抛出该异常
     */
    default ZookeeperOperations createPersistentNode(String path, String nodeData, Charset charset) throws ZookeeperClientException{
        // In the template, a null charset falls back to the charset given at construction.
        return createNode(CreateMode.PERSISTENT,path,nodeData,charset);
    };
    /**
     * 注册一个持久节点的数据。
     * @param path 待注册的节点路径
     * @param nodeData 该节点内容数据
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  注册时出现问题，抛出该异常
     */
    default ZookeeperOperations createNode(String path,byte[] nodeData) throws ZookeeperClientException{
        // Persistent node; the bytes are stored as given with no encoding step.
        return createNode(CreateMode.PERSISTENT,path,nodeData);
    };
    /**
     * 以指定的模式注册一个节点。
     * @param mode 节点的模式 {@link CreateMode}
     * @param path 待注册的节点路径
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  注册时出现问题，抛出该异常
     */
    ZookeeperOperations createNode(CreateMode mode,String path) throws ZookeeperClientException;
    /**
     * 以指定的模式注册一个节点的数据，数据以UTF-8编码。
     * @param mode 节点的模式 {@link CreateMode}
     * @param path 待注册的节点路径
     * @param nodeData 该节点内容数据
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  注册时出现问题，抛出该异常
     */
    default ZookeeperOperations createNode(CreateMode mode, String path, String nodeData) throws ZookeeperClientException {
        // UTF-8 is fixed here; pass a charset to the four-argument form to choose another.
        return createNode(mode,path,nodeData,CharsetConstants.UTF_8);
    }
    /**
     * Encodes nodeData with charset, or in the template with its default when charset is null.
     */
    ZookeeperOperations createNode(CreateMode mode, String path, String nodeData, Charset charset) throws ZookeeperClientException;
    /**
     * 以指定的模式注册一个节点的数据。
     * @param mode 节点的模式 {@link CreateMode}
     * @param path 待注册的节点路径
     * @param nodeData 该节点内容数据
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException  注册时出现问题，抛出该异常
     */
    ZookeeperOperations createNode(CreateMode mode, String path, byte[] nodeData) throws ZookeeperClientException;
    /**
     * 以容器节点的模式（子节点全部删除后由服务端自动清除），逐级创建路径中除最后一级以外的各级节点。
     * 注册子节点时，再使用{@link #createNode(CreateMode, String, String)}或者{@link #createNode(CreateMode, String)}接口
     * @param path 需要创建的路径
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException 创建时出现问题，抛出该异常
     */
    default ZookeeperOperations createNodeWithAutoEphemeralParent(String path) throws ZookeeperClientException {
        // Intermediate levels are CONTAINER nodes, which the server may remove once their last
        // child is gone. The final segment is not created.
        return this.createNodeWithAutoParent(path,null,CreateMode.CONTAINER);
    }
    /**
     * 以持久节点的模式，逐级创建路径中除最后一级以外的各级节点。
     * 注册子节点时，再使用{@link #createNode(CreateMode, String, String)}或者{@link #createNode(CreateMode, String)}接口
     * @param path 需要创建的路径
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException 创建时出现问题，抛出该异常
     */
    default ZookeeperOperations createNodeWithAutoPersistentParent(String path) throws ZookeeperClientException {
        // Intermediate levels are persistent and stay after their children are deleted. The final
        // segment is not created.
        return this.createNodeWithAutoParent(path,null,CreateMode.PERSISTENT);
    }
    /**
     * 以指定的模式，逐级创建路径中除最后一级以外的各级节点。
     * 注册子节点时，再使用{@link #createNode(CreateMode, String, String)}或者{@link #createNode(CreateMode, String)}接口
     * @param path 需要创建的路径
     * @param parentPath 父路径，为空时从根路径开始
     * @param mode 注册的模式
     * @return 当前 Zookeeper的操作
     * @throws ZookeeperClientException 创建时出现问题，抛出该异常
     */
    ZookeeperOperations createNodeWithAutoParent(String path,String parentPath, CreateMode mode) throws ZookeeperClientException;
    /**
     * 更新节点数据，数据以UTF-8编码
     * @param path 更新的路径
     * @param nodeData 更新的内容
     * @return true 表示更新成功
     * @throws ZookeeperClientException  更新如果出错，则抛出该异常
     */
    default boolean updateNode(String path, String nodeData) throws ZookeeperClientException{
        // Encodes with UTF-8, not the implementation's default charset.
        return updateNode(path,nodeData,CharsetConstants.UTF_8);
    }
    /**
     * 更新节点数据
     * @param path 更新的路径
     * @param nodeData 更新的内容
     * @return true 表示更新成功
     * @throws ZookeeperClientException  更新如果出错，则抛出该异常
     */
    boolean updateNode(String path, String nodeData, Charset charset) throws ZookeeperClientException;
    /**
     * 更新节点数据
     * @param path 更新的路径
     * @param nodeData 更新的内容
     * @return true 表示更新成功
     * @throws ZookeeperClientException  更新如果出错，则抛出该异常
     */
    boolean updateNode(String path, byte[] nodeData) throws ZookeeperClientException;
    /**
     * 删除节点数据
     * @param path 需要删除的路径
     * @return 当前 Zookeeper的操作
     */
    ZookeeperOperations deleteNode(String path) throws ZookeeperClientException;
    /**
     * 删除节点数据
     * @param path 需要删除的路径
     * @param deleteChildren 值为true：表示同时也删除该节点下的所有子节点，否则只删除本节点。
     * @return 当前 Zookeeper的操作
     */
    ZookeeperOperations deleteNode(final String path, boolean deleteChildren) throws ZookeeperClientException;

    /**
     * 是否存在特定节点
     * @param path 指定的路径
     * @return true 存在该节点
     */
    boolean hasNode(final String path);

    /**
     * 关闭客户端
     * @return 当前Zookeeper操作
     * @throws ZookeeperClientException 关闭时出现问题，抛出该异常
     */
    ZookeeperOperations close() throws ZookeeperClientException;

}
