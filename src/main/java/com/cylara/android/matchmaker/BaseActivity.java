/*
 * Common base class for the app's activities; extends AppCompatActivity and adds nothing.
 */
package com.cylara.android.matchmaker;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
