// Stand-in for the maker's HTML viewer (gmin.app.lib.modcsappcommon.ActHtmlViewerCL), which the
// report code starts with the report file's URI in extra "fp" and the app's theme name in "thx".
// It shows that file in a WebView; the layout is built in code.
package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ActHtmlViewerCL extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme comes by name, as the viewer has no R of the app that starts it.
        String themeName = getIntent().getStringExtra("thx");
        int themeId = themeName == null ? 0 : getResources().getIdentifier(themeName, "style", getPackageName());
        if (themeId != 0)
            setTheme(themeId);
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);

        String fileUri = getIntent().getStringExtra("fp");
        if (fileUri != null)
            webView.loadUrl(fileUri);
    }
}
