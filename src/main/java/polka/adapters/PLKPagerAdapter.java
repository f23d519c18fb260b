/*
 * Supplies ViewPager pages from a list of objects, inflating the same layout for each page and
 * giving the page view and its item to an optional Listener. instantiateItem returns the page View
 * itself as the page key, isViewFromObject matches it by identity, and destroyItem removes it from
 * the container. add and remove only edit the list; neither calls notifyDataSetChanged.
 */
package polka.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PLKPagerAdapter extends PagerAdapter
{
    /**
     * Used only to obtain the layout inflater service.
     */
    private Activity context;
    private Listener listener = null;

    private int resourceId;
    private ArrayList<Object> items;

    public interface Listener
    {
        void onAdapterCreatedView(int position, View view, Object item);
    }

    public PLKPagerAdapter(Activity context, int resourceId)
    {
        super();
        this.context = context;
        this.resourceId = resourceId;

        this.listener = null;
        this.items = new ArrayList<>();
    }

    public PLKPagerAdapter(Activity context, int resourceId, ArrayList<Object> items)
    {
        super();
        this.context = context;
        this.resourceId = resourceId;

        this.listener = null;
        this.items = items;
    }

    public PLKPagerAdapter(Activity context, int resourceId, ArrayList<Object> items, Listener listener)
    {
        super();
        this.context = context;
        this.resourceId = resourceId;

        this.listener = listener;
        this.items = items;
    }

    public PLKPagerAdapter(Activity context, int resourceId, Listener listener)
    {
        super();
        this.context = context;
        this.resourceId = resourceId;

        this.listener = listener;
        this.items = new ArrayList<>();
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public Object getItem(int position)
    {
        return items.get(position);
    }

    public ArrayList<Object> getItems()
    {
        return items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    public void add(String object)
    {
        items.add(object);
    }

    public void remove(Object object)
    {
        items.remove(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        // True only for the exact View that instantiateItem returned, since that View is the page
        // key.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resourceId, container, false);

        if (listener != null)
        {
            // The item is looked up only when a listener is set; a position past the end of the
            // list throws IndexOutOfBoundsException here.
            Object item = getItem(position);
            listener.onAdapterCreatedView(position, view, item);
        }

        // The pager expects instantiateItem to add the page to the container; without this the
        // returned key would have no visible page.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View)object);
    }
}
