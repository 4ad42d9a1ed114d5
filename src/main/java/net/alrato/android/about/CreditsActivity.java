/*
 * Shows the credits screen: the raw credits HTML under the credits title, with relative links
 * resolved from the asset root.
 */
package net.alrato.android.about;

import android.os.Bundle;

import net.alrato.android.R;

public class CreditsActivity extends SimpleWebActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState,
                   R.string.credits,
                   R.raw.credits,
                   "");
  }

}
