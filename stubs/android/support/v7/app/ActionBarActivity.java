package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for appcompat-v7's android.support.v7.app.ActionBarActivity. The served appcompat
 * AAR needs an AppCompat theme, under which the framework action bar is null; this activity is
 * support-v4's FragmentActivity and keeps the theme's framework action bar (getActionBar()).
 */
public class ActionBarActivity extends FragmentActivity {
}
