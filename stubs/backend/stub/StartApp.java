// Start command host: stands in for Android launching the app. It starts the backend stand-in,
// launches MainActivity in Robolectric as the launcher would, and prints what the screen shows.
// Run it with the README's start command; the normal test run leaves it out.
package stub;

import android.content.Intent;
import com.telteto.app.MainActivity;
import com.telteto.app.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Backend.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("=== MainActivity shows ===");
        for (String text : Screen.texts(activity)) {
            System.out.println(text);
        }
        if (Screen.dialogRoot() != null) {
            System.out.println("=== and the sheet on top of it ===");
            for (String text : Screen.texts(Screen.dialogRoot())) {
                System.out.println(text);
            }
        }
    }
}
