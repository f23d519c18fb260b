// The start (named in the README): runs the app as the phone's launcher does, under Robolectric,
// against the stand-in servers; prints the drawer's entries and the titles of the posts shown, and
// writes the screen to target/main-screen.png.
package stubserver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.nanduti.MainActivity;
import cc.polka.nanduti.R;

import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends Host {

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        // A moment more for the pictures.
        final long pictures = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > pictures);

        ListAdapter menu = ((ListView) main.findViewById(R.id.menu_list)).getAdapter();
        System.out.println("Menu:");
        for (int i = 0; i < menu.getCount(); i++) {
            System.out.println("  " + ((HashMap) menu.getItem(i)).get("text"));
        }

        View section = section(main).getView();
        System.out.println("Posts:");
        System.out.println("  " + ((TextView) section.findViewById(R.id.title_portada)).getText());
        ListAdapter posts = section(main).getListAdapter();
        for (int i = 0; i < posts.getCount(); i++) {
            System.out.println("  " + Html.fromHtml(((JSONObject) posts.getItem(i)).getString("title")));
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen: target/main-screen.png");
    }
}
