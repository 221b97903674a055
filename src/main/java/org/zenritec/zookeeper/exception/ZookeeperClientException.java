/*
 * Unchecked exception that the Zookeeper template raises for most client failures, with each
 * constructor passing its arguments unchanged to the parameterised-message base class.
 */
package org.zenritec.zookeeper.exception;

import org.zenritec.sdk.toolkit.exception.ParameterizeMessageRuntimeException;

public class ZookeeperClientException extends ParameterizeMessageRuntimeException {

    private static final long serialVersionUID = -4945247759620215478L;

    /**
     * A call with a String and a Throwable resolves here rather than to the varargs template
     * constructor, because Java prefers non-varargs overloads.
     */
    public ZookeeperClientException(String message,Throwable cause) {
        super(message,cause);
    }

    public ZookeeperClientException(String message) {
        super(message);
    }

    public ZookeeperClientException(Throwable cause) {
        super(cause);
    }

    public ZookeeperClientException(String messageTemplate, Object... params) {
        super(messageTemplate,params);
    }

    public ZookeeperClientException(Throwable throwable, String messageTemplate, Object... params) {
        super(throwable,messageTemplate,params);
    }

    /**
     * The two flags keep the usual Throwable meaning for suppressed exceptions and stack trace
     * capture.
     */
    protected ZookeeperClientException(String message, Throwable cause,
                                boolean enableSuppression,
                                boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
