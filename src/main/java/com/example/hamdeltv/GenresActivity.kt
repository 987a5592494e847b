/*
 * Shows every genre in a four-column grid. It fetches the list on an IO thread inside the
 * activity's lifecycle scope, then, back on the main thread, either binds a GenresAdapter or shows
 * a toast. Choosing a genre starts MainActivity with the genre's id and name as extras.
 */
package com.example.hamdeltv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GenresActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_genres)

        val rvGenres = findViewById<RecyclerView>(R.id.rvGenres)
        val progressBar = findViewById<ProgressBar>(R.id.progressGenres)

        // Four columns per row; for example, 10 genres fill two full rows and two cells of a
        // third.
        rvGenres.layoutManager = GridLayoutManager(this, 4)

        lifecycleScope.launch {
            try {
                // Only the network call runs off the main thread; the code after it resumes on the
                // main dispatcher, so it may touch views.
                val genres = withContext(Dispatchers.IO) {
                    val readService = ApiClient.getReadService(this@GenresActivity)
                    readService.getAllGenres()
                }
                
                // The spinner is hidden on both the success path and the failure path.
                progressBar.visibility = View.GONE
                if (genres.isNotEmpty()) {
                    rvGenres.adapter = GenresAdapter(genres) { genre ->
                        val resultIntent = Intent(this@GenresActivity, MainActivity::class.java)
                        // A genre that came from a bare JSON string carries id 0 here.
                        resultIntent.putExtra("OPEN_GENRE_ID", genre.id)
                        resultIntent.putExtra("OPEN_GENRE_NAME", genre.name)
                        startActivity(resultIntent)
                    }
                } else {
                    Toast.makeText(this@GenresActivity, "ژانری یافت نشد", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception from the fetch, including a parse error, lands here and only shows
                // a short toast.
                progressBar.visibility = View.GONE
                Toast.makeText(this@GenresActivity, "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
