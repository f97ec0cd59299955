package com.renroro.app.reader.ui;

import android.app.Activity;

/**
 * A screen of the rest of the reader app, which this part only opens with its extras.
 */
public class TurnPageActivity extends Activity {
}
