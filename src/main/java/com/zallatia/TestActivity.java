/*
 * Declares an empty Activity subclass with no behavior of its own.
 */
package com.zallatia;

import android.app.Activity;

public class TestActivity extends Activity {
}
