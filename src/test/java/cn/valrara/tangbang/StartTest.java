/*
 * Starts the app the way a launcher would and checks the first screens. The launcher intent must
 * name SplashActivity, and after three idle seconds the splash hands over to LoginNewActivity.
 * With no saved user, the login pager must hold two pages, and the texts 登录 and 注册 must be shown.
 */
package cn.valrara.tangbang;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.valrara.tangbang.activity.LoginNewActivity;
import cn.valrara.tangbang.activity.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start: the launcher shows the splash, then the login screen when no user is saved. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenLoginWithItsTwoTabs() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.valrara.tangbang");
        assertNotNull(launch);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = AppDriver.start(SplashActivity.class, launch);
        // Three seconds of idle time let the splash's timed step run, so that following to the
        // login screen finds it started.
        AppDriver.idleFor(3000);
        LoginNewActivity login = AppDriver.follow(splash, LoginNewActivity.class);
        ViewPager pager = (ViewPager) login.findViewById(R.id.login_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(AppDriver.texts(login).contains("登录"));
        assertTrue(AppDriver.texts(login).contains("注册"));
    }
}
