/*
 * Lists servers with their latency and lets a tap choose one. onCreate builds the guid list from
 * KonorAutoSelect's order, leaving out the auto group and placeholder entries. It shows the auto
 * group on its own card and then starts measurePings. Pings run concurrently and fill the pings
 * map, and each result redraws one row, while the adapter reads guids and pings on every bind.
 * Both the auto card and each row go through select, which saves the choice, restarts the core
 * when connected and the choice changed, and closes the screen.
 */
package com.belvetec.ang.ui.consumer

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.databinding.ActivityLocationsBinding
import com.belvetec.ang.databinding.ItemLocationBinding
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.MessageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Вкладка «Локации»: выбор сервера. */
class LocationsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLocationsBinding

    // Серверы списка (без авто-группы — она на своей карточке) и замеры задержки по guid.
    private var guids: List<String> = emptyList()
    /**
     * A missing key means not yet measured, and a null value means no answer. The adapter tells
     * them apart with containsKey.
     */
    private val pings = HashMap<String, Long?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLocationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        KonorTabbar.bind(this, KonorTabbar.Tab.LOCATIONS)

        // Null when there is no auto group.
        val auto = KonorAutoSelect.autoGuid()
        guids = KonorAutoSelect.orderedServerList().filter {
            it != auto && !KonorAutoSelect.isPlaceholder(MmkvManager.decodeServerConfig(it))
        }
        // Авто-группа (если есть) — первой, отдельной карточкой над списком.
        binding.cardAuto.visibility = if (auto != null) View.VISIBLE else View.GONE
        binding.tvAutoSub.text = KonorAutoSelect.SUBTITLE
        // Decided once from the saved server when the screen opens.
        binding.ivAutoCheck.visibility = if (KonorAutoSelect.isAuto(MmkvManager.getSelectServer())) View.VISIBLE else View.GONE
        if (auto != null) binding.cardAuto.setOnClickListener { select(auto) }

        binding.rvLocations.layoutManager = LinearLayoutManager(this)
        binding.rvLocations.adapter = adapter
        // Starts after the adapter is attached, so notifyItemChanged has rows to update.
        measurePings()
    }

    /** Сохраняет выбор, при подключённом VPN перезапускает ядро на нём и возвращает назад. */
    private fun select(guid: String) {
        // Read before overwriting, to tell whether the choice changed.
        val previous = MmkvManager.getSelectServer()
        MmkvManager.setSelectServer(guid)
        // A connectedSince of 0 means not connected. Picking the same server again sends no
        // restart.
        if (guid != previous && KonorSession.connectedSince() != 0L) {
            MessageUtil.sendMsg2Service(this, MessageUtil.MSG_STATE_RESTART, "")
        }
        // The screen closes whether or not a restart was sent.
        finish()
    }

    /** Задержка каждого сервера — время TCP-соединения с его адресом, все параллельно. */
    private fun measurePings() {
        // With no servers, the checking indicator is never shown.
        if (guids.isEmpty()) return
        binding.tvChecking.visibility = View.VISIBLE
        binding.dotChecking.visibility = View.VISIBLE
        lifecycleScope.launch {
            // async inherits lifecycleScope's main dispatcher, so map writes and notify run on
            // main and only the connect runs on IO. Total time is about that of the slowest
            // server, at most the 3 s connect timeout each.
            guids.map { guid ->
                async {
                    val ms = withContext(Dispatchers.IO) { KonorDiagnostics.tcpPing(MmkvManager.decodeServerConfig(guid)) }
                    pings[guid] = ms
                    // Looks up the row by guid. If a guid appeared twice, only its first row would
                    // be refreshed.
                    adapter.notifyItemChanged(guids.indexOf(guid))
                }
            }.awaitAll()
            // The indicator is hidden only after every ping has finished.
            binding.tvChecking.visibility = View.GONE
            binding.dotChecking.visibility = View.GONE
        }
    }

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(ItemLocationBinding.inflate(layoutInflater, parent, false).root) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Binds to the holder's view on each call, not once per holder.
            val b = ItemLocationBinding.bind(holder.itemView)
            val guid = guids[position]
            val profile = MmkvManager.decodeServerConfig(guid)
            val label = KonorServerLabel.of(profile?.remarks, false)
            b.tvFlag.text = label.flag
            b.tvName.text = label.name
            // Подпись — подписка, из которой сервер.
            val detail = profile?.subscriptionId?.let { MmkvManager.decodeSubscription(it)?.remarks }.orEmpty()
            b.tvDetail.text = detail
            b.tvDetail.visibility = if (detail.isNotBlank()) View.VISIBLE else View.GONE
            // For example, 42 shows as "42 мс".
            b.tvPing.text = when {
                !pings.containsKey(guid) -> "…"
                pings[guid] == null -> "нет ответа"
                else -> "${pings[guid]} мс"
            }
            // The saved selection is read on each bind.
            b.ivSelected.visibility = if (guid == MmkvManager.getSelectServer()) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener { select(guid) }
        }

        override fun getItemCount() = guids.size
    }
}
