// Stand-in for GraphView's TreeEdgeDecoration (dev.bandb.graphview, not served by the registry): draws
// the edges of the adapter's graph behind the item views, as elbow lines from the bottom middle of a
// parent's view down to the top middle of each child's view.
package dev.bandb.graphview.layouts.tree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import dev.bandb.graphview.AbstractGraphAdapter;
import dev.bandb.graphview.graph.Graph;
import dev.bandb.graphview.graph.Node;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class TreeEdgeDecoration extends RecyclerView.ItemDecoration {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TreeEdgeDecoration() {
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStrokeWidth(3f);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Edges always run downward here, whatever orientation the configuration names, unlike the
     * library's decoration, which follows the tree layout's orientation.
     */
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (!(parent.getAdapter() instanceof AbstractGraphAdapter) || parent.getLayoutManager() == null) {
            return;
        }
        Graph graph = ((AbstractGraphAdapter<?>) parent.getAdapter()).getGraph();
        if (graph == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        List<Node> nodes = graph.getNodes();
        Map<Node, Integer> positions = new IdentityHashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            positions.put(nodes.get(i), i);
        }
        for (int i = 0; i < nodes.size(); i++) {
            View from = layoutManager.findViewByPosition(i);
            if (from == null) {
                continue;
            }
            float px = from.getLeft() + from.getTranslationX() + from.getWidth() / 2f;
            float py = from.getBottom() + from.getTranslationY();
            for (Node child : graph.getSuccessors(nodes.get(i))) {
                Integer position = positions.get(child);
                View to = position == null ? null : layoutManager.findViewByPosition(position);
                if (to == null) {
                    continue;
                }
                float cx = to.getLeft() + to.getTranslationX() + to.getWidth() / 2f;
                float cy = to.getTop() + to.getTranslationY();
                float midY = (py + cy) / 2f;
                canvas.drawLine(px, py, px, midY, linePaint);
                canvas.drawLine(px, midY, cx, midY, linePaint);
                canvas.drawLine(cx, midY, cx, cy, linePaint);
            }
        }
    }
}
