/*
 * Stand-in for the list-paging library's load-view factory (ILoadViewFactory), which no registry
 * serves under the names the app calls. Written from the app's callers (views/AppInitListener).
 */
package com.b.a;

import android.view.View;

public interface e {

    /** Makes the list footer that shows the load-more states. */
    b rL();

    /** Makes the view that covers the whole list while it loads, fails or is empty. */
    c rM();

    /** Hands the footer view to the list. */
    interface a_2 {
        View getContentView();

        void aq(View footer);
    }

    /** Footer states: normal, loading, failed, no more. */
    interface b {
        void a(a_2 footViewAdder, View.OnClickListener onClickLoadMoreListener);

        void rN();

        void rP();

        void j(Exception e);

        void rO();
    }

    /** Whole-list states: loading, failed (with retry), failure tip, empty, restored. */
    interface c {
        void a(View switchView, View.OnClickListener onClickRefreshListener);

        void restore();

        void rP();

        void k(Exception e);

        void j(Exception e);

        void rQ();
    }
}
