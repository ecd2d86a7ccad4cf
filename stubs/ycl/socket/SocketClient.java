// Stand-in for the live socket SDK SocketClient (not rebuilt): the listener type of socket messages; no socket connects here.
package ycl.socket;

public final class SocketClient {
    private SocketClient() {
    }

    public interface Listener<T> {
        void onReceive(SocketClient client, T message);
    }
}
