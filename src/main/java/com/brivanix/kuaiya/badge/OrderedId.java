package com.brivanix.kuaiya.badge;

/**
 * A badge id of a group registered with BadgeManager.registerBadges, with its place in the group.
 */
public class OrderedId {
    public final int id;
    public final int order;

    public OrderedId(int id, int order) {
        this.id = id;
        this.order = order;
    }
}
