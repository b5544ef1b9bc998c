// Stand-in for tylersuehr's chips library ChipDataSource (not served by the registry): holds the
// chips that can still be picked (filterable) and the ones picked (selected), moves chips between
// them and tells SelectionObservers.
package com.tylersuehr.chips;

import java.util.ArrayList;
import java.util.List;

public class ChipDataSource {

    /** Told when a chip is picked from the filterable list or removed from the selection. */
    public interface SelectionObserver {
        void onChipSelected(Chip selectedChip);

        void onChipDeselected(Chip deselectedChip);
    }

    final List<Chip> filtered = new ArrayList<>();
    final List<Chip> selected = new ArrayList<>();
    private final List<SelectionObserver> observers = new ArrayList<>();

    void setFilterable(List<? extends Chip> chips) {
        List<Chip> copy = new ArrayList<>();
        if (chips != null) {
            for (Chip c : chips) {
                if (c != null) {
                    copy.add(c);
                }
            }
        }
        filtered.clear();
        filtered.addAll(copy);
    }

    void setSelected(List<? extends Chip> chips) {
        List<Chip> copy = new ArrayList<>();
        if (chips != null) {
            for (Chip c : chips) {
                if (c != null) {
                    copy.add(c);
                }
            }
        }
        selected.clear();
        selected.addAll(copy);
    }

    void addObserver(SelectionObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    void select(Chip chip) {
        filtered.remove(chip);
        selected.add(chip);
        for (SelectionObserver o : new ArrayList<>(observers)) {
            o.onChipSelected(chip);
        }
    }

    void deselect(Chip chip) {
        if (!selected.remove(chip)) {
            return;
        }
        if (!filtered.contains(chip)) {
            filtered.add(chip);
        }
        for (SelectionObserver o : new ArrayList<>(observers)) {
            o.onChipDeselected(chip);
        }
    }

    Chip findFiltered(Object id) {
        for (Chip c : filtered) {
            Object cid = c.getId();
            if (cid == null ? id == null : cid.equals(id)) {
                return c;
            }
        }
        return null;
    }
}
