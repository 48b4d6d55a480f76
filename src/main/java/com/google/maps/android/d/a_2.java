/*
 * Stores items by their points in a quadtree over fixed bounds, built from 0, 1, 0, 1 by default.
 * Adding descends through children to one leaf and appends there, splitting the leaf into four
 * when it holds more than 50 items and sits above depth 40, and moving its items into the new
 * children. A range search visits only nodes whose bounds meet the range and collects matching
 * items from the leaves. Items whose point fails the root bounds' check are dropped on add.
 */
package com.google.maps.android.d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 一个四叉树，用于存储具有空间数据（易于检索数据）的对象。
 */
public final class a_2<T extends b> {
    /**
     * 此四叉树的边界。
     */
    public final com.google.maps.android.b.a_2 a;
    /**
     * 深度
     */
    private final int d;
    /**
     * 此节点的子节点，其值为 {@code null} 表示叶节点。
     */
    public List<a_2<T>> c = null;
    /**
     * 存储在此叶节点上的项目
     */
    public List<T> b;

    /**
     * Children are built through this constructor with depth one more than their parent.
     */
    private a_2(final double minX, final double maxX, final double minY, final double maxY, final int depth) {
        this(new com.google.maps.android.b.a_2(minX, maxX, minY, maxY), depth);
    }

    private a_2(final com.google.maps.android.b.a_2 bounds) {
        this(bounds, 0);
    }

    private a_2(final com.google.maps.android.b.a_2 bounds, final int depth) {
        this.a = bounds;
        this.d = depth;
    }

    public a_2() {
        this(new com.google.maps.android.b.a_2(0, 1, 0, 1));
    }

    private void a(final double x, final double y, final T item) {
        // 标识应包含该区域的子节点
        a_2<T> sub = this;
        // Picks child 0 or 1 when y is below the bounds' f and 2 or 3 otherwise, the higher of
        // each pair when x is at least e; these indexes must match the order the split method adds
        // children in.
        while (sub.c != null) {
            if (y < sub.a.f) {
                if (x < sub.a.e) {
                    sub = sub.c.get(0);
                } else {
                    sub = sub.c.get(1);
                }
            } else {
                if (x < sub.a.e) {
                    sub = sub.c.get(2);
                } else {
                    sub = sub.c.get(3);
                }
            }
        }
        // 首次添加项时创建列表
        if (sub.b == null) {
            sub.b = new ArrayList<T>();
        }
        sub.b.add(item);
        // 仅在以下情况细分此节点：
        //  1) 它包含超过 50 个项且
        //  2) 没有超出树的最大深度
        if (sub.b.size() > 50 && sub.d < 40) {
            // 细分节点
            sub.a();
        }
    }

    /**
     * 细分此地图区域并重新分发项
     */
    private void a() {
        // 创建四个子地图区域
        c = new ArrayList<a_2<T>>(4);
        c.add(new a_2<T>(a.a, a.e, a.b, a.f, d + 1));
        c.add(new a_2<T>(a.e, a.c, a.b, a.f, d + 1));
        c.add(new a_2<T>(a.a, a.e, a.f, a.d, d + 1));
        c.add(new a_2<T>(a.e, a.c, a.f, a.d, d + 1));
        // 重新分发项
        final List<T> oldItems = b;
        // Items now live only in the children; c is already set, so the calls below descend past
        // this node.
        b = null;
        for (final T item : oldItems) {
            // Each item's point is read again from d() to route it.
            a(item.d().a, item.d().b, item);
        }
    }

    /**
     * 将 range 内的项添加到 items
     *
     * @param range 项所在范围
     * @param items 范围内的项
     */
    private void a(final com.google.maps.android.b.a_2 range, final Collection<T> items) {
        // range 与此节点的边界相交
        if (range.a < a.c && a.a < range.c && range.b < a.d && a.b < range.d) {
            // Nodes with children hold no items, so only leaves add results.
            if (c != null) {
                for (final a_2<T> child : c) {
                    child.a(range, items);
                }
            } else if (b != null) {
                // range 完全包含此节点的边界
                if (a.a >= range.a && a.c <= range.c && a.b >= range.b && a.d <= range.d) {
                    // A leaf wholly inside the range adds all its items without testing each
                    // point.
                    items.addAll(b);
                } else {
                    for (final T item : b) {
                        final com.google.maps.android.b.b point = item.d();
                        if (range.a(point.a, point.b)) {
                            items.add(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * 返回地图区域内的所有项
     *
     * @param range 范围
     */
    public final Collection<T> a(final com.google.maps.android.b.a_2 range) {
        // One list is shared by the whole recursive walk; an empty list means nothing matched.
        final List<T> items = new ArrayList<T>();
        a(range, items);
        return items;
    }

    /**
     * 将此项添加到四叉树
     *
     * @param item 待添加的项
     */
    public final void a(final T item) {
        final com.google.maps.android.b.b point = item.d();
        // Points rejected by the root bounds' a check are ignored, so the tree never holds them.
        if (a.a(point.a, point.b)) {
            a(point.a, point.b, item);
        }
    }
}
