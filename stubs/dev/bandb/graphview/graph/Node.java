// Stand-in for GraphView's Node (dev.bandb.graphview, not served by the registry): a graph node holding
// any object as its data. Nodes are compared by identity.
package dev.bandb.graphview.graph;

public class Node {
    private final Object data;

    public Node(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
