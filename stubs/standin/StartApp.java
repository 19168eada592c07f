// Stands in for starting the app on a device: runs the launcher screen under Robolectric against
// the forum and WebView engine stand-ins, prints what each screen shows, logs in and draws the home
// screen to target/home.png. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// [-Duser=alice -Dpassword=alicepass]
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelio.hfmobile.ForumTest;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.SplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends ForumTest {
    @Test
    public void start() throws Exception {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> a.findViewById(R.id.loginForm).getVisibility() == View.VISIBLE);
        print("Start screen", a);
        String user = System.getProperty("user", "alice");
        ((EditText) a.findViewById(R.id.username)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(System.getProperty("password", "alicepass"));
        a.findViewById(R.id.login).performClick();
        ListView home = a.findViewById(R.id.listHome);
        idleUntil(() -> home.getVisibility() == View.VISIBLE && home.getChildCount() > 0);
        print("Home screen", a);
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen drawn to target/home.png");
    }

    private static void print(String screen, SplashActivity a) {
        System.out.println("== " + screen + ": " + a.getTitle());
        texts(a.getWindow().getDecorView());
    }

    private static void texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (!s.isEmpty()) System.out.println("  " + v.getClass().getSimpleName() + ": " + s);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
        }
    }
}
