// Small replacement for the watch support library's confirmation screen: shows the "open on phone"
// picture for a second, then closes.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int OPEN_ON_PHONE_ANIMATION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView picture = new ImageView(this);
        // The animation-type extra is ignored here; the library plays the animation it names.
        picture.setImageResource(android.R.drawable.ic_menu_share);
        setContentView(picture);
        picture.postDelayed(this::finish, 1000);
    }
}
