// Part of the stand-in for the social (beauty circle) SDK's network layer (not rebuilt): the task every request gives back, failing as there is no server.
package com.cyberlink.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;

import java.io.IOException;

public final class OfflineTask<T> extends PromisedTask<Void, Void, T> {
    private final String request;

    private OfflineTask(String request) {
        this.request = request;
    }

    /** A started task that fails with an IOException naming the request. */
    public static <T> OfflineTask<T> failed(String request) {
        OfflineTask<T> task = new OfflineTask<>(request);
        task.execute(null);
        return task;
    }

    @Override
    protected T run(Void param) throws TaskError {
        throw new TaskError(new IOException(request + ": no server is connected"));
    }
}
