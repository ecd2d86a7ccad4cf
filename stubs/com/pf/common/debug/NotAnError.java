// Stands in for com.pf.common.debug.NotAnError of the vendor common library: a throwable made only to log a stack trace.
package com.pf.common.debug;

public class NotAnError extends Throwable {
    public NotAnError() {
        super("Not an error: stack trace only");
    }

    public NotAnError(String message) {
        super(message);
    }
}
