/*
 * Shows a web page in a WebView, starting from the "url" string extra of the launching intent, and
 * returns to the caller with RESULT_OK when the user leaves. Links open inside the same WebView,
 * page progress drives the window progress bar, and the back key or the two view click handlers
 * end the activity through returnToGame.
 */
package com.melririx.rogue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melririx.hearts_toshiba.R;

public class WebKitActivity
extends Activity
{
    private WebView         m_WebView;
    private OurWebViewClient    m_WebViewClient;
    
    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event)
    {
        boolean bStatus = false;
        
        // The back key ends the activity rather than stepping back in history; backHandler is the
        // one that navigates back first.
        if (KeyCode == KeyEvent.KEYCODE_BACK)
        {
            returnToGame();
            bStatus = true;
        }
        else
            bStatus = super.onKeyDown(KeyCode, event);
        return bStatus;
    }

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.webbrowser);
        setProgressBarVisibility(true);
        
        m_WebViewClient = new OurWebViewClient();
        m_WebView = findViewById(R.id.webview);
        
        m_WebView.getSettings().setJavaScriptEnabled(true);
        m_WebView.getSettings().setBuiltInZoomControls(true);
        m_WebView.getSettings().setUseWideViewPort(true);
        m_WebView.getSettings().setLoadWithOverviewMode(true);
        
        final Activity activity = this;

        m_WebView.setWebChromeClient(new WebChromeClient()
                {
                    @Override
                    public void onProgressChanged(WebView view, int progress)
                    {
                        // WebView progress runs 0 to 100 while the window bar runs 0 to 10000, so
                        // 50 becomes 5000.
                        activity.setProgress(progress * 100);
                    }
                });
        
        // Strips newlines from the default user agent before setting it back.
        String uas = m_WebView.getSettings().getUserAgentString().replaceAll("\n", "");
        m_WebView.getSettings().setUserAgentString(uas);
        m_WebView.setWebViewClient(m_WebViewClient);
        
        String url = getIntent().getStringExtra("url");
        m_WebView.loadUrl(url);
    }
    
    public void returnToGameClickHandler(View view)
    {
        returnToGame();
    }
    public void returnToGame()
    {
        // The result intent carries no extras; the caller only gets RESULT_OK.
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void backHandler(View view)
    {
        if (m_WebView.canGoBack())
            m_WebView.goBack();
        else
            returnToGame();
    }
    
    /**
     * Returning true after loading the url itself keeps every link inside this WebView.
     */
    private class OurWebViewClient
    extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);
            return true;
        }
    }

}
