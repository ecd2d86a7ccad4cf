// Stand-in for the live socket SDK SocketMessage (not rebuilt): a message of the live socket.
package ycl.socket.msg.model;

public class SocketMessage<T> {
    public T data;

    /** A message that carries a wire message. */
    public static class DataMessage extends SocketMessage<WireMessage> {
    }
}
