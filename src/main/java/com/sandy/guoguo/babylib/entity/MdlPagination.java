package com.sandy.guoguo.babylib.entity;

import java.util.List;

/**
 * One page of a list reply.
 */
public class MdlPagination<T> {
    public List<T> List;
    public int totalPager;

    public int getTotalPager() {
        return totalPager;
    }
}
