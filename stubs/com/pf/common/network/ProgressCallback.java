// Stands in for com.pf.common.network.ProgressCallback of the vendor common library: told of a download's progress
// (0 to 1).
package com.pf.common.network;

public interface ProgressCallback extends NetworkTaskManager.ProgressReporter {
}
