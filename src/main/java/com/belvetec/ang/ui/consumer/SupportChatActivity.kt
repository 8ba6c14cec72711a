/*
 * Shows a support chat as a scrolling message list. It loads the chat once on creation, then polls
 * for it every three seconds while the activity is started. Data from KonorApiClient.getTicket
 * goes into the shared messages list, which ChatAdapter reads directly, so each change to that
 * list is followed by an adapter notify call on the main thread. Scroll position decides whether
 * newly polled messages scroll the list down or reveal btnNewMessages instead. onStart starts
 * polling and onStop cancels it, and wasStopped decides whether the first poll is delayed.
 */
package com.belvetec.ang.ui.consumer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivitySupportChatBinding
import com.belvetec.ang.extension.toast
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SupportChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySupportChatBinding
    private lateinit var adapter: ChatAdapter

    /**
     * This is the same list object ChatAdapter holds, so it is only mutated on the main thread,
     * inside withContext(Dispatchers.Main) blocks or UI callbacks.
     */
    private val messages = mutableListOf<KonorApiClient.ChatMessage>()
    /**
     * startPolling cancels and replaces this job, and onStop cancels and clears it.
     */
    private var pollJob: Job? = null
    /**
     * Updated from every non-null result of getTicket.
     */
    private var ticketId: Int? = null
    /**
     * Starts true, so messages that arrive before the user scrolls are followed to the end.
     */
    private var isUserAtBottom = true
    /**
     * True while btnNewMessages is showing for polled messages the user has not scrolled down to.
     */
    private var hasNewMessages = false
    // Set after onStop; polling then restarts without the initial delay.
    private var wasStopped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySupportChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        KonorTabbar.bind(this, KonorTabbar.Tab.SUPPORT)

        // stackFromEnd keeps a short conversation anchored to the bottom of the screen.
        val layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        adapter = ChatAdapter(messages)
        binding.rvMessages.layoutManager = layoutManager
        binding.rvMessages.adapter = adapter

        binding.rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                val lastVisible = lm.findLastCompletelyVisibleItemPosition()
                val totalCount = messages.size
                // There is one item of slack. With 10 messages, a last fully visible index of 8
                // counts as bottom (8 >= 8), and index 7 does not. With no visible item the
                // position is -1, and -1 >= -2 holds.
                isUserAtBottom = lastVisible >= totalCount - 2
                // Scrolling down to the end by hand dismisses the new-messages button, the same
                // way a click on it does.
                if (isUserAtBottom && hasNewMessages) {
                    hasNewMessages = false
                    binding.btnNewMessages.visibility = View.GONE
                }
            }
        })

        binding.btnNewMessages.setOnClickListener {
            scrollToBottom()
            hasNewMessages = false
            binding.btnNewMessages.visibility = View.GONE
        }

        binding.btnSend.setOnClickListener { sendMessage() }
        binding.btnAttach.setOnClickListener { KonorReport.show(this) }

        loadTicket()
    }

    override fun onStart() {
        super.onStart()
        // On the first start wasStopped is false, so polling waits three seconds behind the fetch
        // loadTicket has just begun. After a return from onStop it polls at once.
        startPolling(wasStopped)
    }

    override fun onStop() {
        super.onStop()
        // Polling stops while the activity is not visible. lifecycleScope alone would keep it
        // running until destroy.
        pollJob?.cancel()
        pollJob = null
        wasStopped = true
    }

    /**
     * Replaces the whole list with the fetched messages. A null result leaves the list untouched,
     * and a failure only shows a toast.
     */
    private fun loadTicket() {
        lifecycleScope.launch {
            val result = KonorApiClient.getTicket(this@SupportChatActivity)
            result.onSuccess { ticket ->
                withContext(Dispatchers.Main) {
                    if (ticket != null) {
                        ticketId = ticket.id
                        messages.clear()
                        messages.addAll(ticket.messages)
                        adapter.notifyDataSetChanged()
                        scrollToBottom()
                    }
                }
            }
            result.onFailure {
                withContext(Dispatchers.Main) {
                    toast("Ошибка загрузки чата")
                }
            }
        }
    }

    /**
     * The list is only replaced when the server returns more messages than are held locally. An
     * equal or smaller count leaves it as it is.
     */
    private fun startPolling(immediate: Boolean) {
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            // The first request waits unless the activity is coming back after onStop.
            if (!immediate) delay(3_000)
            // Cancellation ends the loop here, or earlier when delay throws CancellationException.
            while (isActive) {
                val result = KonorApiClient.getTicket(this@SupportChatActivity)
                result.onSuccess { ticket ->
                    if (ticket != null) {
                        withContext(Dispatchers.Main) {
                            ticketId = ticket.id
                            val prevSize = messages.size
                            if (ticket.messages.size > prevSize) {
                                messages.clear()
                                messages.addAll(ticket.messages)
                                adapter.notifyDataSetChanged()
                                // The list follows the conversation only if the user was already
                                // near the bottom. Otherwise it keeps their position and shows the
                                // button.
                                if (isUserAtBottom) {
                                    scrollToBottom()
                                } else {
                                    hasNewMessages = true
                                    binding.btnNewMessages.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
                // This runs after success, a null result and failure alike, so a failed fetch is
                // tried again on the next cycle.
                delay(3_000)
            }
        }
    }

    /**
     * The input is cleared and send is disabled before the request, so the same text cannot be
     * sent twice. On failure the text is put back and the button is enabled again.
     */
    private fun sendMessage() {
        val text = binding.etMessage.text?.toString()?.trim() ?: return
        if (text.isEmpty()) return

        binding.etMessage.setText("")
        binding.btnSend.isEnabled = false

        lifecycleScope.launch {
            val result = KonorApiClient.sendMessage(this@SupportChatActivity, text)
            result.onSuccess { msg ->
                withContext(Dispatchers.Main) {
                    // The message object the server returns is appended, not the typed text, and
                    // only that one row is notified.
                    messages.add(msg)
                    adapter.notifyItemInserted(messages.size - 1)
                    scrollToBottom()
                    binding.btnSend.isEnabled = true
                }
            }
            result.onFailure {
                withContext(Dispatchers.Main) {
                    toast("Не удалось отправить сообщение")
                    binding.etMessage.setText(text)
                    binding.btnSend.isEnabled = true
                }
            }
        }
    }

    /**
     * Guards the empty case, where messages.size - 1 would be -1.
     */
    private fun scrollToBottom() {
        if (messages.isNotEmpty()) {
            binding.rvMessages.scrollToPosition(messages.size - 1)
        }
    }

    // --- Adapter ---

    private class ChatAdapter(
        private val items: List<KonorApiClient.ChatMessage>
    ) : RecyclerView.Adapter<ChatAdapter.VH>() {

        /**
         * Built once per adapter and reused for every bind.
         */
        private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_message, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val msg = items[position]
            // Any senderRole other than exactly "user", null included, is drawn as a support
            // message.
            val isUser = msg.senderRole == "user"

            // Both cards are set on every bind because recycled holders keep the visibility left
            // by the message they showed before.
            holder.cardUser.visibility = if (isUser) View.VISIBLE else View.GONE
            holder.cardSupport.visibility = if (isUser) View.GONE else View.VISIBLE

            if (isUser) {
                holder.tvUserMessage.text = msg.body
                holder.tvUserTime.text = formatTime(msg.createdAt)
            } else {
                holder.tvSupportMessage.text = msg.body
                holder.tvSupportTime.text = formatTime(msg.createdAt)
            }
        }

        override fun getItemCount() = items.size

        /**
         * Returns "" for null, empty or unparsable input. A string carrying an offset such as
         * +03:00 parses as OffsetDateTime. Either way the instant is shown as HH:mm in the
         * device's zone.
         */
        private fun formatTime(isoDate: String?): String {
            if (isoDate.isNullOrEmpty()) return ""
            return try {
                // Timestamps without an offset are taken as UTC
                val instant: Instant = try {
                    OffsetDateTime.parse(isoDate).toInstant()
                } catch (e: DateTimeParseException) {
                    LocalDateTime.parse(isoDate).toInstant(ZoneOffset.UTC)
                }
                val localZone = ZoneId.systemDefault()
                timeFormat.format(instant.atZone(localZone))
            } catch (e: Exception) { "" }
        }

        /**
         * Looks up the six views once per inflated row, so binds skip repeated findViewById calls.
         */
        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val cardUser: MaterialCardView = view.findViewById(R.id.cardUser)
            val cardSupport: MaterialCardView = view.findViewById(R.id.cardSupport)
            val tvUserMessage: TextView = view.findViewById(R.id.tvUserMessage)
            val tvUserTime: TextView = view.findViewById(R.id.tvUserTime)
            val tvSupportMessage: TextView = view.findViewById(R.id.tvSupportMessage)
            val tvSupportTime: TextView = view.findViewById(R.id.tvSupportTime)
        }
    }
}
