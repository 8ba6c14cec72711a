/*
 * Sends subscription bodies served by the stub through AngConfigManager.updateConfigViaSub and
 * checks the ProfileItems that end up stored. The import helper registers a SubscriptionItem under
 * a guid, runs the update, and returns the reported count together with the stored profiles in
 * list order. The tests cover full JSON configs, base64 share links, plain link lists with junk in
 * them, failed or blank downloads, and how placeholder entries affect KonorAutoSelect grouping.
 */
package com.belvetec.ang.subscription

import android.util.Base64
import com.belvetec.ang.KonorTest
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.consumer.KonorAutoSelect
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What AngConfigManager.updateConfigViaSub stores for the bodies a subscription URL may serve. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionDecodingTest : KonorTest() {

    /**
     * Stores the item under guid before updating, then reads back every listed id. The `!!` fails
     * the test if a listed id has no stored config.
     */
    private fun import(body: String, guid: String = "sub1"): Pair<Int, List<ProfileItem>> {
        val item = SubscriptionItem(remarks = "Моя", url = stub.serveSubscription(body), autoUpdate = true)
        MmkvManager.encodeSubscription(guid, item)
        val n = AngConfigManager.updateConfigViaSub(SubscriptionCache(guid, item))
        return n to MmkvManager.decodeServerList(guid).map { MmkvManager.decodeServerConfig(it)!! }
    }

    /**
     * Builds a minimal full config: a direct freedom outbound, then a vless proxy outbound with
     * one vnext address on port 443. remarks is added only when non-null, so a config without
     * remarks can be tested.
     */
    private fun config(address: String, remarks: String?) = JSONObject()
        .put("outbounds", org.json.JSONArray()
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "proxy").put("protocol", "vless").put("settings",
                JSONObject().put("vnext", org.json.JSONArray().put(JSONObject().put("address", address).put("port", 443))))))
        .apply { if (remarks != null) put("remarks", remarks) }

    @Test
    fun fullConfigsAsJsonArrayOrObject() {
        val a = config("nl1.primary-host.example", "🇳🇱 Амстердам")
        // The second config has no remarks, so the import names it by its position and it becomes
        // "Сервер 2".
        val (n, servers) = import("[$a, ${config("de1.primary-host.example", null)}]")
        assertEquals(2, n)
        assertEquals(listOf(EConfigType.CUSTOM, EConfigType.CUSTOM), servers.map { it.configType })
        assertEquals(listOf("🇳🇱 Амстердам", "Сервер 2"), servers.map { it.remarks })
        // Re-parsing the stored rawConfig must give back the served JSON, including its remarks
        // field.
        assertEquals(a.toString(), JSONObject(servers[0].rawConfig!!).toString())
        assertEquals("sub1", servers[1].subscriptionId)

        // A single JSON object, not wrapped in an array, imports as one server.
        assertEquals(listOf("Один"), import(config("fi1.primary-host.example", "Один").toString()).second.map { it.remarks })
    }

    @Test
    fun base64ShareLinksKeepTheirTransportAndSecurity() {
        // The link sets every query field. The percent-encoded spx and fragment must come back
        // decoded, as "/s" and as the flag remarks.
        val links = "vless://id-1@nl1.primary-host.example:8443?type=tcp&security=reality&sni=www.example.org" +
            "&fp=chrome&pbk=PK_1-x&sid=ab12&spx=%2Fs&flow=xtls-rprx-vision#%F0%9F%87%B3%F0%9F%87%B1%20NL%20one"
        // Base64.DEFAULT wraps lines every 76 characters. This link is longer than that, so the
        // body has line breaks that the decoding must tolerate.
        val (n, s) = import(Base64.encodeToString(links.toByteArray(), Base64.DEFAULT))
        assertEquals(1, n)
        val nl = s[0]
        assertEquals(listOf("nl1.primary-host.example", "8443", "id-1", "tcp", "reality", "www.example.org", "chrome",
            "PK_1-x", "ab12", "/s", "xtls-rprx-vision", "🇳🇱 NL one"),
            listOf(nl.server, nl.serverPort, nl.password, nl.network, nl.security, nl.sni, nl.fingerprint,
                nl.publicKey, nl.shortId, nl.spiderX, nl.flow, nl.remarks))
    }

    @Test
    fun plainLinksSkipUnknownSchemes() {
        // The body mixes an unsupported hysteria2 link, a blank line, one real vless link and a
        // line that is not a link. Only the vless link is stored.
        val body = "hysteria2://pw@nl1.primary-host.example:443#H2\n\n" +
            stub.servers()[1].link() + "\nnot a link\n"
        val (n, s) = import(body)
        assertEquals(1, n)
        assertEquals(listOf("🇩🇪 Германия"), s.map { it.remarks })
        assertEquals(listOf(EConfigType.VLESS), s.map { it.configType })
    }

    @Test
    fun failedOrEmptyDownloadKeepsTheOldServers() {
        // Imports all stub servers first, as the baseline that must survive what follows.
        val old = import(stub.servers().joinToString("\n") { it.link() }).second.map { it.remarks }
        val gone = SubscriptionItem(remarks = "Моя", url = "https://sub.primary-host.example/sub/unknown")
        // A URL the stub does not serve returns 0, and a whitespace-only body also returns 0.
        // Neither replaces the stored list.
        assertEquals(0, AngConfigManager.updateConfigViaSub(SubscriptionCache("sub1", gone)))
        assertEquals(0, import("   \n", guid = "sub1").first)
        assertEquals(old, MmkvManager.decodeServerList("sub1").map { MmkvManager.decodeServerConfig(it)!!.remarks })
    }

    @Test
    fun placeholdersStayOutOfTheAutoGroup() {
        val real = stub.servers()[0].link()
        // These two vless entries carry placeholder remarks. With them, the list holds three vless
        // entries but only one real server, and ensure still makes no group.
        val stubs = "vless://x@example.com:443#Обновите приложение\n" +
            "vless://x@de1.primary-host.example:443#Трафик 10 ГБ ⬇️\n"
        import("$real\n$stubs")
        assertNull(KonorAutoSelect.ensure("sub1"))   // one real server: no group
        import("[${config("0.0.0.0", "Заглушка")}, ${config("fi1.primary-host.example", "🇫🇮 Хельсинки")}]", guid = "sub2")
        assertNull(KonorAutoSelect.ensure("sub2"))
        import("$real\n${stub.servers()[2].link()}\n$stubs")
        // With two real servers plus the placeholders, ensure creates the group, counts 2 members
        // and makes the group the selected server.
        val group = KonorAutoSelect.ensure("sub1")
        assertNotNull(group)
        assertEquals(2, KonorAutoSelect.memberCount("sub1"))
        assertEquals(group, MmkvManager.getSelectServer())
    }
}
