/*
 * Loads the payment page named by the "url" extra in a WebView with JavaScript on. After each page
 * finishes loading, it injects a script that sends the whole document HTML to PaymentResultBridge,
 * which is registered under "HtmlViewer". The bridge moves to the UI thread and looks for result
 * markers in the HTML. It then shows a success or failure dialog whose button finishes the
 * activity.
 */
package com.melrevio.denatex;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PayActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);


        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        // The name "HtmlViewer" must match the one used in the script injected by onPageFinished.
        webView.addJavascriptInterface(new PaymentResultBridge(this), "HtmlViewer");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // hand the loaded page's HTML to the bridge to detect the payment result
                webView.loadUrl("javascript:window.HtmlViewer.showHTML" +
                        "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });

        // The starting intent must carry a "url" extra; its value is loaded as it stands.
        Bundle b = getIntent().getExtras();

        webView.loadUrl(b.getString("url"));




    }
    class PaymentResultBridge {

        private Context context;

        PaymentResultBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showHTML(final String html) {
            // called on the WebView's JavaScript thread: the dialog must be shown on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showResult(html);
                }
            });
        }

        /**
         * Pages without "endpayment" do nothing, so the pages before the result load quietly. The
         * HTML starts with "<html>", so the "> 0" test matches any occurrence of either marker.
         * When "success" appears anywhere, the success dialog is shown; otherwise the failure
         * dialog is shown.
         */
        void showResult(String html) {

            if (html.indexOf("endpayment") > 0) {
                if (html.indexOf("success") > 0)
                    AppUtils.showDialog(PayActivity.this, "\u067e\u0631\u062f\u0627\u062e\u062a", "\u067e\u0631\u062f\u0627\u062e\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u0627\u0646\u062c\u0627\u0645 \u0648 \u0628\u0647 \u062d\u0633\u0627\u0628 \u0634\u0645\u0627 \u0634\u0627\u0631\u0698 \u0634\u062f", "\u062a\u0627\u064a\u064a\u062f", "", new AppUtils.DialogCallback() {
                        @Override
                        public void onButtonClick(int index) {
                            finish();
                        }
                    });


                else
                    AppUtils.showDialog(PayActivity.this, "\u067e\u0631\u062f\u0627\u062e\u062a", "\u062a\u0631\u0627\u06a9\u0646\u0634 \u0628\u0627\u0646\u06a9\u06cc \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f.", "\u062a\u0627\u064a\u064a\u062f", "", new AppUtils.DialogCallback() {
                        @Override
                        public void onButtonClick(int index) {
                            finish();
                        }
                    });

            }
        }
    }
}
