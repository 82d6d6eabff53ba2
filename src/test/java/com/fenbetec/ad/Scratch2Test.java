package com.fenbetec.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pelsatra.reader.AppTestSupport;
import com.pelsatra.reader.R;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.read.ReadActivity;
import com.fenbetec.ad.view.NightModeBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Scratch2Test {
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
    @Test
    public void reader() throws Exception {
        AppTestSupport.startServer();
        Book b = new Book();
        b.id = 1002;
        b.lastOrder = 2;
        final ReadActivity read = Robolectric.buildActivity(ReadActivity.class, ReadActivity.createIntent(RuntimeEnvironment.getApplication(), b)).setup().get();
        AppTestSupport.waitFor(() -> false);
        NightModeBannerView box = read.findViewById(R.id.read_banner_ad_box);
        System.out.println("BOX vis " + box.getVisibility() + " content " + box.hasContent());
        AdView banner = (AdView) get(read, "bannerAdView");
        System.out.println("BANNER " + banner + " " + (banner == null ? "" : banner.getChildCount() + " " + banner.isShowing() + " " + banner.getParent()));
        Object rv = get(read, "rewardVideoAdView");
        System.out.println("REWARD " + rv);
        AppTestSupport.describe(read);
    }
}
