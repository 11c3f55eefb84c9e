/*
 * Declares an activity that inherits all its behaviour unchanged from MenuActivity.
 */
package com.zallatia;

public class ExerciseActivity extends MenuActivity {
}
