/*
 * Checked exception that tags a failure with a ProcessState and can also carry a request uid and
 * named extra values, kept in a map that callers read back by key.
 */
package kz.obmerex.signservice.exception;

import java.util.HashMap;
import java.util.Map;

import kz.obmerex.signservice.util.ServiceHelper.ProcessState;

public class ServiceException extends Exception {
    private ProcessState errorType;
    private String requestUid;

    public ServiceException() {
    }

    public ServiceException(Throwable throwable, ProcessState errorType) {
        super(throwable);
        this.errorType = errorType;
    }

    public ServiceException(Throwable throwable, ProcessState errorType, String uid) {
        super(throwable);
        this.errorType = errorType;
        this.requestUid = uid;
    }

    public ServiceException(ProcessState errorType) {
        this.errorType = errorType;
    }

    /**
     * Works even though pocket is declared below, because field initializers run before any
     * constructor body.
     */
    public ServiceException(ProcessState errorType, String key, Object o) {
        this.errorType = errorType;
        pocket.put(key, o);
    }

    public ServiceException(Throwable throwable, ProcessState errorType, String key, Object o) {
        super(throwable);
        this.errorType = errorType;
        pocket.put(key, o);
    }

    private Map<String, Object> pocket = new HashMap<>();

    /**
     * Returns null for a key that was never stored; storing the same key again replaces its value.
     */
    public Object getPocketValue(String key) {
        return pocket.get(key);
    }

    public void setPocketValue(String key, Object o) {
        pocket.put(key, o);
    }

    public ProcessState getErrorType() {
        return errorType;
    }

    public void setErrorType(ProcessState errorType) {
        this.errorType = errorType;
    }

    /**
     * Set only by the constructor that takes a uid; null otherwise.
     */
    public String getRequestUid() {
        return requestUid;
    }
}
