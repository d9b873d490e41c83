/*
 * Stand-in for the list-paging library's helper for ultra-ptr's PtrClassicFrameLayout (pull down
 * to refresh); written from the app's calls (AgencyFragment, BusinessChildFragment).
 */
package com.b.a;

import android.view.View;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class h<DATA> extends g<DATA> {

    private final PtrClassicFrameLayout frame;

    /**
     * The frame itself is swapped for the whole-list load views; its content view (a ListView or
     * a RecyclerView) gets the footer. Pulling the frame down runs refresh().
     */
    public h(PtrClassicFrameLayout frame) {
        super(frame, contentOf(frame));
        this.frame = frame;
        frame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrame) {
                refresh();
            }
        });
    }

    private static View contentOf(PtrClassicFrameLayout frame) {
        View content = frame.getContentView();
        if (content == null) {
            throw new IllegalStateException("the PtrClassicFrameLayout has no content view yet");
        }
        return content;
    }

    @Override
    protected void onRefreshEnd() {
        frame.refreshComplete();
    }
}
