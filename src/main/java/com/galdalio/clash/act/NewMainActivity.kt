/*
 * Drives one button that starts or stops a Clash VPN tunnel from this screen. A tap launches a
 * coroutine on the activity's lifecycle scope. Starting first asks for VPN consent and waits for
 * the answer by suspending on an activity result. It then creates a ClashManager, imports the
 * stored subscription URL and reapplies the saved node, in either global or rule mode. The
 * clashRunning flag and clashBinder field are set together on start and cleared together on stop,
 * and the node steps return early while either is unset.
 */
package com.galdalio.clash.act

import android.net.VpnService
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.ClashManager
import com.cncat.vpn.core.model.TunnelState
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.util.ActivityResultLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class NewMainActivity : ComponentActivity() {

    lateinit var IvClashStart: AppCompatImageView
    lateinit var TvClashStart: TextView
    /**
     * Decides whether a tap stops or starts, and gates node restoring; it becomes true only after
     * consent is granted.
     */
    var clashRunning = false
    var clashBinder: ClashManager? = null
    private var subUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_main)
        IvClashStart = findViewById(R.id.IvClashStart)
        TvClashStart = findViewById(R.id.TvClashStart)
        // Read once at creation, so a URL saved later is not imported until the activity is
        // created again.
        subUrl = MMKV.defaultMMKV().decodeString("sub_url_key", null)
        showStoppedUi()
        IvClashStart.setOnClickListener {
            lifecycleScope.launch {
                if (clashRunning) stopClash() else startClash()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // With checkOnly true, this only logs the group names while running and never patches a
        // selection.
        lifecycleScope.launch { restoreNodeSelection(true) }
    }

    private suspend fun startClash() {
        showLoading()
        // VpnService.prepare returns null when the app already holds VPN consent, so the system
        // dialog is skipped in that case.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            val lifecycleOwner = ActivityResultLifecycle()
            // start is the beforeLaunch, so the callback is in place before the launch
            val result = awaitActivityResult("vpn_permission", ActivityResultContracts.StartActivityForResult(), intent, lifecycleOwner, lifecycleOwner::start)
            lifecycleOwner.destroy()
            // A refusal hides the spinner and returns with clashRunning still false and the
            // stopped UI unchanged.
            if (result.resultCode != RESULT_OK) {
                hideLoading()
                return
            }
        }
        clashBinder = ClashManager()
        // Must be set before the node steps below, because restoreNodeSelection returns early
        // while clashRunning is false.
        clashRunning = true
        loadSubUrl()
        showStartedUi()
        val nodeName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        // Global mode needs a saved node name; for example, a true global flag with an empty name
        // falls back to restoring in rule mode.
        if (MMKV.defaultMMKV().decodeBool("global_mode_key", false) && !nodeName.isNullOrEmpty()) {
            setGlobalMode(nodeName)
        } else {
            restoreNodeSelection(false)
        }
        // The spinner stays up through the node steps, which in global mode can wait up to 7000
        // ms.
        hideLoadingTask()
    }

    private fun stopClash() {
        // The safe call makes a stop before any start leave nothing to stop.
        clashBinder?.stop()
        clashBinder = null
        clashRunning = false
        showStoppedUi()
    }

    private fun getNodes() {
        Log.i("nodes==>${clashBinder?.queryProxyGroupNames(false)}")
    }

    private suspend fun importSubscription(url: String) {
        val binder = clashBinder ?: return
        // The import runs on the IO dispatcher so the main thread is not held while the profile is
        // fetched.
        withContext(Dispatchers.IO) { binder.importProfile(url) }
    }

    private suspend fun restoreNodeSelection(checkOnly: Boolean) {
        if (checkOnly) {
            if (clashRunning) getNodes()
            return
        }
        if (!clashRunning) return
        delay(1000)
        val binder = clashBinder ?: return
        val groupNames = binder.queryProxyGroupNames(false)
        Log.i("checkGlo names==>$groupNames")
        if (groupNames.isEmpty()) return
        val selectedName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        Log.i("selected_name ==>$selectedName")
        if (TextUtils.isEmpty(selectedName)) return
        // The session override is switched to rule mode before a node is chosen in a group.
        val override = binder.queryOverride(Clash.OverrideSlot.Session)
        override.mode = TunnelState.Mode.Rule
        binder.patchOverride(Clash.OverrideSlot.Session, override)
        delay(500)
        // For example, groups [GLOBAL, Proxy] select in Proxy, [GLOBAL] alone selects in GLOBAL,
        // and [Proxy, GLOBAL] selects in Proxy.
        val firstGroup = groupNames[0]
        // Skip the GLOBAL group when another group follows it
        binder.patchSelector(if (groupNames.size < 2 || firstGroup != "GLOBAL") firstGroup else groupNames[1], selectedName!!)
    }

    private suspend fun loadSubUrl() {
        val url = subUrl
        if (url != null) {
            importSubscription(url)
        }
    }

    // Registers a launcher, runs beforeLaunch, launches it and suspends until the result arrives
    private suspend fun <I, O> awaitActivityResult(key: String, contract: ActivityResultContract<I, O>, input: I, lifecycleOwner: ActivityResultLifecycle, beforeLaunch: () -> Unit): O {
        return suspendCoroutine { continuation ->
            val launcher = activityResultRegistry.register(key, lifecycleOwner, contract, ActivityResultCallback<O> { result -> continuation.resume(result) })
            beforeLaunch()
            launcher.launch(input)
        }
    }

    private suspend fun setGlobalMode(nodeName: String) {
        val binder = clashBinder ?: return
        val override = binder.queryOverride(Clash.OverrideSlot.Session)
        override.mode = TunnelState.Mode.Global
        binder.patchOverride(Clash.OverrideSlot.Session, override)
        delay(3000)
        // Wait until the GLOBAL group shows up first
        for (attempt in 0..3) {
            val groupNames = binder.queryProxyGroupNames(false)
            if (groupNames.isNotEmpty() && groupNames[0] == "GLOBAL") {
                Log.d("repeat end")
                break
            }
            Log.d("repeat agent")
            delay(1000)
        }
        // The selector is patched even if GLOBAL never came first within the four attempts.
        binder.patchSelector("GLOBAL", nodeName)
    }

    private fun showStoppedUi() {
        IvClashStart.setImageResource(R.mipmap.ym_home_stop)
        TvClashStart.text = resources.getString(R.string.StopClash)
    }

    private fun showStartedUi() {
        IvClashStart.setImageResource(R.mipmap.ym_home_start)
        TvClashStart.text = resources.getString(R.string.StartClash)
    }

    private fun showLoading() {
        // The progress view is looked up on each call rather than being kept in a field like the
        // button views.
        findViewById<View>(R.id.pbLoading).visibility = View.VISIBLE
    }

    private fun hideLoading() {
        findViewById<View>(R.id.pbLoading).visibility = View.GONE
    }

    private fun hideLoadingTask() {
        hideLoading()
    }
}
