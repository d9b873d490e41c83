/*
 * Stand-in for LitePal's ClusterQuery, the chained query built by DataSupport.where(...) and
 * DataSupport.limit(...); written from the app's calls.
 */
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {

    /** conditions[0] is the where-clause, used as given; the rest are its ? arguments. */
    String[] conditions;
    /** Row limit, or -1 for none. */
    int limit = -1;

    ClusterQuery() {
    }

    public ClusterQuery where(String... conditions) {
        this.conditions = conditions;
        return this;
    }

    /** Rows of the model's table matching the query, in insertion order. */
    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions, limit);
    }
}
