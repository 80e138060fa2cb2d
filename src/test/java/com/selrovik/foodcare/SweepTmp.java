package com.selrovik.foodcare;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SweepTmp {
    @Test
    public void sweep() throws Exception {
        net.louislam.android.L.storeString(RuntimeEnvironment.getApplication(), "auth_token", "x");
        PackageInfo pi = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.selrovik.foodcare", PackageManager.GET_ACTIVITIES);
        StringBuilder sb = new StringBuilder();
        for (ActivityInfo ai : pi.activities) {
            try {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(ai.name);
                Robolectric.buildActivity(c).setup();
                shadowOf(Looper.getMainLooper()).idle();
                sb.append("OK ").append(ai.name).append('\n');
            } catch (Throwable t) {
                sb.append("FAIL ").append(ai.name).append(": ").append(t).append('\n');
                Throwable c = t; while (c.getCause()!=null) c=c.getCause();
                sb.append("   cause: ").append(c).append(" @ ").append(c.getStackTrace().length>0?c.getStackTrace()[0]:"").append('\n');
            }
        }
        System.out.println(sb);
    }
}
