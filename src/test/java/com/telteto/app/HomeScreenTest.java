/*
 * One Robolectric test opens the home screen with the stub backend running and checks that the
 * title of every scenario in Scenario.ALL, in the UI language, appears among the texts shown.
 */
package com.telteto.app;

import static org.junit.Assert.assertTrue;

import app.callflow.state.Scenario;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @BeforeClass
    public static void backend() {
        // Only started; the test never reads the backend directly.
        Backend.start();
    }

    @Test
    public void homeListsEveryScene() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = Screen.texts(activity);
        // Fails on the first scenario whose title is not shown, with that title as the message.
        for (Object scene : Scenario.ALL) {
            String title = ((Scenario) scene).getTitle(activity.getUiLanguage());
            assertTrue(title, shown.contains(title));
        }
    }
}
