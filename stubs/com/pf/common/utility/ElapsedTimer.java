// Stands in for com.pf.common.utility.ElapsedTimer of the vendor common library: measures elapsed time with pauses.
package com.pf.common.utility;

public class ElapsedTimer extends StopWatch {
    public void pause() {
        stop();
    }
}
