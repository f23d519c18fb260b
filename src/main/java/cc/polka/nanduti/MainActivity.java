/*
 * Main screen with a toolbar, a left drawer menu and a content frame for section fragments.
 * onCreate requests the programme list, which is stored in shared preferences, wires the link
 * buttons and installs the drawer toggle. onPostCreate syncs the toggle and loads the drawer menu
 * from JSON, then shows the first section. Tapping a menu row swaps in that slug's NewsList
 * fragment, cached per slug. If either request fails, the activity opens ErrorActivity and
 * finishes; an isFinishing check keeps a second failure from opening another error screen.
 * drawer_toggle is created in onCreate and used by onPostCreate, onConfigurationChanged and the
 * drawer callbacks.
 */
package cc.polka.nanduti;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.polka.nanduti.EnVivo.EnVivo;
import cc.polka.nanduti.Login.Login;
import cc.polka.nanduti.QuintoPoder.QuintoPoder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.HashMap;

import org.json.JSONArray;

import polka.adapters.PLKListViewAdapter;
import polka.database.PLKSharedPreferences;
import polka.etc.Commons;
import polka.ui.dialogs.PLKAlert;
import polka.utils.PLKApplication;
import polka.utils.PLKString;

public class MainActivity extends AppCompatActivity implements DrawerLayout.DrawerListener, AdapterView.OnItemClickListener {

    /**
     * Maps a menu slug to its NewsList, so returning to a section reuses the same fragment
     * instance.
     */
    HashMap<String, Fragment> fragments;
    /**
     * Written only by changeFragmentView and not read in this class.
     */
    Fragment currentFragment;

    ActionBarDrawerToggle drawer_toggle;

    private DrawerLayout drawer;
    private Toolbar mToolbar;

    RelativeLayout menu;
    ListView menu_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Runs before the fragment map exists, which is fine because its callbacks only write
        // preferences or open the error screen.
        this.getProgramacion();
        this.fragments      = new HashMap<>();
        // Set toolbar
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Drawer config
        this.drawer         = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Replaced below by drawer_toggle, so the activity's own drawer callbacks only fire
        // if something else calls them.
        this.drawer.setDrawerListener(this);

        // The drawer child passed to openDrawer, closeDrawer and isDrawerOpen.
        this.menu           = (RelativeLayout) findViewById(R.id.menu);
        this.menu_list      = (ListView) findViewById(R.id.menu_list);

                /*
         * Listeners for links
         * */
        Button btn = (Button) this.findViewById(R.id.tv_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/vURlfmy8Vqs"));
                MainActivity.this.startActivity(intent);
            }
        });

        btn = (Button) this.findViewById(R.id.envivo);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, EnVivo.class);
                MainActivity.this.startActivity(intent);
            }
        });

        btn = (Button) this.findViewById(R.id.quinto);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;

                // A missing or empty stored "name" sends the user to Login first; otherwise
                // QuintoPoder opens directly.
                if(PLKString.isEmpty(PLKSharedPreferences.getValue(MainActivity.this, "name"))) {
                    intent = new Intent(MainActivity.this, Login.class);
                } else {
                    intent = new Intent(MainActivity.this, QuintoPoder.class);
                }

                MainActivity.this.startActivity(intent);
            }
        });

        btn = (Button) this.findViewById(R.id.programacion);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, Programacion.class);
                        MainActivity.this.startActivity(intent);
            }
        });
        // Get drawer toggle
         this.drawer_toggle  = new ActionBarDrawerToggle( this, this.drawer, this.mToolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                // Called when a drawer has settled in a completely closed state.
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                // Called when a drawer has settled in a completely open state.
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle now gets drawer events directly, which keeps its navigation icon in step with
        // the drawer.
        drawer.setDrawerListener(drawer_toggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        // Cleared so the toolbar shows no title text.
        getSupportActionBar().setTitle("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer or closes it if it is already open.
        if(item.getItemId() == android.R.id.home) {
            if(drawer.isDrawerOpen(menu)) {
                drawer.closeDrawer(menu);
            } else {
                drawer.openDrawer(menu);
            }
        }

        // Super is still called after home is handled, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle refresh its indicator after rotation and similar changes.
        this.drawer_toggle.onConfigurationChanged(newConfig);
    }

    /*
     * Drawer listeners
     * */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        this.drawer_toggle.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        this.drawer_toggle.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        this.drawer_toggle.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        this.drawer_toggle.onDrawerStateChanged(newState);
    }

    /**
     * Looks up the fragment for a slug or creates and caches one, so the same slug always maps to
     * the same instance.
     */
    private Fragment getFragmentByIndex(String index) {
        Fragment fragment = this.fragments.get(index);

        if (fragment != null) {
            return fragment;
        }

        fragment = new NewsList(index);
        this.fragments.put(index, fragment);

        return fragment;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Done after state restore so the icon matches whether the drawer was left open.
        this.drawer_toggle.syncState();

        // Set MenuList
        final PLKListViewAdapter menu_adapter = new PLKListViewAdapter(this, R.layout.menu_view, new PLKListViewAdapter.Listener() {
            @Override
            public void onAdapterCreatedView(int position, View view, Object data) {
                final HashMap hash    = (HashMap) data;
                // Kind 0 rows show a section title and other kinds show a menu item; the response
                // handler below adds only kind 1 rows.
                final int    kind     = (int) hash.get("kind");

                final LinearLayout menu_item = (LinearLayout) view.findViewById(R.id.menuitem);
                final LinearLayout menu_title = (LinearLayout) view.findViewById(R.id.menutitle);

                if(kind == 0) {
                    menu_item.setVisibility(View.GONE);
                    menu_title.setVisibility(View.VISIBLE);

                    final TextView title_label = (TextView) view.findViewById(R.id.text2);
                    title_label.setText(hash.get("text").toString());
                } else {
                    menu_item.setVisibility(View.VISIBLE);
                    menu_title.setVisibility(View.GONE);

                    final TextView menu_label = (TextView) view.findViewById(R.id.text);
                    menu_label.setText(hash.get("text").toString());
                }
            }
            @Override
            public void onAdapterCreateView(int position, View view, Object data) {}
        });

        JsonArrayRequest json_request = new JsonArrayRequest(Request.Method.GET, "http://www.radio-news.example/wp-admin/getmenujson/?v=1", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // A null body shows an alert and leaves the menu as it was.
                if (response == null) {
                    PLKAlert.alertViewErrorWithMessage(MainActivity.this, "Error de conexión.");
                    return;
                }

                // Cleared before refilling so a repeated response does not duplicate rows.
                menu_adapter.clear();

                try {
                    for (int i=0; i < response.length(); i++) {
                        // Each element must be an array of title then slug, e.g. ["News","news"];
                        // any other shape throws, and the catch then skips showing the first
                        // section.
                        final String titulo = response.getJSONArray(i).getString(0);
                        final String slug = response.getJSONArray(i).getString(1);


                        menu_adapter.add(new HashMap<String, Object>() {{
                            put("text", titulo);
                            put("slug", slug);
                            put("kind", 1);
                        }});


                    }

                    menu_adapter.notifyDataSetChanged();

                    // An empty response makes getItem(0) throw inside the try, so no section is
                    // shown.
                    final HashMap menu_hash = (HashMap) menu_adapter.getItem(0);
                    // False keeps the first section off the back stack.
                    changeFragmentView(MainActivity.this.getFragmentByIndex(menu_hash.get("slug").toString()), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The other request may have failed first: one error screen is enough.
                if (MainActivity.this.isFinishing())
                    return;
                Intent intent = new Intent(MainActivity.this, ErrorActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
            }
        });
        // Queued in the app's shared request queue under the tag "menu".
        PLKApplication.context().startVolleyRequest(json_request, "menu");

        // The adapter is attached here, before the response handler can fill it, since Volley
        // delivers responses on the main thread after this method returns.
        this.menu_list.setAdapter(menu_adapter);
        this.menu_list.setOnItemClickListener(this);
    }

    public void getProgramacion(){
        String URL = Commons._URL_GATEWAY + "taxonomies/programa/terms";
        Log.d("URL: ->", URL);
        // This request gets a 30000 ms timeout with one retry and a backoff multiplier of 1, so
        // the retry waits 30000 + 30000 × 1 = 60000 ms.
        JsonArrayRequest json_request = new JsonArrayRequest(Request.Method.GET, URL, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The raw array is saved as a string under "progJsonArray"; nothing is parsed
                // here.
                PLKSharedPreferences.setValue(MainActivity.this, "progJsonArray", response.toString());
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("erro volley: ->", error.toString());
                if (MainActivity.this.isFinishing())
                    return;
                Intent intent = new Intent(MainActivity.this, ErrorActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
            }
        });

        // Set the Retry on the request
        json_request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1
        ));

        // The app's one queue: a new main screen starts no threads of its own.
        PLKApplication.context().startVolleyRequest(json_request, URL);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final ListView list = (ListView) adapterView;
        // Each row's data is the map built from the menu response, and its slug picks the
        // fragment.
        final HashMap menu_item_data = (HashMap) list.getItemAtPosition(i);

        changeFragmentView(this.getFragmentByIndex(menu_item_data.get("slug").toString()), false);
    }

    /*
     * Fragment changer
     * */
    protected void changeFragmentView(Fragment news_fragment, boolean addToCache) {

        // Recorded before the transaction is built.
        this.currentFragment = news_fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Toutch fragments manager
        {
            // Replace removes whatever fragment was in the frame, so only one section is attached
            // at a time.
            transaction.replace(R.id.content_frame, news_fragment);
        }

        if(addToCache) {
            // The fragment's toString names the back stack entry; both callers in this class pass
            // false, so no entry is added.
            transaction.addToBackStack(news_fragment.toString());
        }

        // Commit only schedules the transaction; the drawer closes right away, without waiting for
        // the new fragment.
        transaction.commit();

        // Close left drawer
        this.drawer.closeDrawer(menu);
    }
}
