package com.belvetec.ang.ui.consumer

import android.util.Log
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager

/**
 * Автосервер (remark «⚡ Автовыбор»).
 *
 * Поверх уже импортированной подписки локально создаётся policy-group — profile с
 * configType == POLICYGROUP. В группу входят серверы выбранной подписки, отобранные
 * фильтром по remark (см. [MEMBER_FILTER]).
 *
 * Группа создаётся, только если в подписке не меньше 2 реальных серверов, и один раз
 * делается выбранным сервером по умолчанию.
 */
object KonorAutoSelect {

    const val REMARKS = "⚡ Автовыбор"
    const val SUBTITLE = "Самый быстрый сервер, который работает у вас"

    // Фильтр участников: без стабов-агрегаторов (remark с ⬇/🇷🇺/«Росси»).
    const val MEMBER_FILTER = "^(?!.*(⬇|🇷🇺|Росси)).+"

    // ключ настроек MMKV: guid авто-группы (ProfileItem типа POLICYGROUP)
    private const val KEY_AUTO_GUID = "konor_auto_profile_guid"
    // одноразовый флаг «автовыбор уже сделан выбранным по умолчанию» (см. ensure())
    private const val KEY_DEFAULT_APPLIED = "konor_auto_default_applied_v1"

    /** Стаб-плейсхолдер агрегатора: «example.com» / 0.0.0.0 / 127.0.0.1 / remark «…⬇️».
     *  Такие серверы не считаются участниками группы. */
    fun isPlaceholder(profile: ProfileItem?): Boolean {
        // A null profile counts as a stub, so missing configs never become members and never stay
        // selected.
        if (profile == null) return true
        // Сама policy-group стабом не считается.
        if (profile.configType == EConfigType.POLICYGROUP) return false
        // A null server is treated as empty, which matches none of the stub hosts.
        val s = (profile.server ?: "").trim().lowercase()
        return s == "example.com" || s == "0.0.0.0" || s == "127.0.0.1" ||
            profile.remarks.trim().endsWith("\u2B07\uFE0F") || profile.remarks.trim().endsWith("⬇")
    }

    /** guid текущей авто-группы (null, если она не создана или не является policy-group). */
    fun autoGuid(): String? {
        val g = MmkvManager.decodeSettingsString(KEY_AUTO_GUID)?.takeIf { it.isNotBlank() }
            ?: return null
        val p = MmkvManager.decodeServerConfig(g) ?: return null
        // A stored guid whose config is gone or is no longer a policy group reads as no group.
        return g.takeIf { p.configType == EConfigType.POLICYGROUP }
    }

    /** Этот id — наша авто-группа. */
    fun isAuto(guid: String?): Boolean =
        guid != null && guid.isNotBlank() && guid == autoGuid()

    /** Сколько РЕАЛЬНЫХ серверов попадёт в группу (фильтр по remark, без стабов). */
    fun memberCount(subscriptionId: String?): Int {
        if (subscriptionId.isNullOrBlank()) return 0
        // Must mirror the group's own member filter so this count equals what the group will hold.
        val re = Regex(MEMBER_FILTER)
        return MmkvManager
            .decodeServerList(subscriptionId)
            .mapNotNull { MmkvManager.decodeServerConfig(it) }
            .count { !isPlaceholder(it) && re.containsMatchIn(it.remarks) }
    }

    /**
     * Гарантирует авто-группу поверх [primarySubscriptionId] и делает её дефолтным выбором
     * (один раз). Идемпотентно. Возвращает guid группы или null, если её не нужно
     * показывать (менее 2 реальных серверов или нет подписки) либо произошла ошибка.
     */
    fun ensure(primarySubscriptionId: String?): String? {
        return try {
            val subId = primarySubscriptionId ?: return null
            // Fewer than two real members means auto-selection has nothing to choose between, so
            // the group is neither created nor updated.
            if (memberCount(subId) < 2) return null // один/ноль → авто не показываем

            val g = autoGuid()
            // An existing group is updated in place so its guid stays stable; a new POLICYGROUP
            // profile is made only when none is valid.
            val prof = g?.let { MmkvManager.decodeServerConfig(it) } ?: ProfileItem.create(EConfigType.POLICYGROUP)
            prof.remarks = REMARKS
            prof.description = SUBTITLE
            prof.policyGroupType = "0"
            prof.policyGroupSubscriptionId = subId     // члены берутся из этой подписки
            prof.policyGroupFilter = MEMBER_FILTER
            // An empty key lets encodeServerConfig assign the guid, which is then saved as the
            // group's id.
            val guid = MmkvManager.encodeServerConfig(g ?: "", prof)
            MmkvManager.encodeSettings(KEY_AUTO_GUID, guid)

            // Делаем дефолтным ОДИН раз; позже выбор меняем, только если выбранного
            // сервера нет или он стаб.
            val current = MmkvManager.getSelectServer()
                ?.let { MmkvManager.decodeServerConfig(it) }
            // On the first successful run the group is selected regardless of the user's current
            // choice; the flag stops this from ever happening again.
            if (!MmkvManager.decodeSettingsBool(KEY_DEFAULT_APPLIED, false)) {
                MmkvManager.setSelectServer(guid)
                MmkvManager.encodeSettings(KEY_DEFAULT_APPLIED, true)
            } else if (current == null || isPlaceholder(current)) {
                MmkvManager.setSelectServer(guid)
            }
            guid
        } catch (e: Exception) {
            // Any storage or parsing failure is logged and turned into null, so callers simply
            // hide the group.
            Log.w("com.example.vpnapp", "KonorAutoSelect.ensure failed", e)
            null // при любой ошибке группу не возвращаем
        }
    }

    /**
     * Группа (если есть) ПЕРВОЙ в списке серверов.
     * Остальные — порядок из MMKV без изменений.
     */
    fun orderedServerList(): List<String> {
        val src = MmkvManager.decodeAllServerList()
        val g = autoGuid()
        // The guid is put first only if it is really in the stored list, so the result never holds
        // an id that is absent from storage.
        if (g == null || !src.contains(g)) return src
        return listOf(g) + src.filter { it != g }
    }

}
