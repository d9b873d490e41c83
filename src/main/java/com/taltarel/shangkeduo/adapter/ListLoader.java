/*
 * Pages through a data source for a list. refresh loads page 1, loadMore loads the page after the
 * last one that loaded, and hasMore compares the rows loaded against the count given to setTotal,
 * which stays 0 until setTotal is called.
 */
package com.taltarel.shangkeduo.adapter;

import java.util.List;

/**
 * 分页数据源：子类按页码（从1开始）加载一页数据，并通过setTotal告知总条数
 */
public abstract class ListLoader<T> implements com.b.a.d<List<T>> {

    private int page;
    private int loadedCount;
    private int total;

    /**
     * Runs on a background thread; null means the page failed to load.
     */
    protected abstract List<T> loadPage(int pageNo) throws Exception;

    protected void setTotal(int total) {
        this.total = total;
    }

    @Override
    public List<T> refresh() throws Exception {
        return load(1);
    }

    @Override
    public List<T> loadMore() throws Exception {
        return load(page + 1);
    }

    @Override
    public boolean hasMore() {
        return loadedCount < total;
    }

    private List<T> load(int pageNo) throws Exception {
        List<T> rows = loadPage(pageNo);
        if (rows != null) {
            // Page 1 resets the count. E.g. with total 25 and pages of 10, the count goes 10, 20,
            // 25, and then hasMore turns false. A null page leaves page and count as they were, so
            // the next loadMore asks for the same page again.
            loadedCount = pageNo == 1 ? rows.size() : loadedCount + rows.size();
            page = pageNo;
        }
        return rows;
    }
}
