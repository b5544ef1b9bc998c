// Stand-in for GraphView's BuchheimWalkerConfiguration (dev.bandb.graphview, not served by the registry):
// the gaps (px) used by the tree layout: between siblings, between neighbouring subtrees and between
// levels, and the orientation (top to bottom).
package dev.bandb.graphview.layouts.tree;

public class BuchheimWalkerConfiguration {
    public static final int ORIENTATION_TOP_BOTTOM = 1;

    private final int siblingSeparation;
    private final int levelSeparation;
    private final int subtreeSeparation;
    /** Only top-to-bottom exists in this stand-in; the layout always goes downward. */
    private final int orientation;

    private BuchheimWalkerConfiguration(Builder builder) {
        this.siblingSeparation = builder.siblingSeparation;
        this.levelSeparation = builder.levelSeparation;
        this.subtreeSeparation = builder.subtreeSeparation;
        this.orientation = builder.orientation;
    }

    public int getSiblingSeparation() {
        return siblingSeparation;
    }

    public int getLevelSeparation() {
        return levelSeparation;
    }

    public int getSubtreeSeparation() {
        return subtreeSeparation;
    }

    public static class Builder {
        private int siblingSeparation = 100;
        private int levelSeparation = 100;
        private int subtreeSeparation = 100;
        private int orientation = ORIENTATION_TOP_BOTTOM;

        public Builder setSiblingSeparation(int separation) {
            this.siblingSeparation = Math.max(0, separation);
            return this;
        }

        public Builder setLevelSeparation(int separation) {
            this.levelSeparation = Math.max(0, separation);
            return this;
        }

        public Builder setSubtreeSeparation(int separation) {
            this.subtreeSeparation = Math.max(0, separation);
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public BuchheimWalkerConfiguration build() {
            return new BuchheimWalkerConfiguration(this);
        }
    }
}
