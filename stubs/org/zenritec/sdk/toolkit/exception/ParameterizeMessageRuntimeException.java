// 替身（stub）：厂商工具包 org.zenritec.sdk.toolkit 在此无法获得，这里只按调用方写出用到的成员，见 README。
package org.zenritec.sdk.toolkit.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * 支持消息模板的运行时异常，模板中的每个 {} 依次由参数填充。
 */
public class ParameterizeMessageRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 4380185564290536571L;

    public ParameterizeMessageRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParameterizeMessageRuntimeException(String message) {
        super(message);
    }

    public ParameterizeMessageRuntimeException(Throwable cause) {
        super(cause);
    }

    /**
     * @param messageTemplate 消息模板，{} 为参数的占位符
     * @param params 依次填充占位符的参数
     */
    public ParameterizeMessageRuntimeException(String messageTemplate, Object... params) {
        super(MessageFormatter.arrayFormat(messageTemplate, params, null).getMessage());
    }

    /**
     * @param throwable 原因
     * @param messageTemplate 消息模板，{} 为参数的占位符
     * @param params 依次填充占位符的参数
     */
    public ParameterizeMessageRuntimeException(Throwable throwable, String messageTemplate, Object... params) {
        super(MessageFormatter.arrayFormat(messageTemplate, params, null).getMessage(), throwable);
    }

    protected ParameterizeMessageRuntimeException(String message, Throwable cause,
                                                  boolean enableSuppression,
                                                  boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
