/*
 * Keeps clusterable items in an insertion-ordered list and in a spatial tree, and locks on the
 * tree for all access to either. Each item is wrapped in a ClusterItemWrapper whose equality
 * follows the wrapped item, so add and remove can build fresh wrappers that still match the stored
 * ones. Clustering walks the list in order. Each unvisited item queries the tree with a square box
 * around its projected point and then either stands alone or starts a cluster, and an item that
 * falls in several boxes moves to whichever cluster's first item is nearer.
 */
package com.cylara.android.matchmaker;

import com.google.maps.android.a.b_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClusterIndex<T extends b_2> implements com.google.maps.android.a.a.a_2<T> {
    // Projection shared with ClusterItemWrapper to turn item positions into points.
    static final com.google.maps.android.c.b PROJECTION = new com.google.maps.android.c.b(1);

    private final Collection<ClusterItemWrapper<T>> items = new ArrayList<>();
    private final com.google.maps.android.d.a_2<ClusterItemWrapper<T>> tree = new com.google.maps.android.d.a_2<>();

    @Override
    public final Collection<T> a() {
        // The items are copied into a new list under the lock, so the caller's list is not changed
        // by later adds or removes.
        List<T> result = new ArrayList<>();
        synchronized (tree) {
            for (ClusterItemWrapper<T> item : items) {
                result.add(item.item);
            }
        }
        return result;
    }

    @Override
    public final Set<? extends com.google.maps.android.a.a_2<T>> a(double zoom) {

        // Width of the search box around each item at this zoom level.
        double resolution = ((100.0d / Math.pow(2, (int) zoom)) / 256);
        // visitedCandidates lets an item that is already placed be skipped. distanceToCluster and
        // resultAtCandidate record each item's squared distance to its current cluster and which
        // cluster that is.
        Set<ClusterItemWrapper<T>> visitedCandidates = new HashSet<>();
        Set<com.google.maps.android.a.a_2<T>> results = new HashSet<>();
        Map<ClusterItemWrapper<T>, Double> distanceToCluster = new HashMap<>();
        Map<ClusterItemWrapper<T>, com.google.maps.android.a.a.f> resultAtCandidate = new HashMap<>();

        synchronized (tree) {
            for (ClusterItemWrapper candidate : items) {
                if (visitedCandidates.contains(candidate)) {
                    // Candidate is already part of another cluster.
                    continue;
                }

                com.google.maps.android.b.b point = candidate.d();
                // Example: at zoom 3 the width is 100 / 8 / 256 ≈ 0.0488, so the box reaches about
                // ±0.0244 from the point; zoom 3.9 gives the same box because the int cast drops
                // the fraction.
                double halfResolution = resolution / 2;
                com.google.maps.android.b.a_2 searchBox = new com.google.maps.android.b.a_2(
                        point.a - halfResolution, point.a + halfResolution,
                        point.b - halfResolution, point.b + halfResolution);

                Collection<ClusterItemWrapper<T>> clusterItems = tree.a(searchBox);
                // When the query returns one entry, the wrapper itself is the result, because it
                // implements the cluster type with a count of 1.
                if (clusterItems.size() == 1) {
                    // Only the current candidate is in range. Add it as a single-item cluster.
                    results.add(candidate);
                    visitedCandidates.add(candidate);
                    distanceToCluster.put(candidate, 0.0);
                    continue;
                }
                // This cluster marker will have the lat, lng of the first item
                com.google.maps.android.a.a.f cluster = new com.google.maps.android.a.a.f(candidate.item.a());

                results.add(cluster);

                for (ClusterItemWrapper clusterItem : clusterItems) {
                    Double existingDistance = distanceToCluster.get(clusterItem);
                    com.google.maps.android.b.b point1 = clusterItem.d();
                    com.google.maps.android.b.b point2 = candidate.d();
                    // These are squared distances, compared only with one another, so no square
                    // root is needed.
                    double distance = ((point1.a - point2.a) * (point1.a - point2.a)) +
                            ((point1.b - point2.b) * (point1.b - point2.b));

                    // Ties go to the newer cluster, because only a strictly smaller stored
                    // distance keeps the item where it is.
                    if (existingDistance != null) {
                        // Item already belongs to another cluster. Check if it's closer to this cluster.
                        if (existingDistance < distance) {
                            // Another marker is closer.
                            continue;
                        }

                        // This cluster marker is closer.
                        resultAtCandidate.get(clusterItem).b(clusterItem.item);
                    }
                    // Example: an item 0.01 from an earlier candidate (stored 0.0001) and 0.005
                    // from this one (0.000025) leaves the earlier cluster and joins this one.
                    distanceToCluster.put(clusterItem, distance);
                    cluster.a(clusterItem.item);
                    resultAtCandidate.put(clusterItem, cluster);
                }
                // Every item the query returned is marked visited, including ones that stayed with
                // a nearer cluster, so none of them later starts a cluster of its own.
                visitedCandidates.addAll(clusterItems);
            }
        }
        return results;
    }

    @Override
    public final void a(T item) {
        ClusterItemWrapper clusterItem = new ClusterItemWrapper(item);
        synchronized (tree) {
            items.add(clusterItem);
            tree.a(clusterItem);
        }
    }

    @Override
    public final void a(Collection<T> items) {
        for (T item : items) {
            a(item);
        }
    }

    @Override
    public final void b(T item) {
        // This fresh wrapper finds the stored one because equality and hashing use only the
        // wrapped item.
        ClusterItemWrapper clusterItem = new ClusterItemWrapper(item);
        synchronized (tree) {
            items.remove(clusterItem);
            // Walk down the quad tree to the leaf covering the item's point and remove it there.
            com.google.maps.android.d.a_2 node = tree;
            com.google.maps.android.b.b point = clusterItem.d();
            if (node.a.a(point.a, point.b)) {
                double x = point.a;
                double y = point.b;
                while (node.c != null) {
                    // The child is chosen by comparing y with node.a.f and x with node.a.e: both
                    // smaller gives 0, only y smaller gives 1, only x smaller gives 2, and neither
                    // gives 3.
                    if (y < node.a.f) {
                        if (x < node.a.e) {
                            node = (com.google.maps.android.d.a_2) node.c.get(0);
                            continue;
                        }
                        node = (com.google.maps.android.d.a_2) node.c.get(1);
                        continue;
                    }
                    if (x < node.a.e) {
                        node = (com.google.maps.android.d.a_2) node.c.get(2);
                        continue;
                    }
                    node = (com.google.maps.android.d.a_2) node.c.get(3);
                }
                node.b.remove(clusterItem);
            }
        }
    }
}
