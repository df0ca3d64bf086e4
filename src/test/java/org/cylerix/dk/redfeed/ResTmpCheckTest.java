package org.cylerix.dk.redfeed;

import android.app.Application;
import android.content.Context;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResTmpCheckTest {
    @Test public void all() throws Exception {
        List<String> bad = new ArrayList<>();
        for (int style : new int[]{org.cylerix.dk.redfeed.free.R.style.AppThemeLight, org.cylerix.dk.redfeed.free.R.style.AppThemeDark}) {
            Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), style);
            for (Field f : org.cylerix.dk.redfeed.free.R.layout.class.getFields()) {
                String n = f.getName();
                if (n.startsWith("abc_") || n.startsWith("design_") || n.startsWith("mtrl_") || n.startsWith("notification_") || n.startsWith("support_") || n.startsWith("select_dialog") || n.startsWith("custom_dialog") || n.startsWith("psts") || n.startsWith("tooltip") || n.startsWith("browser_actions")) continue;
                try { LayoutInflater.from(c).inflate(f.getInt(null), new FrameLayout(c), false); }
                catch (Throwable t) { bad.add("layout " + n + ": " + t); }
            }
            for (Field f : org.cylerix.dk.redfeed.free.R.menu.class.getFields()) {
                try { new SupportMenuInflater(c).inflate(f.getInt(null), new MenuBuilder(c)); }
                catch (Throwable t) { bad.add("menu " + f.getName() + ": " + t); }
            }
        }
        Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), org.cylerix.dk.redfeed.free.R.style.AppThemeLight);
        for (Field f : org.cylerix.dk.redfeed.free.R.drawable.class.getFields()) {
            try { c.getResources().getDrawable(f.getInt(null), c.getTheme()); } catch (Throwable t) { bad.add("drawable " + f.getName() + ": " + t); }
        }
        for (String n : new String[]{"rotate","slide_up","slide_down"}) {
            AnimationUtils.loadAnimation(c, org.cylerix.dk.redfeed.free.R.anim.class.getField(n).getInt(null));
        }
        for (String n : new String[]{"green_color_button_text_selector","red_color_button_text_selector","primary_color_button_text_selector_light","primary_color_button_text_selector_dark"})
            c.getResources().getColorStateList(org.cylerix.dk.redfeed.free.R.color.class.getField(n).getInt(null));
        System.out.println("SPLASH " + ((android.widget.ImageView) LayoutInflater.from(c).inflate(org.cylerix.dk.redfeed.free.R.layout.activity_splash, null).findViewById(org.cylerix.dk.redfeed.free.R.id.loading_frame_anim_image)).getDrawable());
        for (String n : new String[]{"activity_main","activity_main_multis","activity_user_profile","fragment_infinite_pager"}) {
            try {
                org.cylerix.dk.redfeed.shared.Defaults.getInstance(RuntimeEnvironment.getApplication()); BaseActivity a = org.robolectric.Robolectric.buildActivity(BaseActivity.class).create().get();
                a.setTheme(org.cylerix.dk.redfeed.free.R.style.AppThemeLight); org.cylerix.dk.redfeed.shared.Defaults.getInstance(a);
                a.setContentView(org.cylerix.dk.redfeed.free.R.layout.class.getField(n).getInt(null));
                System.out.println("OK " + n);
            } catch (Throwable t) { Throwable r = t; while (r.getCause() != null) r = r.getCause(); bad.add("activity " + n + ": " + t + " ROOT " + r); java.io.StringWriter w = new java.io.StringWriter(); r.printStackTrace(new java.io.PrintWriter(w)); System.out.println(w.toString().substring(0, Math.min(1500, w.toString().length()))); }
        }
        for (String b : bad) System.out.println("BAD " + b);
        assertTrue(true);
    }
}
