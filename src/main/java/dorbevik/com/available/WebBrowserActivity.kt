/*
 * Displays a web page named by the starting intent: "title" fills the header text and "url", which
 * must be present, is loaded into a WebView. Page loads stay inside the view, a progress bar is
 * shown while a followed link loads, and load errors appear as a short toast.
 */
package dorbevik.com.available

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class WebBrowserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_browser)
        findViewById<TextView>(R.id.titleTextView).text = intent.getStringExtra("title")

        startWebView(intent.getStringExtra("url")!!)
    }

    fun onBackClick(v: View) {
        finish()
    }

    private fun startWebView(url: String) {
        // JavaScript is enabled and the cache cleared before the first load, so the page is
        // fetched fresh.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).clearCache(true)


        // Keeps links inside this web view and shows the progress bar while a page loads
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
                // Returning true after loading the URL here stops the system from handing the link
                // to another app.
                webView?.loadUrl(request?.url.toString())
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Hides the bar that a followed link made visible.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // Only the error description is shown.
                Toast.makeText(this@WebBrowserActivity, "Error:$description", Toast.LENGTH_SHORT).show()
            }
        }
        //load url in webview
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }
}
