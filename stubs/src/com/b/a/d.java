/*
 * Stand-in for the list-paging library's data source contract (IDataSource). Both methods run on
 * a background thread; null means the load failed. The app's ListLoader implements it.
 */
package com.b.a;

public interface d<DATA> {

    DATA refresh() throws Exception;

    DATA loadMore() throws Exception;

    boolean hasMore();
}
