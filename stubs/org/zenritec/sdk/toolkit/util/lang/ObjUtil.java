// 替身（stub）：厂商工具包 org.zenritec.sdk.toolkit 在此无法获得，这里只按调用方写出用到的成员，见 README。
package org.zenritec.sdk.toolkit.util.lang;

public class ObjUtil {

    /**
     * 对象为null时返回默认值
     * @param object 待检查的对象
     * @param defaultValue 默认值
     * @return object不为null时返回object，否则返回defaultValue
     */
    public static <T> T defaultIfNull(T object, T defaultValue) {
        return object != null ? object : defaultValue;
    }
}
