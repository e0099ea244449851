/*
 * Drives NewMainActivity's start button under Robolectric. Each test writes a small Clash profile
 * to a temporary file and saves its URL and a node name in MMKV, then taps start. It answers or
 * skips the VPN permission request and lets the looper run. Finally it checks which node the
 * activity's clashBinder selected, which mode it set, and the button label.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.os.Looper
import android.view.View
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.TunnelState
import com.galdalio.clash.R
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NewMainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var activity: NewMainActivity

    @After
    fun reset() {
        // MMKV values outlive each test, so the profile URL, the saved node and the global flag
        // are cleared for the next one.
        MMKV.defaultMMKV().encode("sub_url_key", null as String?)
        MMKV.defaultMMKV().encode("node_select_name_key", null as String?)
        MMKV.defaultMMKV().encode("global_mode_key", false)
    }

    // Lets the subscription import finish off the main thread and runs the screen's delays.
    private fun settle() = repeat(30) {
        // Each round sleeps 10 ms of real time so the background import can run, then advances the
        // main looper by 1 s; 30 rounds give about 300 ms of real time and 30 s of looper time.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun tapStart(vpnResult: Int?) {
        val profile = folder.newFile("sub.yaml")
        // The saved node jp1 sits only in Proxy, a select group. Auto is a url-test group holding
        // only hk1, so it is not a selectable group.
        profile.writeText("""
            proxies: [{name: hk1, type: ss}, {name: jp1, type: ss}]
            proxy-groups:
              - {name: Proxy, type: select, proxies: [hk1, jp1]}
              - {name: Auto, type: url-test, proxies: [hk1]}
        """.trimIndent())
        // A file: URI, so the profile is read from disk rather than from a server.
        MMKV.defaultMMKV().encode("sub_url_key", profile.toURI().toString())
        MMKV.defaultMMKV().encode("node_select_name_key", "jp1")
        // With a null prepare result, VpnService.prepare returns null, meaning permission is
        // already held, so no consent screen is started and no result is delivered below.
        if (vpnResult == null) ShadowVpnService.setPrepareResult(null)
        activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        activity.IvClashStart.performClick()
        if (vpnResult != null) {
            // Answers the consent intent the activity started with the given result code, as the
            // system would after the user chooses.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, vpnResult, null)
        }
        settle()
    }

    private fun assertStopped() {
        assertFalse(activity.clashRunning)
        assertNull(activity.clashBinder)
        assertEquals(activity.getString(R.string.StopClash), activity.TvClashStart.text.toString())
    }

    @Test
    fun startRestoresTheSavedNodeInRuleMode() {
        tapStart(Activity.RESULT_OK)
        val binder = activity.clashBinder!!
        // In rule mode the saved node is selected in the profile's own Proxy group.
        assertEquals("jp1", binder.selected["Proxy"])
        assertEquals(TunnelState.Mode.Rule, binder.queryOverride(Clash.OverrideSlot.Session).mode)
        assertEquals(activity.getString(R.string.StartClash), activity.TvClashStart.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pbLoading).visibility)
    }

    @Test
    fun globalModeSelectsTheNodeInGlobal() {
        MMKV.defaultMMKV().encode("global_mode_key", true)
        tapStart(null)
        val binder = activity.clashBinder!!
        // In global mode the node is selected in the GLOBAL group, which lists every proxy of the
        // profile.
        assertEquals("jp1", binder.selected["GLOBAL"])
        assertEquals(TunnelState.Mode.Global, binder.queryOverride(Clash.OverrideSlot.Session).mode)
    }

    @Test
    fun refusedVpnPermissionLeavesClashStopped() {
        tapStart(Activity.RESULT_CANCELED)
        assertStopped()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pbLoading).visibility)
    }

    @Test
    fun secondTapStopsClash() {
        tapStart(null)
        // A second tap, while Clash is running, must tear it down and drop the binder.
        activity.IvClashStart.performClick()
        assertStopped()
    }
}
