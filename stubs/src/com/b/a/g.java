/*
 * Stand-in for the list-paging library's MVC helper, which loads a list page by page from a data
 * source into an adapter and shows the load states through the views of a registered factory;
 * written from the app's calls (SKDApp, AgencyFragment, BusinessChildFragment).
 */
package com.b.a;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads run one at a time: the data source on a background thread, the results on the main
 * thread. The helper's own state is only touched on the main thread.
 */
public class g<DATA> {

    private static volatile e loadViewFactory;

    private static final Executor EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "list-loader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The list: a ListView or a RecyclerView. */
    private final View contentView;
    private final e.c listLoadView;
    private final e.b footerLoadView;
    /** The footer view, kept for wrapping a RecyclerView's adapter. */
    private View footer;

    private d<DATA> dataSource;
    private b<DATA> adapter;

    private boolean loading;
    private boolean loadingIsRefresh;
    /** A refresh asked for while a load-more ran; it starts when that ends. */
    private boolean refreshPending;
    /** The last refresh succeeded, so the data source's pages match the list. */
    private boolean refreshed;
    /** The last load-more failed: scrolling does not retry it, a tap on the footer does. */
    private boolean loadMoreFailed;

    /** Registers the factory that makes the load views of every helper created afterwards. */
    public static void a(e factory) {
        loadViewFactory = factory;
    }

    /**
     * @param switchView  replaced by the whole-list load views (it must have a parent)
     * @param contentView the ListView or RecyclerView that gets the footer
     */
    protected g(View switchView, View contentView) {
        e factory = loadViewFactory;
        if (factory == null) {
            throw new IllegalStateException("no load-view factory: call g.a(e) first");
        }
        if (!(contentView instanceof ListView) && !(contentView instanceof RecyclerView)) {
            throw new IllegalArgumentException("the content view must be a ListView or a RecyclerView: " + contentView);
        }
        this.contentView = contentView;

        listLoadView = factory.rM();
        listLoadView.a(switchView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        footerLoadView = factory.rL();
        footerLoadView.a(new e.a_2() {
            @Override
            public View getContentView() {
                return g.this.contentView;
            }

            @Override
            public void aq(View footerView) {
                addFooter(footerView);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore(false);
            }
        });

        listenForListEnd();
    }

    public void a(d<DATA> dataSource) {
        this.dataSource = dataSource;
    }

    /** Sets the adapter: a ListAdapter for a ListView, a RecyclerView.Adapter for a RecyclerView. */
    public void a(b<DATA> adapter) {
        this.adapter = adapter;
        if (contentView instanceof ListView) {
            ((ListView) contentView).setAdapter((ListAdapter) adapter);
        } else {
            setRecyclerAdapter();
        }
    }

    /** Reloads the first page; ignored while a refresh runs, postponed while a load-more runs. */
    public void refresh() {
        if (dataSource == null || adapter == null) {
            onRefreshEnd();
            return;
        }
        if (loading) {
            if (!loadingIsRefresh) {
                refreshPending = true;
            }
            return;
        }
        loading = true;
        loadingIsRefresh = true;
        if (adapter.isEmpty()) {
            listLoadView.rP();
        }
        load(true);
    }

    /** Called on the main thread when a refresh ends, whether it worked or not. */
    protected void onRefreshEnd() {
    }

    private void refreshDone(DATA data, Exception error) {
        if (data != null) {
            adapter.notifyDataChanged(data, true);
            if (adapter.isEmpty()) {
                listLoadView.rQ();
            } else {
                listLoadView.restore();
            }
            refreshed = true;
            loadMoreFailed = false;
            showFooterState();
        } else {
            Exception e = error != null ? error : new Exception("the data source returned no data");
            if (adapter.isEmpty()) {
                listLoadView.j(e);
            } else {
                listLoadView.k(e);
            }
            refreshed = false;
        }
        loading = false;
        onRefreshEnd();
    }

    /**
     * Loads the next page if the data source has one and nothing is loading. A scroll to the end
     * only does so after a successful refresh and not right after a failed load-more; a tap on the
     * footer always may.
     */
    private void loadMore(boolean fromScroll) {
        if (loading || dataSource == null || adapter == null) {
            return;
        }
        if (fromScroll && (!refreshed || loadMoreFailed)) {
            return;
        }
        if (!dataSource.hasMore()) {
            return;
        }
        loading = true;
        loadingIsRefresh = false;
        footerLoadView.rP();
        load(false);
    }

    /** Runs the data source's refresh or loadMore on a background thread and hands the result to the main thread. */
    private void load(final boolean refresh) {
        final d<DATA> source = dataSource;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                DATA data = null;
                Exception error = null;
                try {
                    data = refresh ? source.refresh() : source.loadMore();
                } catch (Throwable t) {
                    error = t instanceof Exception ? (Exception) t : new Exception(t);
                }
                final DATA result = data;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (refresh) {
                            refreshDone(result, failure);
                        } else {
                            loadMoreDone(result, failure);
                        }
                    }
                });
            }
        });
    }

    private void loadMoreDone(DATA data, Exception error) {
        if (data != null) {
            adapter.notifyDataChanged(data, false);
            loadMoreFailed = false;
            showFooterState();
        } else {
            loadMoreFailed = true;
            footerLoadView.j(error != null ? error : new Exception("the data source returned no data"));
        }
        loading = false;
        if (refreshPending) {
            refreshPending = false;
            refresh();
        }
    }

    private void showFooterState() {
        if (dataSource.hasMore()) {
            footerLoadView.rN();
        } else {
            footerLoadView.rO();
        }
    }

    /** Loads the next page when the list is scrolled to its end. */
    private void listenForListEnd() {
        if (contentView instanceof ListView) {
            ((ListView) contentView).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        loadMore(true);
                    }
                }
            });
        } else {
            ((RecyclerView) contentView).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                    if (manager == null || recyclerView.getAdapter() == null) {
                        return;
                    }
                    boolean atEnd = manager.canScrollVertically()
                            ? !recyclerView.canScrollVertically(1)
                            : !recyclerView.canScrollHorizontally(1);
                    if (atEnd) {
                        loadMore(true);
                    }
                }
            });
        }
    }

    private void addFooter(View footerView) {
        if (contentView instanceof ListView) {
            ((ListView) contentView).addFooterView(footerView, null, false);
        } else {
            footer = footerView;
            if (adapter != null) {
                setRecyclerAdapter();
            }
        }
    }

    /** Gives the RecyclerView the app's adapter wrapped with one footer item at the end. */
    @SuppressWarnings("unchecked")
    private void setRecyclerAdapter() {
        RecyclerView recyclerView = (RecyclerView) contentView;
        recyclerView.setAdapter(new FooterAdapter((RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter, footer));
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            spanFooter(recyclerView, (GridLayoutManager) manager);
        }
    }

    /** In a grid the footer takes a whole row; other items keep the span the grid gave them. */
    private static void spanFooter(final RecyclerView recyclerView, final GridLayoutManager manager) {
        final GridLayoutManager.SpanSizeLookup previous = manager.getSpanSizeLookup();
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                RecyclerView.Adapter<?> outer = recyclerView.getAdapter();
                if (outer != null && position < outer.getItemCount()
                        && outer.getItemViewType(position) == FooterAdapter.FOOTER_TYPE) {
                    return manager.getSpanCount();
                }
                return previous.getSpanSize(position);
            }
        });
    }

    /**
     * The app's RecyclerView adapter plus one footer item at the end. The footer view is moved
     * into whichever footer holder is bound, so a second holder never finds it attached elsewhere.
     */
    private static final class FooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        static final int FOOTER_TYPE = 0x7f0bf00f;

        private final RecyclerView.Adapter<RecyclerView.ViewHolder> inner;
        private final View footer;

        FooterAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> inner, View footer) {
            this.inner = inner;
            this.footer = footer;
            setHasStableIds(inner.hasStableIds());
            inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart, itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    if (itemCount == 1) {
                        notifyItemMoved(fromPosition, toPosition);
                    } else {
                        notifyDataSetChanged();
                    }
                }
            });
        }

        private boolean isFooter(int position) {
            return position == inner.getItemCount();
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return isFooter(position) ? FOOTER_TYPE : inner.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return isFooter(position) ? Long.MIN_VALUE : inner.getItemId(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == FOOTER_TYPE) {
                FrameLayout holderView = new FrameLayout(parent.getContext());
                holderView.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(holderView) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (isFooter(position)) {
                FrameLayout holderView = (FrameLayout) holder.itemView;
                if (footer.getParent() != holderView) {
                    if (footer.getParent() instanceof ViewGroup) {
                        ((ViewGroup) footer.getParent()).removeView(footer);
                    }
                    holderView.addView(footer, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } else {
                inner.onBindViewHolder(holder, position);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            if (isFooter(position)) {
                onBindViewHolder(holder, position);
            } else {
                inner.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder.getItemViewType() != FOOTER_TYPE) {
                inner.onViewRecycled(holder);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            inner.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            inner.onDetachedFromRecyclerView(recyclerView);
        }
    }
}
