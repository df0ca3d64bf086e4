/*
 * Shows a user's contribution feeds as tabbed pages. onCreate reads the author name from the
 * launching intent, builds a toolbar with three filter spinners, and picks which USERPROFILE tabs
 * to show from the login state. It hands those tabs to a FactoryPagerAdapter, which builds one
 * UserProfileFragment per tab through a reflected newInstance method. Each fragment reads its
 * sort, time and gildings filters back through the getters here whenever it loads, and a later
 * spinner change makes every attached fragment reload. The selected page decides which spinners
 * are visible, and that visibility decides whether a getter returns the spinner choice or a fixed
 * default.
 */
package org.cylerix.dk.redfeed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.dean.jraw.Endpoints;
import net.dean.jraw.NoSuchEnumConstantException;
import net.dean.jraw.RedditClient;

import org.cylerix.dk.redfeed.adapter.FactoryPagerAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.RedditAnonClient;
import org.cylerix.dk.redfeed.shared.RedditAnonClient.FROM_TIME;
import org.cylerix.dk.redfeed.shared.RedditAnonClient.GILDINGS;
import org.cylerix.dk.redfeed.shared.RedditAnonClient.SORTED_BY_PROFILE;

public class UserProfileActivity extends BaseActivity {
    /**
     * Set to the activity in each onCreate, so getInstance returns the most recently created one,
     * or null before the first.
     */
    public static UserProfileActivity instance;

    public static UserProfileActivity getInstance() {
        return instance;
    }

    private DrawerLayout drawerLayout;
    private org.cylerix.dk.redfeed.DrawerFragmentAccount drawerFragment;
    private ActionBarDrawerToggle drawerToggle;
    private ViewPager pager;
    private FactoryPagerAdapter<USERPROFILE, UserProfileFragment> pagerAdapter;
    private Toolbar profileToolbar;
    private TextView titleView;
    private Spinner sortSpinner;
    private Spinner timeSpinner;
    private Spinner gildingsSpinner;
    private String author;
    /**
     * Each flag is set by the first selection callback of its spinner and never reset, so every
     * later selection triggers a reload.
     */
    private boolean sortInitialized = false;
    private boolean timeInitialized = false;
    private boolean gildingsInitialized = false;

    /**
     * Tabs to show, in USERPROFILE declaration order after the priority filter in onCreate; a
     * tab's index here is its pager position.
     */
    ArrayList<USERPROFILE> profileTypes = null;

    /**
     * Intent extra key under which the caller must put the profile's user name.
     */
    static public final String AUTHOR_EXTRA_KEY = "authorextra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precondition: the launching intent carries extras with the user name under
        // AUTHOR_EXTRA_KEY. That name becomes the title, is passed to every fragment and is the
        // message recipient.
        Bundle extras = getIntent().getExtras();
        author = extras.getString(AUTHOR_EXTRA_KEY);
        setContentView(R.layout.activity_user_profile);
        instance = this;
        // The image loader is shared across the process and is initialized only once, with the
        // configuration held by Defaults.
        if(!ImageLoader.getInstance().isInited()){
            ImageLoader.getInstance().init(Defaults.getExistingInstance().imageLoaderConfig);
        }


        drawerLayout = (DrawerLayout) findViewById(R.id.activity_user_profile_drawer_layout);
        drawerFragment = (DrawerFragmentAccount)
                getSupportFragmentManager().findFragmentById(R.id.activity_user_profile_fragment_drawer_right);

        profileToolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        setSupportActionBar(profileToolbar);

        // The up icon is tinted to the toolbar foreground theme color, and pressing it finishes
        // this activity rather than opening a parent screen.
        profileToolbar.setNavigationIcon(R.drawable.ic_up);
        if (profileToolbar.getNavigationIcon() != null) {
            profileToolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        }
        profileToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The default title is hidden because the TextView inside the toolbar shows the author
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleView = (TextView) profileToolbar.findViewById(R.id.profile_toolbar_tv_title);
        titleView.setText(author);
        sortSpinner = (Spinner) profileToolbar.findViewById(R.id.profile_toolbar_sp_sort);
        ArrayAdapter<SORTED_BY_PROFILE> sortSpinnerAdapter = new ArrayAdapter<SORTED_BY_PROFILE>(this,
                R.layout.spinner_textview,
                RedditAnonClient.SORTED_BY_PROFILE.values());
        sortSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortSpinnerAdapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call comes from the initial selection; only later ones reload the feeds
                if (sortInitialized == false) {
                    sortInitialized = true;
                    return;
                }
                // Every UserProfileFragment the fragment manager currently holds is reloaded from
                // its first page, not only the visible tab, so all tabs pick up the new sort.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof UserProfileFragment) {
                        ((UserProfileFragment) fragment).reloadFeed(author, true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        timeSpinner = (Spinner) profileToolbar.findViewById(R.id.profile_toolbar_sp_time);

        ArrayAdapter<FROM_TIME> timeSpinnerAdapter = new ArrayAdapter<FROM_TIME>(this,
                R.layout.spinner_textview,
                RedditAnonClient.FROM_TIME.values());
        timeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(timeSpinnerAdapter);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Like the sort spinner, the initial selection is skipped; a time change reloads
                // all attached profile fragments from the start.
                if (timeInitialized == false) {
                    timeInitialized = true;
                    return;
                }
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof UserProfileFragment) {
                        ((UserProfileFragment) fragment).reloadFeed(author, true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        gildingsSpinner = (Spinner) profileToolbar.findViewById(R.id.profile_toolbar_sp_gildings);

        // Choices come straight from the GILDINGS enum, and getGildings reads the selection only
        // while this spinner is visible.
        ArrayAdapter<GILDINGS> gildingsSpinnerAdapter = new ArrayAdapter<GILDINGS>(this,
                android.R.layout.simple_spinner_dropdown_item,
                RedditAnonClient.GILDINGS.values());
        gildingsSpinner.setAdapter(gildingsSpinnerAdapter);
        gildingsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (gildingsInitialized == false) {
                    gildingsInitialized = true;
                    return;
                }
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof UserProfileFragment) {
                        ((UserProfileFragment) fragment).reloadFeed(author, true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        pager = (ViewPager) findViewById(R.id.activity_user_profile_pager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.activity_user_profile_tabs);

        profileTypes = new ArrayList<UserProfileActivity.USERPROFILE>();

        RedditClient redditClient = Defaults.getExistingInstance().getUserClient();

        // 0: not logged in, 1: logged in, 2: viewing the logged-in user's own profile
        int availability = Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT) ?
                redditClient.getAuthenticatedUser() == null ? 1 :
                        redditClient.getAuthenticatedUser().compareTo(author) == 0 ? 2 : 1
                : 0;

        // Worked example: a signed-in user viewing someone else's profile gets availability 1, so
        // only the four priority-0 tabs appear (overview, comments, submitted, gilded). On their
        // own profile availability is 2, and all eight tabs appear with the four priority-2 ones
        // after them. The name match uses compareTo, so it is case-sensitive.
        for (USERPROFILE i : UserProfileActivity.USERPROFILE.values()) {
            if (i.getPriority() <= availability) {
                profileTypes.add(i);
            }
        }

        // The pager adapter takes the fragment factory as a reflected Method matching
        // UserProfileFragment.newInstance(int, USERPROFILE, String). If that signature changes,
        // getMethod throws, the stack trace is printed and null is passed on.
        Method fragmentFactory = null;
        try {
            fragmentFactory = UserProfileFragment.class.getMethod("newInstance", int.class,
                    USERPROFILE.class,
                    String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        pagerAdapter = new FactoryPagerAdapter<USERPROFILE, UserProfileFragment>(
                getSupportFragmentManager(),
                this,
                profileToolbar,
                tabs,
                pager,
                fragmentFactory,
                author);
        pagerAdapter.setItems(profileTypes);

        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions follow USERPROFILE values because tabs are added in declaration order
                // and the first four always qualify. Positions 0 to 2 show sort and time, position
                // 3 (gilded, value 3) shows only gildings, and the owner-only tabs at 4 to 7 show
                // no filter.
                if (position < USERPROFILE.GILDED.getValue()) {
                    sortSpinner.setVisibility(View.VISIBLE);
                    timeSpinner.setVisibility(View.VISIBLE);
                    gildingsSpinner.setVisibility(View.GONE);
                } else if (USERPROFILE.GILDED.getValue() == position) {
                    sortSpinner.setVisibility(View.GONE);
                    timeSpinner.setVisibility(View.GONE);
                    gildingsSpinner.setVisibility(View.VISIBLE);
                } else {
                    sortSpinner.setVisibility(View.GONE);
                    timeSpinner.setVisibility(View.GONE);
                    gildingsSpinner.setVisibility(View.GONE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The tab strip is bound only after the pager has its adapter, because it reads the pages
        // and their titles from that adapter.
        tabs.setViewPager(pager);

        // The right-side account drawer is refreshed with the profile owner's name.
        drawerFragment.refresh(author);
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Returns NEW while the sort spinner is hidden, otherwise the selected value. Visibility
     * reflects the page last selected in the pager, not the tab of the fragment that calls.
     */
    public SORTED_BY_PROFILE getSortBy() {
        return sortSpinner.getVisibility() == View.GONE ? RedditAnonClient.SORTED_BY_PROFILE.NEW : (SORTED_BY_PROFILE) sortSpinner.getSelectedItem();
    }

    /**
     * Returns ALL_TIME while the time spinner is hidden, otherwise the selected FROM_TIME.
     */
    public FROM_TIME getFromTime() {
        return timeSpinner.getVisibility() == View.GONE ? RedditAnonClient.FROM_TIME.ALL_TIME : (FROM_TIME) timeSpinner.getSelectedItem();
    }

    /**
     * Returns RECEIVED while the gildings spinner is hidden, which onPageSelected does for every
     * page but the gilded one; otherwise returns the selected GILDINGS.
     */
    public GILDINGS getGildings() {
        return gildingsSpinner.getVisibility() == View.GONE ? RedditAnonClient.GILDINGS.RECEIVED : (GILDINGS) gildingsSpinner.getSelectedItem();
    }

    /**
     * The reply item serves as a send-message action. It is hidden on the signed-in user's own
     * profile, shown for other users, and disabled with its visibility untouched when no Reddit
     * account is signed in.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message, menu);
        MenuItem replyItem = menu.findItem(R.id.menu_message_action_reply);
        replyItem.getIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        if (Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)){
            // author.equals is exact and case-sensitive, and a null authenticated user never
            // matches, so in that case the item stays visible.
            if (author.equals(Defaults.getExistingInstance().getUserClient().getAuthenticatedUser())){
                replyItem.setVisible(false);
            }else{
                replyItem.setVisible(true);
            }
        }else{
            replyItem.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.menu_message_action_reply){
            if (Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {

                Fragment existingFragment = null;

                // Looks for a message composer that is already visible so repeated taps do not
                // stack a second one; if one is found, the tap falls through to the superclass.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof AddMessageFragment && fragment.isVisible()) {
                        existingFragment = fragment;
                        break;
                    }
                }

                if (existingFragment == null) {
                    String sender = Defaults.getExistingInstance().getUserClient().getAuthenticatedUser();
                    // Adds the composer over the profile container, with the signed-in user as
                    // sender and the author as recipient. The back-stack entry lets Back remove
                    // it. commitAllowingStateLoss lets the commit run even after the activity
                    // state was saved, but the change may then not be restored.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(
                                    R.id.activity_user_profile_fragment_container,
                                    AddMessageFragment.newInstance(sender, author),
                                    "addmessagefragmenttag")
                            .addToBackStack("addmessagefragment")
                            .commitAllowingStateLoss();
                    return true;
                }
            }else {
                Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    //region Enums

    public static enum USERPROFILE {
        /**
         * Each value equals the constant's position in declaration order and is compared with
         * pager positions in onPageSelected. Priority 0 tabs are shown to everyone; priority 2
         * tabs appear only on the signed-in user's own profile.
         */
        OVERVIEW(0, Endpoints.USER_USERNAME_OVERVIEW, 0, R.string.enum_userprofile_overview, "overview"),
        COMMENTS(1, Endpoints.USER_USERNAME_COMMENTS, 0, R.string.enum_userprofile_comments, "comments"),
        SUBMITTED(2, Endpoints.USER_USERNAME_SUBMITTED, 0, R.string.enum_userprofile_submitted, "submitted"),
        GILDED(3, Endpoints.USER_USERNAME_GILDED, 0, R.string.enum_userprofile_gilded, "gilded"),
        UPVOTED(4, Endpoints.USER_USERNAME_UPVOTED, 2, R.string.enum_userprofile_upvoted, "upvoted"),
        DOWNVOTED(5, Endpoints.USER_USERNAME_DOWNVOTED, 2, R.string.enum_userprofile_downvoted, "downvoted"),
        HIDDEN(6, Endpoints.USER_USERNAME_HIDDEN, 2, R.string.enum_userprofile_hidden, "hidden"),
        SAVED(7, Endpoints.USER_USERNAME_SAVED, 2, R.string.enum_userprofile_saved, "saved");

        private USERPROFILE(int value, Endpoints data, int priority, int titleRes, String dataText) {
            this.value = value;
            this.data = data;
            this.priority = priority;
            this.titleRes = titleRes;
            this.dataText = dataText;
        }

        private final int value;
        private final Endpoints data;
        /**
         * Lowest availability level (0, 1 or 2, computed in onCreate) at which the tab is listed.
         */
        private final int priority;
        private int titleRes;
        /**
         * Null until localize runs; until then getTitle and toString return an empty string.
         */
        private String title;
        private final String dataText;

        public int getValue() {
            return value;
        }

        public Endpoints getData() {
            return data;
        }

        public int getPriority() {
            return priority;
        }

        public String getTitle() {
            return title == null ? "" : title;
        }

        public String getDataText() {
            return dataText;
        }

        /**
         * Fills every constant's title from its string resource. Because titles are stored on the
         * shared enum constants, they keep the language of whichever context was passed last.
         */
        public static void localize(Context ctx) {
            for (USERPROFILE i : USERPROFILE.values()) {
                i.title = ctx.getResources().getString(i.titleRes);
            }
        }

        /**
         * Linear search of all constants by value; any value without a matching constant throws
         * NoSuchEnumConstantException, so valid input is 0 to 7.
         */
        public static USERPROFILE getByValue(int val) {
            for (USERPROFILE p : USERPROFILE.values()) {
                if (p.value == val) {
                    return p;
                }
            }
            throw new NoSuchEnumConstantException(USERPROFILE.class, "");
        }

        /**
         * Prints the constant as its localized title, or as an empty string before localize has
         * run.
         */
        @Override
        public String toString() {
            return title == null ? "" : title;
        }
    }
    //endregion
}
