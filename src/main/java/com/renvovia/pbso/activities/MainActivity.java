/*
 * Runs the main screen. A radio group of tabs swaps the bulletins, see-it and contact fragments in
 * frame_content, and showFragment pushes other screens on top through the back stack. Tab
 * fragments are found by tag and attached or detached rather than recreated, and switching tabs
 * first clears any pushed screens. updateActionBar uses the back stack depth and the top fragment
 * to choose between a back button and the drawer toggle. A bulletinId extra on the launching or a
 * new intent fetches that bulletin and shows it.
 */
package com.renvovia.pbso.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvovia.pbso.FlurryAgentWrapper;
import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.fragments.BaseTabFragment;
import com.renvovia.pbso.fragments.BulletinDetailsFragment;
import com.renvovia.pbso.fragments.BulletinsFragment;
import com.renvovia.pbso.fragments.ChooseLocationFragment;
import com.renvovia.pbso.fragments.ContactFragment;
import com.renvovia.pbso.fragments.SettingsFragment;
import com.renvovia.pbso.fragments.seesomething.TabsSaySomethingFragment;
import com.renvovia.pbso.helpers.NavigationHelper;
import com.renvovia.pbso.models.BulletinModel;
import com.renvovia.pbso.network.NetworkCallback;

import retrofit2.Response;

/**
 * Main activity of the application. Uses nested fragment for implementing main application screen.
 */
public class MainActivity extends BaseActivity implements SettingsFragment.OnOpenSettingsFragmentListener {
  private static final String BULLETINS_TAB_TAG = "bulletins";
  private static final String SEE_IT_TAB_TAG = "seeIt";
  private static final String CONTACT_TAB_TAG = "contact";
  /**
   * Intent extra read by tryShowBulletinFromIntent.
   */
  public static final String BULLETIN_ID = "bulletinId";
  /**
   * Fragment tag used both when showing the dialog and when looking it up in onCreate.
   */
  private static final String CHOOSE_LOCATIONS_DIALOG = "choose_locations";

  private Button backButton;
  private DrawerLayout drawerLayout;
  private TextView titleTextView;
  private View drawerToggle;
  private View additionalNavView;
  private View tipPanel;
  private NavigationHelper navigationHelper;

  public static void start(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    context.startActivity(intent);
  }

  /**
   * Fires for user taps and for programmatic checks from navigateToTab and onCreate alike. The
   * transaction is committed without a back stack entry, so Back does not undo a tab switch. A
   * null transaction means the tab id was unknown or the tab was already the content.
   */
  private final RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
      if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
        drawerLayout.closeDrawers();
      }
      tipPanel.setVisibility(View.GONE);
      if(id == R.id.tab_see_it) {
        checkLocationEnableErrorDialog();
      }
      // Logs the tapped button's displayed text rather than its id.
      FlurryAgentWrapper.onMenuItemTapped(((RadioButton)findViewById(id)).getText().toString());
      FragmentTransaction fragmentTransaction = getContentFragmentTransaction(id);
      if (fragmentTransaction != null) {
        fragmentTransaction.disallowAddToBackStack().commit();
      }
    }
  };

  private final View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.drawer_toggle: {
          if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawers();
          } else {
            drawerLayout.openDrawer(Gravity.RIGHT);
          }
          break;
        }
        // The tip text leads to the see-it tab through the same radio-check path as a tap.
        case R.id.tip: {
          navigateToTab(R.id.tab_see_it);
          break;
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // The location chooser cannot be cancelled. It is shown on every create until the
    // "chooseLocation" preference is true, unless one was restored with the activity.
    if(!PBSOPreferences.getBoolean(this, PBSOPreferences.IS_LOCATION_CHOSEN, false)
            && getSupportFragmentManager().findFragmentByTag(CHOOSE_LOCATIONS_DIALOG) == null)
    {
      // Not cancelable, so Back and touches outside the dialog do not dismiss it.
      ChooseLocationFragment chooseLocationFragment = new ChooseLocationFragment();
      chooseLocationFragment.setCancelable(false);
      chooseLocationFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
      chooseLocationFragment.show(getSupportFragmentManager(), CHOOSE_LOCATIONS_DIALOG);
    }
    tipPanel = findViewById(R.id.tip_panel);
    View tipTextView = findViewById(R.id.tip);
    tipTextView.setOnClickListener(onClickListener);

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setDisplayShowTitleEnabled(false);
    }
    RadioGroup navTabs = (RadioGroup)findViewById(R.id.nav_tabs);
    navTabs.setOnCheckedChangeListener(onCheckedChangeListener);
    additionalNavView = findViewById(R.id.additional_nav_view);
    titleTextView = (TextView)findViewById(R.id.title);
    backButton = (Button)findViewById(R.id.back);
    // Pops one pushed screen at once; the back stack listener then refreshes the bar.
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getSupportFragmentManager().popBackStackImmediate();
      }
    });
    drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
    //Hide keyboard when drawer is opened
    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {}

      @Override
      public void onDrawerOpened(View drawerView) {
        // With no focused view there is no window token, so nothing is hidden.
        View view = getCurrentFocus();
        if(view != null) {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
      }

      @Override
      public void onDrawerClosed(View drawerView) {}

      @Override
      public void onDrawerStateChanged(int newState) {}
    });
    drawerToggle = findViewById(R.id.drawer_toggle);
    drawerToggle.setOnClickListener(onClickListener);

    navigationHelper = NavigationHelper.bind(this);

    // Only a start with no content fragment selects the bulletins tab. After a restore, the
    // existing fragment is kept and the tab listener is not triggered again.
    if (getSupportFragmentManager().findFragmentById(R.id.frame_content) == null) {
      RadioButton bulletinsTab = (RadioButton)findViewById(R.id.tab_bulletins);
      bulletinsTab.setChecked(true);
    }
    // Called directly because the back stack listener fires only on later changes, and a restored
    // stack may already hold pushed screens.
    updateActionBar();
    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        updateActionBar();
      }
    });

    // Handles a bulletin id in the launching intent; intents that arrive later go through
    // onNewIntent.
    tryShowBulletinFromIntent(getIntent());

    // The tip panel appears on each create. It hides on any touch, the close button, a tab change
    // or a shown bulletin.
    tipPanel.setVisibility(View.VISIBLE);
    tipPanel.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent motionEvent) {
        tipPanel.setVisibility(View.GONE);
        // Returning true consumes the touch so it does not reach the views under the panel.
        return true;
      }
    });

    findViewById(R.id.close_tip).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        tipPanel.setVisibility(View.GONE);
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    tryShowBulletinFromIntent(intent);
  }

  /**
   * Detaches the current content fragment and adds the new one in a back stack entry. Popping that
   * entry reattaches the detached fragment, and the back stack listener switches the bar to
   * back-button mode.
   */
  public void showFragment(Fragment fragment) {
    getSupportFragmentManager().beginTransaction().
        detach(getSupportFragmentManager().findFragmentById(R.id.frame_content)).
        add(R.id.frame_content, fragment).
        addToBackStack(null).
        commit();
  }

  /**
   * Checking the button fires onCheckedChangeListener, which performs the swap. An id that is
   * missing or is not a RadioButton is ignored.
   */
  public void navigateToTab(int tabId) {
    View v = findViewById(tabId);
    if (v != null && v instanceof RadioButton) {
      ((RadioButton)v).setChecked(true);
    }
  }

  /**
   * Each tab fragment is added with its tag on first use and reattached afterwards, so one
   * instance survives tab switches. Returns null for an unknown id, or when the requested tab is
   * already the current content; the transaction begun here is then never committed.
   */
  private FragmentTransaction getContentFragmentTransaction(int contentId) {
    FragmentTransaction transaction = null;
    // An inclusive pop with a null name clears the whole back stack synchronously, so the current
    // fragment read below is the tab content and not a pushed screen.
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_content);
    Fragment newFragment;
    switch (contentId) {
      case R.id.tab_bulletins:
        newFragment = getSupportFragmentManager().findFragmentByTag(BULLETINS_TAB_TAG);
        if (newFragment == null) {
          newFragment = new BulletinsFragment();
          ft.add(R.id.frame_content, newFragment, BULLETINS_TAB_TAG);
        } else {
          ft.attach(newFragment);
        }
        break;
      case R.id.tab_see_it:
        newFragment = getSupportFragmentManager().findFragmentByTag(SEE_IT_TAB_TAG);
        if (newFragment == null) {
          newFragment = new TabsSaySomethingFragment();
          ft.add(R.id.frame_content, newFragment, SEE_IT_TAB_TAG);
        } else {
          ft.attach(newFragment);
        }
        break;
      case R.id.tab_contact:
        newFragment = getSupportFragmentManager().findFragmentByTag(CONTACT_TAB_TAG);
        if (newFragment == null) {
          newFragment = new ContactFragment();
          ft.add(R.id.frame_content, newFragment, CONTACT_TAB_TAG);
        } else {
          ft.attach(newFragment);
        }
        break;
      default:
        Log.e(MainActivity.class.getSimpleName(), "Unsupported tab id");
        return transaction;
    }
    // The title is reset to the default first, and a BaseTabFragment may set its own through
    // setupTitle. Other fragments keep the default and hide the extra nav view.
    titleTextView.setText(R.string.main_title);
    if (newFragment instanceof BaseTabFragment) {
      BaseTabFragment baseTabFragment = (BaseTabFragment)newFragment;
      baseTabFragment.setupTitle(this);
      if (baseTabFragment.hasAdditionalNavView()) {
        additionalNavView.setVisibility(View.VISIBLE);
      } else {
        additionalNavView.setVisibility(View.GONE);
      }
    } else {
      additionalNavView.setVisibility(View.GONE);
    }
    // The detach keeps the old tab's fragment and tag so it can be reattached later.
    if (currentFragment != newFragment) {
      if (currentFragment != null) {
        ft = ft.detach(currentFragment);
      }
      transaction = ft;
    }
    return transaction;
  }

  /**
   * Runs two checks in order. If the GPS provider is off, it offers the system location settings.
   * Otherwise, if the app's tracking preference is off, it offers the app's settings screen. At
   * most one dialog appears per call, and neither can be cancelled, so the user must press one of
   * its buttons.
   */
  public void checkLocationEnableErrorDialog() {
    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getString(R.string.connect_protect_cant_work_properly_without_geo));
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
          startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
          dialog.dismiss();
        }
      });
      builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
          dialog.dismiss();
        }
      });
      builder.show();
    }
    else {
      if (!PBSOPreferences.isLocationTrackingEnabled(this)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.connect_protect_cant_work_properly_without_geo));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
            onOpenSettingsFragment();
            dialog.dismiss();
          }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
            dialog.dismiss();
          }
        });
        builder.show();
      }
    }
  }

  /**
   * The back stack depth decides the mode. With pushed screens, the back button shows, the title
   * is cleared, and the drawer is locked closed with its toggle hidden. At the root, the default
   * title returns and the drawer is unlocked. A top BaseTabFragment may then set its own title and
   * show the extra nav view.
   */
  private void updateActionBar() {
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      backButton.setVisibility(View.VISIBLE);
      titleTextView.setText("");
      drawerToggle.setVisibility(View.GONE);
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    } else {
      backButton.setVisibility(View.GONE);
      titleTextView.setText(R.string.main_title);
      drawerToggle.setVisibility(View.VISIBLE);
      drawerLayout.setEnabled(true);
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
    Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.frame_content);
    if (topFragment instanceof BaseTabFragment) {
      BaseTabFragment baseTabFragment = (BaseTabFragment)topFragment;
      baseTabFragment.setupTitle(this);
      if (baseTabFragment.hasAdditionalNavView()) {
        additionalNavView.setVisibility(View.VISIBLE);
      } else {
        additionalNavView.setVisibility(View.GONE);
      }
    } else {
      additionalNavView.setVisibility(View.GONE);
    }
  }

  /**
   * Sends titles to the toolbar's own text view, because the action bar title is turned off in
   * onCreate.
   */
  @Override
  public void setTitle(CharSequence title) {
    titleTextView.setText(title);
  }

  private void tryShowBulletinFromIntent(Intent intent) {
    // The 0 default is never used, because hasExtra guarantees the extra exists. Only a successful
    // response with at least one bulletin shows details, using the first element. Failures and
    // empty arrays leave the screen unchanged.
    if (intent.hasExtra(BULLETIN_ID)) {
      enqueueCall(getApiService().getBulletin(intent.getLongExtra(BULLETIN_ID, 0)), new NetworkCallback<BulletinModel[]>() {
        @Override
        public void onResponse(Response<BulletinModel[]> response) {
          if (response.isSuccessful() && response.body().length > 0) {
            tipPanel.setVisibility(View.GONE);
            showFragment(BulletinDetailsFragment.instantiate(response.body()[0]));
          }
        }

        @Override
        public void onFailure(Throwable t) {
          // Do nothing if cannot obtain the message
        }
      });
      // Removed right after enqueueing, so a later call with the same Intent object does not fetch
      // the bulletin again.
      intent.removeExtra(BULLETIN_ID);
    }
  }

  @Override
  public void onOpenSettingsFragment() {
    navigationHelper.redirectToSettings();
  }

  public NavigationHelper getNavigationHelper() {
    return navigationHelper;
  }
}
