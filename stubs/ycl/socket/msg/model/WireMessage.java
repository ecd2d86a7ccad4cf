// Stand-in for the live socket SDK WireMessage (not rebuilt): a message as sent on the wire: its type and its JSON data.
package ycl.socket.msg.model;

public class WireMessage {
    public String type;
    public String data;
}
