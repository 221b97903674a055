// 替身（stub）：厂商工具包 org.zenritec.sdk.toolkit 在此无法获得，这里只按调用方写出用到的成员，见 README。
package org.zenritec.sdk.toolkit.util.lang;

public class StrUtil {

    /**
     * 字符串是否为空白：null、空字符串或只含空白字符
     * @param str 待检查的字符串
     * @return true 表示为空白
     */
    public static boolean isBlank(CharSequence str) {
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
