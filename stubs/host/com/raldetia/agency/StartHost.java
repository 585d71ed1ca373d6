package com.raldetia.agency;

import com.raldetia.portal.Portal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the portal stand-in (unless -Dportal=off), then MainActivity on a Robolectric phone
 * until the splash is gone or has failed; writes target/screens/start.png and stops both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHost {
    @Test
    public void start() throws Exception {
        if (!"off".equals(System.getProperty("portal"))) Portal.start();
        try {
            ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = phone.get();
            Host.until(() -> Host.shows(activity, "Try again")
                    || !(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof PhoenixSplash));
            System.out.println("Start screen: " + Host.screen(activity, "start"));
            phone.pause().stop().destroy();
        } finally {
            Portal.stop();
        }
    }
}
