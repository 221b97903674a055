/*
 * Holds the Spring property keys that switch the Zookeeper integration and its bootstrap config
 * watching on and off. Each key appends a suffix to a shorter prefix, so
 * spring.bootstrap.zookeeper.config.watch.enabled is built from three nested prefixes.
 */
package org.zenritec.zookeeper.constants;

/**
 * Fields in an interface are implicitly public static final, so callers read these keys without
 * any instance.
 */
public interface ZookeeperSystemPropertiesConstants {
    /**
     * 公共配置项的前缀
     */
    String SPRING_ZOOKEEPER_PREFIX = "spring.zookeeper";
    /**
     * 公共配置项的开关
     */
    String SPRING_ZOOKEEPER_ENABLED = SPRING_ZOOKEEPER_PREFIX + ".enabled";

    /**
     * 在SpringBoot Bootstrap配置项的前缀
     */
    String SPRING_BOOTSTRAP_ZOOKEEPER_PREFIX = "spring.bootstrap.zookeeper";
    /**
     * 在SpringBoot Bootstrap中Config配置项的前缀
     */
    String SPRING_BOOTSTRAP_ZOOKEEPER_CONFIG_PREFIX = SPRING_BOOTSTRAP_ZOOKEEPER_PREFIX + ".config";

    /**
     * 在SpringBoot Bootstrap中Config配置项的开关
     */
    String SPRING_BOOTSTRAP_ZOOKEEPER_CONFIG_ENABLED = SPRING_BOOTSTRAP_ZOOKEEPER_CONFIG_PREFIX + ".enabled";

    /**
     * 监听的配置更新配置项的前缀
     */
    String SPRING_BOOTSTRAP_ZOOKEEPER_CONFIG_WATCH_PREFIX = SPRING_BOOTSTRAP_ZOOKEEPER_CONFIG_PREFIX + ".watch";
    /**
     * 监听的配置更新配置项的开关
     */
    String SPRING_BOOTSTRAP_ZOOKEEPER_CONFIG_WATCH_ENABLED = SPRING_BOOTSTRAP_ZOOKEEPER_CONFIG_WATCH_PREFIX + ".enabled";
}
