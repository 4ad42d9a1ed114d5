/*
 * Shows the about screen as a SimpleWebActivity, given the about title string and the raw about
 * resource.
 */
package net.alrato.android.about;

import android.os.Bundle;

import net.alrato.android.R;

public class About extends SimpleWebActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState,
                   R.string.about,
                   R.raw.about,
                   "");
  }

}
