/*
 * Paged envelope: data is a Page whose rows hold one page and whose total holds the full count.
 * E.g. total 25 with 10 rows a page means three pages.
 */
package com.taltarel.shangkeduo.retrofit.bean;

import java.util.List;

/**
 * 分页数据的返回结构：data 为一页数据及总条数
 */
public class SKDApiPageModel<T> extends SKDApiModel<SKDApiPageModel.Page<T>> {

    public static class Page<T> {
        private int total;//总条数
        private List<T> rows;//本页数据

        public int getTotal() {
            return total;
        }

        public List<T> getRows() {
            return rows;
        }
    }
}
