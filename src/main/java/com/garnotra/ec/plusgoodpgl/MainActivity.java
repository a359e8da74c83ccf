package com.garnotra.ec.plusgoodpgl;

import android.app.Activity;

/**
 * The screen that LoginActivity opens after sign-in.
 */
public class MainActivity extends Activity {
}
