/*
 * Base activity for the app's screens. onCreate first calls the subclass's setContentView, then
 * shows the support action bar with an Up arrow when a parent is reachable, or hides the bar.
 * onPostCreate runs once the subclass's views exist and passes the theme's colorPrimary to
 * onToolbarSwatchReady. An Up press goes through parentClass, the same lookup ParentChecker uses.
 * That lookup walks getParentClassNamesArray for the first loadable Activity class other than this
 * screen's own.
 */
package com.vallalor.nfsongs2020;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, the action bar with its title and
 * Up to the parent screen, and hands the theme's bar colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The subclass's layout is set before the action bar is read and configured.
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (null != actionBar) {
      if (isToolbarEnabled()) {
        // The Up arrow is shown under the same isParentReachable test that onOptionsItemSelected
        // uses to handle the press.
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      } else {
        actionBar.hide();
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The subclass's views exist now. The bar colour is the theme's; -1 leaves the foreground to
    // the toolbar theme.
    onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
  }

  /** Calls setContentView with the screen's layout. */
  protected abstract void setContentView();

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** Colours of the action bar, -1 for none. */
  protected void onToolbarSwatchReady(int statusBarColor, int fullBackgroundColor) {
  }

  public void onDelayedAdLoad() {
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (android.R.id.home == item.getItemId() && isParentReachable()) {
      Intent up = new Intent(this, parentClass(this));
      // CLEAR_TOP brings an existing instance of the parent forward and drops the screens above
      // it. SINGLE_TOP lets that instance take the intent rather than being created again. This
      // screen then finishes.
      up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(up);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /**
   * The first screen named by getParentClassNamesArray that is another screen of this app, or
   * null.
   */
  static Class<?> parentClass(AndromoActivity activity) {
    for (String name : activity.getParentClassNamesArray()) {
      // Skipping the screen's own class name keeps a screen that lists itself from going Up to
      // itself.
      if (!name.equals(activity.getClass().getName())) {
        try {
          Class<?> c = Class.forName(name);
          // A name that loads but is no Activity is passed over, and a name that fails to load is
          // logged and skipped. For the list ["x.Missing", "java.lang.String",
          // "com.vallalor.nfsongs2020.Main"] the result is Main.
          if (Activity.class.isAssignableFrom(c)) {
            return c;
          }
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }

  /**
   * Tells whether a screen has a parent to go Up to, whatever the theme's style.
   */
  public static class ParentChecker {
    /**
     * The style argument is not read; the answer rests only on parentClass.
     */
    public boolean isParentReachable(AndromoActivity activity, String style) {
      return null != parentClass(activity);
    }
  }
}
