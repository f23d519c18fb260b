/*
 * Returns a shuffled copy of a JSON array.
 */
package polka.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PLKUtils
{
    /**
     * A new array with the same items in random order.
     */
    public static JSONArray shuffleJsonArray(JSONArray array) throws JSONException
    {
        // The items are copied into a list because JSONArray cannot be shuffled in place.
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
        {
            items.add(array.get(i));
        }

        // The default random source is used, so the order can differ on every call. An empty array
        // yields an empty array.
        Collections.shuffle(items);

        return new JSONArray(items);
    }
}
