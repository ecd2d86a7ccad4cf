// Stand-in for the social (beauty circle) SDK LogWriter (not rebuilt): a writer of the service's logs.
package com.cyberlink.beautycircle.utility.doserver;

public interface LogWriter {
    void log(String tag, String message);

    void debug(String tag, String message);

    void error(String tag, String message);
}
