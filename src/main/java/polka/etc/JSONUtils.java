/*
 * Sorts the items of a JSON array into a new array and leaves the input unchanged.
 */
package polka.etc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONUtils
{
    /**
     * A new array holding the items in the comparator's order.
     */
    public static JSONArray sort(JSONArray array, Comparator comparator) throws JSONException
    {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
        {
            // Items are kept as get() returns them (objects, strings, numbers), so the raw
            // comparator must accept whatever types the array holds.
            items.add(array.get(i));
        }

        Collections.sort(items, comparator);

        return new JSONArray(items);
    }
}
