/*
 * Opens AgreementAndPrivacyActivity under Robolectric with a chosen "agreement" extra and checks
 * the URL its web view loaded last. The stored "languageInfo" value is left empty or set, so the
 * pages are checked both with and without a saved language.
 */
package com.galdalio.clash.act

import android.content.Intent
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgreementAndPrivacyActivityTest {

    @After
    fun reset() {
        // The default MMKV instance keeps its values for the whole test process, so a language
        // stored by one test would otherwise change the URL in the next.
        MMKV.defaultMMKV().encode("languageInfo", null as String?)
    }

    private fun loadedUrl(agreement: String): String? {
        val intent = Intent(RuntimeEnvironment.getApplication(), AgreementAndPrivacyActivity::class.java)
            .putExtra("agreement", agreement)
        val activity = Robolectric.buildActivity(AgreementAndPrivacyActivity::class.java, intent).setup().get()
        // Robolectric records the last URL given to the web view; it stays null when the activity
        // loads none.
        return shadowOf(activity.getWebView()).lastLoadedUrl
    }

    @Test
    fun showsTheAgreementOrThePrivacyPage() {
        // No stored language: the system locale decides.
        assertEquals("https://pages.example/html/app/agreement.html", loadedUrl("user_agreement"))
        MMKV.defaultMMKV().encode("languageInfo", "Chinese-HK")
        assertEquals("https://pages.example/html/app/privacy.html", loadedUrl("privacy_agreement"))
    }

    @Test
    fun unknownExtraLoadsNothing() {
        assertNull(loadedUrl("terms"))
    }
}
