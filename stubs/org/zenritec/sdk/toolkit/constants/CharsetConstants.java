// 替身（stub）：厂商工具包 org.zenritec.sdk.toolkit 在此无法获得，这里只按调用方写出用到的成员，见 README。
package org.zenritec.sdk.toolkit.constants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public interface CharsetConstants {
    /**
     * UTF-8 字符集
     */
    Charset UTF_8 = StandardCharsets.UTF_8;
}
