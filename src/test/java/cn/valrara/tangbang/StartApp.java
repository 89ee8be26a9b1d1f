package cn.valrara.tangbang;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the host's part. stubs/server runs on a loopback port (AppDriver), the app
 * starts from the manifest's launcher intent, and each screen it reaches is printed with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = AppDriver.start(AppDriver.<Activity>type(intent), intent);
        for (int i = 0; screen != null && i < 5; i++) {
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + AppDriver.texts(screen));
            AppDriver.idleFor(3000);
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null ? null : AppDriver.start(AppDriver.<Activity>type(next), next);
        }
    }
}
