// Stand-in for the Clash core (its Go engine and VPN service are outside code that cannot be had
// here). ClashManager keeps the imported profile's proxy groups, the overrides and the selections
// in memory; it routes no traffic.
package com.cncat.vpn.core

import com.cncat.vpn.core.model.TunnelState
import org.yaml.snakeyaml.Yaml
import java.net.URL

object Clash {
    enum class OverrideSlot { Session }
}

data class ConfigurationOverride(var mode: TunnelState.Mode? = null)

class ClashManager {
    private var proxyNames = listOf<Any?>()
    private var proxyGroups = listOf<Map<*, *>>()
    private val overrides = HashMap<Clash.OverrideSlot, ConfigurationOverride>()
    /** The proxy selected in each group, by group name. */
    val selected = HashMap<String, String>()

    /** Reads the Clash YAML profile at url (a file: URL or a server) and takes its proxy groups. */
    fun importProfile(url: String) {
        val profile = Yaml().load<Map<String, List<Map<*, *>>>>(URL(url).readText())
        proxyNames = profile["proxies"].orEmpty().map { it["name"] }
        proxyGroups = profile["proxy-groups"].orEmpty()
        selected.clear()
    }

    // In Global mode the GLOBAL group, holding every proxy of the profile, comes first.
    private fun groups(): List<Map<*, *>> =
        if (queryOverride(Clash.OverrideSlot.Session).mode == TunnelState.Mode.Global) {
            listOf(mapOf("name" to "GLOBAL", "type" to "select", "proxies" to proxyNames)) + proxyGroups
        } else {
            proxyGroups
        }

    fun queryProxyGroupNames(selectableOnly: Boolean): List<String> =
        groups().filter { !selectableOnly || it["type"] == "select" }.map { it["name"].toString() }

    fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride =
        overrides[slot]?.copy() ?: ConfigurationOverride()

    fun patchOverride(slot: Clash.OverrideSlot, override: ConfigurationOverride) {
        overrides[slot] = override.copy()
    }

    /** Selects the proxy name in group; false when the group does not hold it. */
    fun patchSelector(group: String, name: String): Boolean {
        val proxies = groups().firstOrNull { it["name"] == group }?.get("proxies") as? List<*>
        if (proxies == null || name !in proxies) return false
        selected[group] = name
        return true
    }

    /** Stops the engine: the profile, overrides and selections are dropped. */
    fun stop() {
        proxyNames = listOf()
        proxyGroups = listOf()
        overrides.clear()
        selected.clear()
    }
}
