// Stand-in for GraphView's Graph (dev.bandb.graphview, not served by the registry): directed edges between
// nodes. Nodes are kept in the order they first appear in an edge; that order is the adapter position.
package dev.bandb.graphview.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Graph {
    private final List<Node> nodes = new ArrayList<>();
    private final Map<Node, List<Node>> successors = new IdentityHashMap<>();
    private final Map<Node, List<Node>> predecessors = new IdentityHashMap<>();

    /** Adds an edge from source (parent) to destination (child), adding the nodes if they are new. */
    public void addEdge(Node source, Node destination) {
        add(source);
        add(destination);
        List<Node> out = successors.get(source);
        if (!out.contains(destination)) {
            out.add(destination);
            predecessors.get(destination).add(source);
        }
    }

    private void add(Node node) {
        if (!successors.containsKey(node)) {
            nodes.add(node);
            successors.put(node, new ArrayList<Node>());
            predecessors.put(node, new ArrayList<Node>());
        }
    }

    public List<Node> getNodes() {
        return Collections.unmodifiableList(nodes);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public List<Node> getSuccessors(Node node) {
        List<Node> out = successors.get(node);
        return out == null ? Collections.<Node>emptyList() : Collections.unmodifiableList(out);
    }

    public boolean hasPredecessor(Node node) {
        List<Node> in = predecessors.get(node);
        return in != null && !in.isEmpty();
    }
}
