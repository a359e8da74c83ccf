package com.garnotra.ec.plusgoodpgl;

import android.app.Activity;

/**
 * The screen that LoginActivity opens from its Search button.
 */
public class SearchActivity extends Activity {
}
