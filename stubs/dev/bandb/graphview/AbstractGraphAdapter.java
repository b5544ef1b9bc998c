// Stand-in for GraphView's AbstractGraphAdapter (dev.bandb.graphview, not served by the registry): a
// RecyclerView adapter with one item per graph node, in the graph's node order. The app supplies the
// view holders.
package dev.bandb.graphview;

import androidx.recyclerview.widget.RecyclerView;

import dev.bandb.graphview.graph.Graph;

public abstract class AbstractGraphAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Graph graph;

    public void submitGraph(Graph graph) {
        this.graph = graph;
        notifyDataSetChanged();
    }

    public Graph getGraph() {
        return graph;
    }

    @Override
    public int getItemCount() {
        return graph == null ? 0 : graph.getNodeCount();
    }
}
