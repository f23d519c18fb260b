/*
 * Shows a weekly schedule as a list: one of seven day buttons picks a weekday, and the list shows
 * that day's on-air, not-all-day programmes from the JSON array stored under "progJsonArray",
 * ordered by start time. selectDay does the work each time: it highlights the button, rereads and
 * filters the stored schedule, sorts the matches and refills the adapter. onAdapterCreatedView
 * then fills each cell from the programme's customs object. days_ids and days_str share one index,
 * 0 for Sunday to 6 for Saturday, which is DAY_OF_WEEK minus one.
 */
package cc.polka.nanduti;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polka.adapters.PLKListViewAdapter;
import polka.database.PLKSharedPreferences;
import polka.etc.JSONUtils;
import polka.ui.dialogs.PLKAlert;

public class Programacion extends ListActivity implements PLKListViewAdapter.Listener {

    int[] days_ids;
    String[] days_str;
    PLKListViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programacion_view);

        days_ids = new int[]{R.id.day_0, R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6};

        days_str = new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        int index = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

        adapter = new PLKListViewAdapter(this, R.layout.programacion_cell, this);
        setListAdapter(adapter);

        // Opens on today's day; only its button is highlighted, and the others keep their layout
        // background.
        selectDay(index);
    }

    @Override
    public void onAdapterCreateView(int i, View view, Object o) {

    }

    @Override
    public void onAdapterCreatedView(int i, View view, Object o) {
        // Each item is a programme's customs object, to which selectDay added the "program" key
        // holding its name.
        TextView titulo = (TextView) view.findViewById(R.id.titulo_prog);
        TextView descripcion = (TextView) view.findViewById(R.id.desc_prog);
        JSONObject object = (JSONObject) o;
        try {
            titulo.setText(object.getString("program"));
            // e.g. "hosts\nde 08:00 AM a 10:00 AM".
            descripcion.setText(object.getString("conductores") + "\nde " + object.getString("inicio_programa") + " a " + object.getString("fin_de_programa"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onDayPressed(View btn){



        // The pressed button is highlighted through selectDay and all others are made transparent;
        // an id not in days_ids leaves none highlighted.
        for(int i = 0; i < days_ids.length; i++) {
            if(days_ids[i] == btn.getId()) {
                selectDay(i);
            } else {
                Button auxBtn = (Button) findViewById(days_ids[i]);
                auxBtn.setBackground(getDrawable(android.R.color.transparent));
            }
        }

    }

    private void selectDay(int index) {

        Button actualBtn = (Button) findViewById(days_ids[index]);
        Log.d("@@@@@@@@@@@@:", "@@@@@@@@@@@@@ -> "+ days_str[index]);
        actualBtn.setBackground(getDrawable(R.color.nanduti));

        JSONArray progList = null;
        try {
            // Reread on every selection, so a newly stored schedule shows on the next press.
            progList = new JSONArray(PLKSharedPreferences.getValue(this, "progJsonArray"));
        } catch (Exception e) {
            e.printStackTrace();
            // No stored schedule, or one that can't be read: the day has no programmes.
            progList = new JSONArray();
        }

        // Cleared before filtering, so an empty result or a JSON error leaves an empty list.
        adapter.clear();

        JSONArray adapterItems = new JSONArray();
        try {
            for (int i = 0; i < progList.length(); i++) {
                JSONObject object = progList.getJSONObject(i);

                JSONObject meta = object.getJSONObject("meta");
                if (meta.has("customs")) {
                    JSONObject customs = meta.getJSONObject("customs");

                    if (customs.getBoolean("al_ire")) {
                        if (!customs.getBoolean("todo_el_dia")) {
                            //Se asigna el nombre del programa al Objeto
                            customs.put("program", object.getString("name"));
                            Log.d("progamas: ", customs.toString());
                            // Entries whose day field is an empty string rather than an array are
                            // skipped.
                            if (!Objects.equals(customs.get("dias_del_programa"), "")) {
                                JSONArray dias_del_programa = customs.getJSONArray("dias_del_programa");
                                for (int j = 0; j < dias_del_programa.length(); j++) {
                                    // Days match case-insensitively. There is no break, so a day
                                    // listed twice adds the programme twice.
                                    if (dias_del_programa.getString(j).equalsIgnoreCase(days_str[index])) {
                                        adapterItems.put(customs);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // No matching programme: an alert is shown and the cleared list stays empty.
            if(adapterItems.length() == 0){
                PLKAlert.alertViewErrorWithMessage(this,"Lo sentimos, ocurrio un error.");
                return;
            }else{
                // Start times are parsed as 12-hour clock with AM/PM, as the site writes them in any
                // phone language, e.g. "08:30 PM" sorts after "11:00 AM".
                final SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
                JSONArray sortedJSONArray = JSONUtils.sort(adapterItems, new Comparator()
                {
                    @Override
                    public int compare(Object a, Object b)
                    {
                        JSONObject jsonObjectA = (JSONObject) a;
                        JSONObject jsonObjectB = (JSONObject) b;
                        try
                        {
                            // Compares start times of day; e.g. "12:00 AM" parses as midnight and
                            // sorts before "01:00 AM".
                            return dateFormat.parse(jsonObjectA.getString("inicio_programa"))
                                    .compareTo(dateFormat.parse(jsonObjectB.getString("inicio_programa")));
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // When either start time is missing or unreadable, the pair counts as
                        // equal.
                        return 0;
                    }
                });
                for(int i = 0; i < sortedJSONArray.length(); i++) {
                    adapter.add(sortedJSONArray.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            // A missing or mistyped field in any entry stops the loop here, so nothing is added
            // and no alert is shown.
            e.printStackTrace();
        }
    }
}
