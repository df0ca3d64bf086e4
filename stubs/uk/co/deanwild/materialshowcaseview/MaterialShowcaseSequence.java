// Small replacement for the showcase library's sequence, by the names the library gives them: setConfig(config)
// takes the settings, addSequenceItem(target, content, dismiss) adds a hint, start() starts, onShowcaseDetached(view,
// didTap) is the dismiss hook that shows the next hint. Each hint is shown once; the app's ShowcaseStatusStore
// remembers the sequence ran.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final LinkedList<MaterialShowcaseView> hints = new LinkedList<>();
    private long delay;

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only the delay is kept from the config; in the library the config also carries colours and
     * shape that are applied to each added item.
     */
    public void setConfig(ShowcaseConfig config) {
        delay = config.delay;
    }

    public void addSequenceItem(View target, String content, String dismiss) {
        hints.add(new MaterialShowcaseView(this, target, content, dismiss));
    }

    public void start() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            MaterialShowcaseView hint = hints.poll();
            if (hint != null && !activity.isFinishing()) {
                ((ViewGroup) activity.getWindow().getDecorView()).addView(hint);
            }
        }, delay);
    }

    public void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean didTap) {
        ((ViewGroup) showcaseView.getParent()).removeView(showcaseView);
        start();
    }
}
