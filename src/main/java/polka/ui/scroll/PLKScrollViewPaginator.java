/*
 * Adds load-more paging to a ListView by firing a single start-loading callback when scrolling
 * nears the end, then waiting. onScroll sets isLoading once fewer than offset items remain past
 * the visible ones, and no further callback fires until the owner calls stopLoading after
 * appending data. An optional footer view inflated from a layout is attached to the list, removed
 * or restored through setEnabled, and removed by invalidate.
 */
package polka.ui.scroll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.EventListener;

/**
 * Class used to make implementation of scroll views with pagination easier.
 *
 */

public class PLKScrollViewPaginator implements AbsListView.OnScrollListener
{
    /**
     * The interface that receives callbacks of changes in the scroll view's state.
     *
     */
    public interface Listener extends EventListener
    {
        void scrollViewDidStartLoading();
    }

    /**
     * Example: with 20 items, the first visible at 10 and 8 visible, 10 + 8 + 2 = 20 >= 20
     * triggers loading.
     */
    public int offset = 2;

    protected View footerView = null;
    protected Context context;
    protected Listener listener;
    protected ListView listView;
    protected boolean isLoading = false;
    protected boolean isEnabled = true;
    /**
     * Tracks whether the footer is currently in the list, so that it is never added or removed
     * twice.
     */
    protected boolean footerAdded = false;

    /**
     * Does not register as the list's scroll listener, so onScroll runs only if the caller
     * attaches this object.
     */
    public PLKScrollViewPaginator(Context context, ListView listView)
    {
        this.context = context;
        this.listView = listView;
        this.listener = null;
        isLoading = false;
    }

    public PLKScrollViewPaginator(Context context, ListView listView, int footer)
    {
        this.context = context;
        this.listView = listView;
        this.listener = null;
        isLoading = false;
        listView.setOnScrollListener(this);
        setFooter(footer);
    }

    public PLKScrollViewPaginator(Context context, ListView listView, Listener listener)
    {
        this.context = context;
        this.listView = listView;
        this.listener = listener;
        isLoading = false;
        listView.setOnScrollListener(this);
    }

    public PLKScrollViewPaginator(Context context, ListView listView, int footer, Listener listener)
    {
        this.context = context;
        this.listView = listView;
        this.listener = listener;
        isLoading = false;
        listView.setOnScrollListener(this);
        setFooter(footer);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Inflates the layout without a parent, adds it as the list footer and marks it attached.
     */
    public void setFooter(int resourceID)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(resourceID, null, false);
        listView.addFooterView(footerView);
        footerAdded = true;
    }

    /**
     * Clears loading, drops the listener, detaches from the list's scroll events and removes the
     * footer. The footer view is kept, so setEnabled(true) can add it again.
     */
    public void invalidate()
    {
        isLoading = false;
        listener = null;
        listView.setOnScrollListener(null);
        if (footerView != null && footerAdded)
            listView.removeFooterView(footerView);
        footerAdded = false;
    }

    /**
     * Disabling removes the footer and makes onScroll return early. Enabling restores the footer
     * only if one was set.
     */
    public void setEnabled(boolean theState)
    {
        isEnabled = theState;

        if (isEnabled)
        {
            if (footerView != null && !footerAdded)
            {
                listView.addFooterView(footerView);
                footerAdded = true;
            }
        }
        else
        {
            if (footerView != null && footerAdded)
            {
                listView.removeFooterView(footerView);
                footerAdded = false;
            }
        }
    }

    /**
     * Must be called once new data is in the list, otherwise no further loading callbacks fire.
     */
    public void stopLoading() { isLoading = false; }

    @Override public void onScrollStateChanged(AbsListView absListView, int i) { }

    @Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if (!isEnabled)
            return;

        // onScroll fires continuously near the end, and the isLoading check limits each load to
        // one callback.
        if (firstVisibleItem + visibleItemCount + offset >= totalItemCount && !isLoading)
        {
            isLoading = true;
            if (listener != null)
                listener.scrollViewDidStartLoading();
        }
    }
}
