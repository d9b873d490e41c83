/*
 * Holds one tag as an id and a name; Gson maps the JSON key "id" onto markListId, and the
 * DataSupport base lets LitePal save and query it.
 */
package com.taltarel.shangkeduo.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import org.litepal.crud.DataSupport;

public class MarkList extends DataSupport {
    @SerializedName("id")
    private int markListId;//标签id 唯一标识
    private String name;//标签名

    public int getMarkListId() {
        return markListId;
    }

    public void setMarkListId(int markListId) {
        this.markListId = markListId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
