/*
 * Checked exception for time-stamp failures; one constructor takes a message, the other wraps the
 * cause.
 */
package kz.obmerex.signservice.exception;

/**
 * Thrown when a time-stamp can't be had from the TSA or its response fails the checks.
 */
public class TimeStampException extends Exception {

    public TimeStampException(String message) {
        super(message);
    }

    public TimeStampException(Throwable throwable) {
        super(throwable);
    }
}
