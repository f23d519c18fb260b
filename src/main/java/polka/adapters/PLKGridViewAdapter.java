/*
 * Adapts a list of arbitrary objects to a GridView by inflating one layout resource per cell and
 * passing each cell and its item to an optional Listener. getCount and getItem read only the
 * adapter's own items list. add, remove and clear edit that list first and then the ArrayAdapter's
 * internal copy, whose methods by default notify the grid. getView inflates only when no recycled
 * view is supplied, so Listener code that fills cells must also handle reused views.
 */
package polka.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;

public class PLKGridViewAdapter extends ArrayAdapter<Object>
{
    /**
     * Optional; while null, getView still inflates and returns cells but nothing fills them.
     */
    private Listener listener = null;

    private int resourceId;

    /**
     * Drives every count and item lookup; constructors that take a list store the caller's list
     * itself rather than a copy, so edits made through it or through getItems bypass notification.
     */
    private ArrayList<Object> items;

    /**
     * onAdapterCreateView runs once for each freshly inflated view; onAdapterCreatedView runs on
     * every getView call, new or recycled, and for a new view always after the first callback.
     */
    public interface Listener
    {
        void onAdapterCreateView(int position, View view, Object item);
        void onAdapterCreatedView(int position, View view, Object item);
    }

    public PLKGridViewAdapter(Context context, int resource)
    {
        super(context, resource);

        this.resourceId = resource;

        this.items = new ArrayList<>();
        this.listener = null;
    }

    public PLKGridViewAdapter(Context context, int resource, ArrayList<Object> _items)
    {
        super(context, resource);

        this.resourceId = resource;

        this.items = _items;
        this.listener = null;
    }

    public PLKGridViewAdapter(Context context, int resource, ArrayList<Object> _items, Listener listener)
    {
        super(context, resource);

        this.resourceId = resource;

        this.items = _items;
        this.listener = listener;
    }

    public PLKGridViewAdapter(Context context, int resource, Listener listener)
    {
        super(context, resource);

        this.resourceId = resource;

        this.items = new ArrayList<>();
        this.listener = listener;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public View getViewByPosition(GridView aGridView, int aPosition)
    {
        final int firstListItemPosition = aGridView.getFirstVisiblePosition();
        // With first visible position 10 and 6 children, positions 10 through 15 are on screen;
        // position 12 maps to child 2, while position 16 returns null because that cell has no
        // view.
        final int lastListItemPosition = firstListItemPosition + aGridView.getChildCount() - 1;

        if (aPosition < firstListItemPosition || aPosition > lastListItemPosition)
        {
            return null;
        }
        else
        {
            final int childIndex = aPosition - firstListItemPosition;
            return aGridView.getChildAt(childIndex);
        }
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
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

    @Override
    public void add(Object object)
    {
        // The local list is updated first so getCount already includes the new item when super.add
        // notifies observers.
        items.add(object);

        super.add(object);
    }

    @Override
    public void remove(Object object)
    {
        items.remove(object);

        super.remove(object);
    }

    @Override
    public void clear()
    {
        items.clear();

        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recuperamos el objecto por su position
        Object object = getItem(position);

        // Es la primera vez ?
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);

            if (listener != null)
            {
                listener.onAdapterCreateView(position, convertView, object);
            }
        }

        if (listener != null)
        {
            listener.onAdapterCreatedView(position, convertView, object);
        }

        return convertView;
    }
}
