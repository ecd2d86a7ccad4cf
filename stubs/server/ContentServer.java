// Stands in for the app's content server (the store's makeup items and their downloads, the premium looks, the
// launcher's banners, the init and status calls), which can't be had: a plain JDK HTTP server that answers the calls
// of the app's own requests (kernelctrl/networktaskmanager/requests, utility/networkcache) in the forms its response
// parsers read, computed from the content store in the folder beside it (content/, or the folder that the system
// property ymk.server.content names), read afresh on each call. Each area of calls is one class (StoreApi,
// PremiumApi, LauncherApi) that registers its calls and files in the constructor below; Content reads the store,
// Request the call's parameters, Reply makes the answer. A call that no area serves is refused (404), and each call
// is printed with its answer's status.
//
// Run alone (needs only the JDK), on the host and port that ymk.server.url names (default http://127.0.0.1:8080):
//   javac -d target/server stubs/server/*.java && java -cp target/server server.ContentServer
// The start command (Start.start) and a job's run (Start.launch under JobRun) start it in their JVM on a free port,
// unless ymk.server.url is given; tests start it with their own rule (src/test/java/server/RunningServer).
package server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ContentServer {
    /** The system property that names the server's base URL (the app reads the same one). */
    public static final String URL_PROPERTY = "ymk.server.url";
    /** The system property that names the content folder. */
    public static final String CONTENT_PROPERTY = "ymk.server.content";
    public static final String DEFAULT_URL = "http://127.0.0.1:8080";
    public static final String DEFAULT_CONTENT = "stubs/server/content";
    /** Where the app's calls go, under the base URL. */
    public static final String SERVICE = "/service/V2/";
    /** Where the files of the content store (pictures, downloads) are served, under the base URL. */
    public static final String FILES = "/files/";

    /** One call of an area. */
    public interface Call {
        Reply answer(Request request) throws IOException;
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "ContentServer");
        thread.setDaemon(true);
        return thread;
    });
    private final Content content;
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, Call> files = new LinkedHashMap<>();

    private ContentServer(String host, int port, Content content) throws IOException {
        this.content = content;
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        StoreApi.register(this);
        PremiumApi.register(this);
        LauncherApi.register(this);
    }

    /** Starts a server on the host and port (0: a free one) that answers from the content folder. */
    public static ContentServer start(String host, int port, File folder) throws IOException {
        ContentServer server = new ContentServer(host, port, new Content(folder));
        server.http.start();
        return server;
    }

    /** The content folder that the system property names (else stubs/server/content). */
    public static File contentFolder() {
        return new File(System.getProperty(CONTENT_PROPERTY, DEFAULT_CONTENT));
    }

    /**
     * Starts a server on a free port of this machine and points the app at it (the system property ymk.server.url),
     * unless that property names a server already. Returns the server started, or null.
     */
    public static ContentServer startUnlessGiven() {
        if (System.getProperty(URL_PROPERTY) != null) {
            return null;
        }
        try {
            ContentServer server = start("127.0.0.1", 0, contentFolder());
            System.setProperty(URL_PROPERTY, server.getUrl());
            return server;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The server's base URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Content getContent() {
        return content;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Serves the call (a name under /service/V2/). */
    public void serve(String name, Call call) {
        calls.put(name, call);
    }

    /** Serves the files under /files/AREA/ with the call. */
    public void serveFiles(String area, Call call) {
        files.put(area, call);
    }

    /** The URL of a file served under /files/, for the answers. */
    public static String fileUrl(Request request, String area, String path) {
        return request.base + FILES + area + "/" + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        Request request = null;
        try {
            Call call = null;
            if (path.startsWith(SERVICE)) {
                call = calls.get(path.substring(SERVICE.length()));
                request = new Request(exchange, path.substring(SERVICE.length()));
            } else if (path.startsWith(FILES) && path.indexOf('/', FILES.length()) > 0) {
                String area = path.substring(FILES.length(), path.indexOf('/', FILES.length()));
                call = files.get(area);
                request = new Request(exchange, path.substring(FILES.length() + area.length() + 1));
            }
            reply = call != null ? call.answer(request) : Reply.refused(404, "no such call: " + path);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            reply = Reply.refused(500, String.valueOf(e));
        }
        System.out.println("content server: " + (request != null ? request : exchange.getRequestMethod() + " " + path)
                + " -> " + reply.code);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Runs the server on the host and port that ymk.server.url names, until the process ends. */
    public static void main(String[] args) throws IOException {
        URI url = URI.create(System.getProperty(URL_PROPERTY, DEFAULT_URL));
        ContentServer server = start(url.getHost(), url.getPort() > 0 ? url.getPort() : 80, contentFolder());
        System.out.println("content server: " + url + " from " + server.content.getRoot());
    }
}
