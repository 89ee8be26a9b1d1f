package cn.valrara.tangbang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valrara.tangbang.activity.MainActivity;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    @Test
    public void earnPoints() {
        MainActivity main = AppDriver.loggedIn("13800000001", "123456");
        System.out.println(AppDriver.texts(main));
    }
}
