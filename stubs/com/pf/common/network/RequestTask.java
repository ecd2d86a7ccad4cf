// Stands in for com.pf.common.network.RequestTask of the vendor common library: a network request (made by a
// RequestFactory) whose response body is checked and converted into the task's result.
package com.pf.common.network;

import com.pf.common.utility.UrlBuilder;

import java.net.HttpURLConnection;

import io.reactivex.Scheduler;
import io.reactivex.Single;

public final class RequestTask {
    private RequestTask() {
    }

    public enum RequestMethod {
        GET, POST
    }

    /** Looks at a response body before it is converted; may throw to fail the task. */
    public interface ResponseCheck {
        void check(String url, String response) throws Exception;
    }

    /** Adjusts the connection before the request is sent. */
    public interface Option {
        void apply(HttpURLConnection connection);
    }

    public static class Request<T> {
        final RequestFactory factory;
        final ResponseConverter<T> converter;
        RequestMethod method = RequestMethod.POST;
        NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        ResponseCheck responseCheck;
        Option option;

        Request(RequestFactory factory, ResponseConverter<T> converter) {
            this.factory = factory;
            this.converter = converter;
        }

        /** Makes the request's url and parameters (e.g. to key a cache by them). */
        public RequestFactory requestFactory() {
            return factory;
        }

        /** Performs the request on the manager's pool (at this request's priority), subscribed on the scheduler. */
        public Single<T> execute(final NetworkTaskManager manager, Scheduler scheduler) {
            return Single.defer(() -> Single.fromFuture(manager.submit(() -> call(manager), priority)))
                    .subscribeOn(scheduler);
        }

        /** Same as {@link #execute}. */
        public Single<T> toSingle(final NetworkTaskManager manager, Scheduler scheduler) {
            return execute(manager, scheduler);
        }

        /** Performs the request on the calling thread. */
        public T call(NetworkTaskManager manager) throws Exception {
            UrlBuilder url = factory.get();
            String response = manager.request(url, method, option);
            if (responseCheck != null) {
                responseCheck.check(url.getUrl(), response);
            }
            return converter.convert(response);
        }
    }

    public static class Builder<T> extends Request<T> {
        public Builder(RequestFactory factory, ResponseConverter<T> converter) {
            super(factory, converter);
        }

        public Builder<T> method(RequestMethod method) {
            this.method = method;
            return this;
        }

        public Builder<T> priority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder<T> responseCheck(ResponseCheck check) {
            this.responseCheck = check;
            return this;
        }

        public Builder<T> option(Option option) {
            this.option = option;
            return this;
        }
    }
}
