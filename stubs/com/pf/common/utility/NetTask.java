// Stands in for com.pf.common.utility.NetTask of the vendor common library: network error codes and the history of
// network tasks.
package com.pf.common.utility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NetTask {
    private static final Map<String, Object> HISTORY = Collections.synchronizedMap(new LinkedHashMap<>());

    private NetTask() {
    }

    public enum ErrorCode {
        INVALID_INPUT(-1);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /** The recorded network tasks by name. */
    public static Map<String, Object> getHistory() {
        synchronized (HISTORY) {
            return new LinkedHashMap<>(HISTORY);
        }
    }
}
