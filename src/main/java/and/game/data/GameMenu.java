/*
 * Wraps the options Menu handed over by TActivity and adds resume, restart and quit items, in that
 * order, each titled from a string resource.
 */
package and.game.data;

import android.view.Menu;

import org.cylerix.dk.redfeed.free.R;

public class GameMenu {
    Menu menu;

    public GameMenu(Menu menu) {
        this.menu = menu;
    }

    public void addItems() {
        menu.add(R.string.resume);
        menu.add(R.string.restart);
        menu.add(R.string.quit);
    }
}
