/*
 * Stand-in for the list-paging library's data adapter contract (IDataAdapter): what the paging
 * helper hands each loaded page to. The app's CommonAdapter implements it.
 */
package com.b.a;

public interface b<DATA> {

    /** Replaces the data on a refresh, appends it on a load-more. */
    void notifyDataChanged(DATA data, boolean isRefresh);

    DATA getData();

    boolean isEmpty();
}
