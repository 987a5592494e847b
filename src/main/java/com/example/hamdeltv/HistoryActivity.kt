/*
 * Shows the signed-in user's watch history as a four-column grid and reloads it from the server
 * each time the screen resumes. onCreate binds the views and sets the layout manager once.
 * loadHistory then fetches on the IO dispatcher, keeps only entries that carry media, and on the
 * main thread either sets a new adapter or shows an empty-state message.
 */
package com.example.hamdeltv

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryActivity : AppCompatActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var progressHistory: ProgressBar
    private lateinit var txtEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        rvHistory = findViewById(R.id.rvHistory)
        progressHistory = findViewById(R.id.progressHistory)
        txtEmpty = findViewById(R.id.txtHistoryEmpty)

        // The adapter is set later by loadHistory, so it stays null until the first fetch
        // finishes.
        rvHistory.layoutManager = GridLayoutManager(this, 4)
    }

    override fun onResume() {
        super.onResume()
        // Refresh history every time the activity comes to the foreground
        loadHistory()
    }

    private fun loadHistory() {
        // The spinner appears only when nothing is shown yet, so a refresh on resume keeps the old
        // grid visible until new data replaces it.
        if (rvHistory.adapter == null || (rvHistory.adapter?.itemCount ?: 0) == 0) {
            progressHistory.visibility = View.VISIBLE
        }
        // Any earlier empty or error message is hidden first, and each branch below shows it again
        // if needed.
        txtEmpty.visibility = View.GONE

        // The coroutine is tied to the activity lifecycle, so the fetch is cancelled if the
        // activity is destroyed mid-request.
        lifecycleScope.launch {
            try {
                val sessionManager = SessionManager(this@HistoryActivity)
                val api = ApiClient.getService(this@HistoryActivity)
                
                if (sessionManager.isLoggedIn()) {
                    // A network or server error reaches the catch below and shows the general
                    // error text, not the empty-history text.
                    val historyItems: List<MovieModel> = withContext(Dispatchers.IO) {
                        val token = "Bearer ${sessionManager.getToken()}"
                        val response: List<HistoryItem> = api.getUserHistory(token)
                        // Entries with null media are dropped, so three items with one missing
                        // media give a two-card grid.
                        response.mapNotNull { it.media }
                    }

                    progressHistory.visibility = View.GONE
                    if (historyItems.isNotEmpty()) {
                        // Each successful load builds a fresh adapter instead of updating the old
                        // one.
                        rvHistory.adapter = MovieAdapter(
                            movies = historyItems.toMutableList(),
                            isGrid = true
                        )
                    } else {
                        // Clearing the adapter makes the next loadHistory show the spinner again.
                        rvHistory.adapter = null
                        txtEmpty.visibility = View.VISIBLE
                        txtEmpty.text = getString(R.string.history_empty)
                    }
                } else {
                    progressHistory.visibility = View.GONE
                    rvHistory.adapter = null
                    txtEmpty.visibility = View.VISIBLE
                    // Logged-out users get a fixed prompt, and no request is made.
                    txtEmpty.text = "لطفا وارد حساب کاربری شوید"
                }
            } catch (e: Exception) {
                progressHistory.visibility = View.GONE
                rvHistory.adapter = null
                txtEmpty.visibility = View.VISIBLE
                txtEmpty.text = getString(R.string.error_fetch_general)
            }
        }
    }
}
