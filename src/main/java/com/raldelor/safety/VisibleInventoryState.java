package com.raldelor.safety;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Local visible-package baseline: validation and comparison only. */
public final class VisibleInventoryState {
    private VisibleInventoryState() {}

    public static final class Diff {
        public final SortedSet<String> newlyVisible, noLongerVisible;
        Diff(SortedSet<String> added, SortedSet<String> removed) { newlyVisible = added; noLongerVisible = removed; }
    }

    /**
     * Sorted copy of the package names. Throws for a null set, more than the 1000 packages
     * InstalledApps allows, or any name that is not a plausible Android package name.
     */
    public static SortedSet<String> validated(Set<String> packages) {
        if (packages == null || packages.size() > 1000) throw new IllegalArgumentException("Inventory bound exceeded");
        for (String p : packages)
            if (p == null || p.length() > 255 || !p.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"))
                throw new IllegalArgumentException("Invalid package name");
        return new TreeSet<>(packages);
    }

    public static Diff compare(Set<String> saved, Set<String> now) {
        SortedSet<String> added = new TreeSet<>(now), removed = new TreeSet<>(saved);
        added.removeAll(saved); removed.removeAll(now);
        return new Diff(added, removed);
    }
}
