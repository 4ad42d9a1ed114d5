/*
 * Displays a bundled HTML page in a WebView inside an activity whose action bar carries the given
 * title. Subclasses call the four-argument onCreate with a title, a raw HTML resource and an asset
 * folder path, and that overload sets the layout before it finds the WebView and loads the page.
 */
package net.alrato.android.about;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.alrato.android.R;

public class SimpleWebActivity extends AppCompatActivity {

  private WebView mWebView;

  protected void onCreate(Bundle savedInstanceState, int title, int htmlResID, String assetsPath) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);

    //actionbar
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(title);
    }
    mWebView = findViewById(R.id.webviewAbout);

    loadPage(htmlResID, assetsPath);
  }

  /**
   * Reads the whole raw resource into one string before loading it, so the WebView gets a complete
   * page; a read error shows a toast, and both streams are closed either way.
   */
  private void loadPage(int htmlResID, String assetsPath) {
    InputStream is = this.getResources().openRawResource(htmlResID);
    BufferedReader br =new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line;
    try {
      // readLine drops line endings, so each line gets its line break back.
      while ((line = br.readLine()) != null) {
        sb.append(line).append('\n');
      }

      mWebView.loadDataWithBaseURL("file:///android_asset/" + assetsPath, sb.toString(), "text/html", "UTF-8", "http://www.google.com");

    } catch (IOException e) {
      Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    } finally {
      try {
        br.close();
        is.close();
      } catch (IOException ignored) { /*ignored */ }
    }
  }

  @Override
  protected void onDestroy() {
    // Hides any soft keyboard tied to the WebView's window before the activity is torn down.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);

    super.onDestroy();
  }

}
