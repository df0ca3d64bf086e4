/*
 * Hosts the game screen: it inflates its layout, builds a GameView and adds it to the main
 * LinearLayout. Window focus changes go straight to the view. The options menu is filled by
 * GameMenu, and a selection is dispatched by comparing item titles with string resources, because
 * the items carry no ids.
 */
package and.g;

import and.game.data.GameMenu;
import and.game.view.GameView;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.cylerix.dk.redfeed.free.R;

public class TActivity extends Activity {

    GameView gameView;
    GameMenu gameMenu;

    /**
     * GameView is built here and gets the four on-screen buttons, so their clicks feed its input.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_t);
        LinearLayout main = (LinearLayout) findViewById(R.id.activity_t_ll_main);
        ImageButton left = (ImageButton) findViewById(R.id.activity_t_ib_left);
        // The button with the change id is the one held in the local named up, passed second to
        // GameView.
        ImageButton up = (ImageButton) findViewById(R.id.activity_t_ib_change);
        ImageButton down = (ImageButton) findViewById(R.id.activity_t_ib_down);
        ImageButton right = (ImageButton) findViewById(R.id.activity_t_ib_right);
        gameView = new GameView(this, left, up, down, right);
        main.addView(gameView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus is forwarded before the superclass call.
        gameView.setGameFocus(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        gameMenu = new GameMenu(menu);
        gameMenu.addItems();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Titles are compared with the localized strings; the resume item matches neither test and
        // only reaches the superclass.
        if (item.getTitle().equals(getString(R.string.restart))) {
            gameView.restart();
        }
        if (item.getTitle().equals(getString(R.string.quit))) {
            finish();
        }
        // Always returns the superclass result, even after a restart or finish.
        return super.onMenuItemSelected(featureId, item);
    }
}
