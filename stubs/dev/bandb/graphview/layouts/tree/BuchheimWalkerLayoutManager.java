// Stand-in for GraphView's BuchheimWalkerLayoutManager (dev.bandb.graphview, not served by the registry):
// a RecyclerView.LayoutManager that lays the adapter's graph out as a tree from top to bottom. Every node
// sits centred above its children; siblings are siblingSeparation apart, neighbouring subtrees
// subtreeSeparation apart and levels levelSeparation apart (px). Several roots stand side by side.
// The tree scrolls both ways and is centred when it is narrower than the view.
package dev.bandb.graphview.layouts.tree;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import dev.bandb.graphview.AbstractGraphAdapter;
import dev.bandb.graphview.graph.Graph;
import dev.bandb.graphview.graph.Node;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration's orientation is never read here, so nodes always go top to bottom, whereas
 * GraphView's BuchheimWalkerLayoutManager also lays trees out bottom to top, left to right and
 * right to left when its configuration asks for that.
 */
public class BuchheimWalkerLayoutManager extends RecyclerView.LayoutManager {
    private final BuchheimWalkerConfiguration configuration;
    private AbstractGraphAdapter<?> adapter;
    private int scrollX;
    private int scrollY;
    private int treeWidth;
    private int treeHeight;

    // per-layout working data, indexed by adapter position
    private int[] widths;
    private int[] heights;
    private int[] lefts;
    private int[] depths;
    private int[] subtreeWidths;
    private Map<Node, Integer> positions;
    private List<List<Integer>> treeChildren;
    private Graph graph;

    public BuchheimWalkerLayoutManager(Context context, BuchheimWalkerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        setAdapter(view.getAdapter());
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
        scrollX = 0;
        scrollY = 0;
        setAdapter(newAdapter);
    }

    private void setAdapter(RecyclerView.Adapter<?> newAdapter) {
        adapter = newAdapter instanceof AbstractGraphAdapter ? (AbstractGraphAdapter<?>) newAdapter : null;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        graph = adapter == null ? null : adapter.getGraph();
        int count = graph == null ? 0 : Math.min(state.getItemCount(), graph.getNodeCount());
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            treeWidth = 0;
            treeHeight = 0;
            return;
        }
        List<Node> nodes = graph.getNodes();
        positions = new IdentityHashMap<>();
        for (int i = 0; i < count; i++) {
            positions.put(nodes.get(i), i);
        }
        View[] views = new View[count];
        widths = new int[count];
        heights = new int[count];
        lefts = new int[count];
        depths = new int[count];
        subtreeWidths = new int[count];
        for (int i = 0; i < count; i++) {
            View v = recycler.getViewForPosition(i);
            addView(v);
            measureNode(v);
            views[i] = v;
            widths[i] = getDecoratedMeasuredWidth(v) + margins(v, true);
            heights[i] = getDecoratedMeasuredHeight(v) + margins(v, false);
        }

        treeChildren = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            treeChildren.add(new ArrayList<Integer>());
        }
        // roots: nodes without a parent first, then whatever a cycle left unreached
        List<Integer> roots = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (!graph.hasPredecessor(nodes.get(i))) roots.add(i);
        }
        for (int i = 0; i < count; i++) {
            roots.add(i);
        }
        int left = 0;
        boolean[] seen = new boolean[count];
        for (int root : roots) {
            if (seen[root]) continue;
            measureSubtree(root, 0, seen);
            place(root, left);
            left += subtreeWidths[root] + configuration.getSubtreeSeparation();
        }
        treeWidth = Math.max(0, left - configuration.getSubtreeSeparation());

        int maxDepth = 0;
        for (int d : depths) maxDepth = Math.max(maxDepth, d);
        int[] levelHeights = new int[maxDepth + 1];
        for (int i = 0; i < count; i++) {
            levelHeights[depths[i]] = Math.max(levelHeights[depths[i]], heights[i]);
        }
        int[] levelTops = new int[maxDepth + 1];
        for (int d = 1; d <= maxDepth; d++) {
            levelTops[d] = levelTops[d - 1] + levelHeights[d - 1] + configuration.getLevelSeparation();
        }
        treeHeight = levelTops[maxDepth] + levelHeights[maxDepth];

        clampScroll();
        int originX = getPaddingLeft() + Math.max(0, (innerWidth() - treeWidth) / 2) - scrollX;
        int originY = getPaddingTop() - scrollY;
        for (int i = 0; i < count; i++) {
            int l = originX + lefts[i];
            int t = originY + levelTops[depths[i]];
            layoutDecoratedWithMargins(views[i], l, t, l + widths[i], t + heights[i]);
        }
    }

    private int margins(View v, boolean horizontal) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        return horizontal ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
    }

    /** Nodes take their own size: match_parent / wrap_content become "at most the view's width". */
    private void measureNode(View v) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        Rect insets = new Rect();
        calculateItemDecorationsForChild(v, insets);
        int maxWidth = innerWidth() - lp.leftMargin - lp.rightMargin - insets.left - insets.right;
        int widthSpec = lp.width >= 0
                ? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
                : maxWidth > 0 ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = lp.height >= 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);
    }

    /** Children of a node in the graph, as adapter positions. */
    private List<Integer> children(int index) {
        List<Integer> list = new ArrayList<>();
        for (Node child : graph.getSuccessors(graph.getNodes().get(index))) {
            Integer p = positions.get(child);
            if (p != null) list.add(p);
        }
        return list;
    }

    /** Gap between two neighbouring children: the sibling gap if both are leaves, the subtree gap otherwise. */
    private int gap(int a, int b) {
        boolean leaves = treeChildren.get(a).isEmpty() && treeChildren.get(b).isEmpty();
        return leaves ? configuration.getSiblingSeparation() : configuration.getSubtreeSeparation();
    }

    /**
     * Walks the subtree: sets depths, the children each node keeps in the tree (a node reached twice
     * stays with the first parent) and the width each subtree needs.
     */
    private void measureSubtree(int index, int depth, boolean[] seen) {
        seen[index] = true;
        depths[index] = depth;
        List<Integer> own = new ArrayList<>();
        treeChildren.set(index, own);
        for (int child : children(index)) {
            if (!seen[child]) {
                own.add(child);
                measureSubtree(child, depth + 1, seen);
            }
        }
        subtreeWidths[index] = Math.max(widths[index], childrenSpan(own));
    }

    private int childrenSpan(List<Integer> own) {
        int span = 0;
        for (int k = 0; k < own.size(); k++) {
            span += subtreeWidths[own.get(k)];
            if (k > 0) span += gap(own.get(k - 1), own.get(k));
        }
        return span;
    }

    /** Places the subtree in [left, left + subtree width): children side by side, the node centred above them. */
    private void place(int index, int left) {
        List<Integer> own = treeChildren.get(index);
        if (own.isEmpty()) {
            lefts[index] = left + (subtreeWidths[index] - widths[index]) / 2;
            return;
        }
        int childLeft = left + (subtreeWidths[index] - childrenSpan(own)) / 2;
        for (int k = 0; k < own.size(); k++) {
            int child = own.get(k);
            if (k > 0) childLeft += gap(own.get(k - 1), child);
            place(child, childLeft);
            childLeft += subtreeWidths[child];
        }
        int first = own.get(0);
        int last = own.get(own.size() - 1);
        int center = (lefts[first] + widths[first] / 2 + lefts[last] + widths[last] / 2) / 2;
        lefts[index] = center - widths[index] / 2;
    }

    private int innerWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int innerHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void clampScroll() {
        scrollX = Math.max(0, Math.min(scrollX, treeWidth - innerWidth()));
        scrollY = Math.max(0, Math.min(scrollY, treeHeight - innerHeight()));
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int old = scrollX;
        scrollX += dx;
        clampScroll();
        int moved = scrollX - old;
        offsetChildrenHorizontal(-moved);
        return moved;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int old = scrollY;
        scrollY += dy;
        clampScroll();
        int moved = scrollY - old;
        offsetChildrenVertical(-moved);
        return moved;
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return treeWidth;
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return scrollX;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return innerWidth();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return treeHeight;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollY;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return innerHeight();
    }
}
