/*
 * Shows either the user agreement or the privacy page in a WebView, chosen by the "agreement"
 * intent extra. onCreate inflates the layout and configures the WebView once, and onStart then
 * loads the page. The branch is chosen from the "languageInfo" string stored in MMKV, or from the
 * system locale when that string is empty. For a given page, every branch loads the same URL.
 */
package com.galdalio.clash.act

import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity

class AgreementAndPrivacyActivity : BaseActivity() {

    /**
     * Looks the view up by id on every call instead of caching it, so it only works after
     * setContentView in onCreate.
     */
    fun getWebView() : WebView {
        return findViewById(R.id.webView)
    }

    fun setWebView() {
        // In Kotlin the infix and binds tighter than !=, so remote debugging is on only when the
        // debuggable flag bit is set.
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        getWebView().settings.javaScriptEnabled = true
        getWebView().settings.domStorageEnabled = true
        getWebView().settings.allowFileAccess = true
        getWebView().settings.cacheMode = WebSettings.LOAD_NO_CACHE
        getWebView().settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // Setting a WebViewClient, even an empty one, keeps link navigation inside this WebView.
        getWebView().webChromeClient = object : WebChromeClient() {}
        getWebView().webViewClient = object : WebViewClient() {}
    }

    fun loadAgreeHtml() {
        getWebView().loadUrl("https://pages.example/html/app/agreement.html")
    }

    fun loadPriHtml() {
        getWebView().loadUrl("https://pages.example/html/app/privacy.html")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_and_privacy)
        setWebView()
    }

    /**
     * Runs each time the activity becomes visible, so the page reloads on every return to it.
     */
    override fun onStart() {
        super.onStart()
        // A missing extra or any other value matches neither branch, so nothing is loaded.
        val flag:String? = intent.getStringExtra("agreement")
        if (flag == "user_agreement") {
            // The "" default makes a missing key and a stored empty string both take the locale
            // branch.
            val languageInfo:String? = MMKV.defaultMMKV().decodeString("languageInfo", "")
            if (!languageInfo.isNullOrEmpty()) {
                // A stored value other than these three matches no case, so nothing is loaded.
                when(languageInfo) {
                    "English" -> {
                        getWebView().loadUrl("https://pages.example/html/app/agreement.html")
                    }
                    "Chinese-CN" -> {
                        loadAgreeHtml()
                    }
                    "Chinese-HK" -> {
                        loadAgreeHtml()
                    }
                }
            } else {
                // No language chosen in the app: fall back to the system locale
                val configuration: Configuration = resources.configuration
                val language = configuration.locale.language
                val country = configuration.locale.country
                // For example, en-US takes this branch, zh-HK takes the next one, and zh-CN or
                // fr-FR fall to the last one.
                if (language == "en"){
                    getWebView().loadUrl("https://pages.example/html/app/agreement.html")
                } else if (language == "zh" && country == "HK") {
                    loadAgreeHtml()
                } else {
                    loadAgreeHtml()
                }
            }
        } else if (flag == "privacy_agreement") {
            // Same language selection as the agreement branch, but it loads the privacy page.
            val languageInfo:String? = MMKV.defaultMMKV().decodeString("languageInfo", "")
            if (!languageInfo.isNullOrEmpty()) {
                when(languageInfo) {
                    "English" -> {
                        getWebView().loadUrl("https://pages.example/html/app/privacy.html")
                    }
                    "Chinese-CN" -> {
                        loadPriHtml()
                    }
                    "Chinese-HK" -> {
                        loadPriHtml()
                    }
                }
            } else {
                // No language chosen in the app: fall back to the system locale
                val configuration: Configuration = resources.configuration
                val language = configuration.locale.language
                val country = configuration.locale.country
                if (language == "en"){
                    getWebView().loadUrl("https://pages.example/html/app/privacy.html")
                } else if (language == "zh" && country == "HK") {
                    loadPriHtml()
                } else {
                    loadPriHtml()
                }
            }
        }
    }
}
