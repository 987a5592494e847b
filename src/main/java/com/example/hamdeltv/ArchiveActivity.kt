/*
 * Shows a grid of movies whose source is chosen by intent extras, loading it page by page from the
 * API. onCreate reads the listing type and id, builds a five-column grid over movieList, and adds
 * a scroll listener. Near the bottom, that listener advances currentPage and calls loadContent.
 * loadContent fetches 20 items off the main thread, appends them, and sets isLastPage, while
 * isLoading stops overlapping requests. History and favorites come back in a single authenticated
 * call and are never paged. dispatchKeyEvent swallows D-pad down on the final positions of the
 * grid.
 */
package com.example.hamdeltv

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ArchiveActivity : AppCompatActivity() {

    private lateinit var rvArchive: RecyclerView
    private lateinit var adapter: MovieAdapter
    /**
     * The adapter shares this list, and items are only appended, so the start position given to
     * notifyItemRangeInserted always matches the list.
     */
    private val movieList = ArrayList<MovieModel>()

    /**
     * Pages start at 1; a failed later page is decremented back in loadContent's catch block.
     */
    private var currentPage = 1
    private var isLoading = false
    private var isLastPage = false

    /**
     * currentType selects the request branch in loadContent and whether the scroll listener pages
     * at all; currentId stays -1 when the intent carries no id.
     */
    var currentType = ""
    var currentId = -1
    /**
     * Used only by the POST_TYPE branch, where an empty value is sent as null.
     */
    private var extraData = ""
    
    /**
     * Sets the grid column count, the rows of look-ahead before the next load, and the last-row
     * test for D-pad keys.
     */
    private val spanCount = 5

    companion object {
        const val TYPE_CATEGORY = "CATEGORY"
        const val TYPE_YEAR = "YEAR"
        const val TYPE_ACTOR = "ACTOR"
        const val TYPE_COUNTRY = "COUNTRY"
        const val TYPE_GENRE = "GENRE"
        const val TYPE_DIRECTOR = "DIRECTOR"
        const val TYPE_POST_TYPE = "POST_TYPE"
        const val TYPE_FAVORITES = "FAVORITES"
        const val TYPE_HISTORY = "HISTORY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archive)

        val txtPageTitle = findViewById<TextView>(R.id.txtPageTitle)
        rvArchive = findViewById(R.id.rvArchive)
        val progressBar = findViewById<ProgressBar>(R.id.progressArchive)
        val txtEmpty = findViewById<TextView>(R.id.txtEmpty)

        // دریافت پارامترها از اینتنت
        if (intent.hasExtra("EXTRA_GENRE_ID")) {
            // حالت ژانر
            currentType = TYPE_GENRE
            // A genre id takes precedence, so any TYPE, ID or EXTRA_DATA extras are ignored in
            // this case.
            currentId = intent.getIntExtra("EXTRA_GENRE_ID", -1)
            txtPageTitle.text = intent.getStringExtra("EXTRA_TITLE") ?: "ژانر"
        } else {
            // A missing TYPE means category; an unrecognised TYPE also ends in the category
            // request through the else branch.
            currentType = intent.getStringExtra("TYPE") ?: TYPE_CATEGORY
            currentId = intent.getIntExtra("ID", -1)
            extraData = intent.getStringExtra("EXTRA_DATA") ?: ""
            val titleStr = intent.getStringExtra("TITLE") ?: getString(R.string.app_name)
            txtPageTitle.text = titleStr
        }

        // تنظیم گرید بصورت پلتفرم TV
        val layoutManager = GridLayoutManager(this, spanCount)
        rvArchive.layoutManager = layoutManager
        
        adapter = MovieAdapter(movieList, isGrid = true)
        rvArchive.adapter = adapter

        rvArchive.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                
                // برای پروفایل (تاریخچه و علاقه‌مندی‌ها) صفحه‌بندی (Pagination) نداریم
                if (currentType == TYPE_HISTORY || currentType == TYPE_FAVORITES) return

                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                if (!isLoading && !isLastPage) {
                    // With 20 items loaded, 10 children laid out and the first visible at 5, the
                    // sum 15 reaches 20 - 5, so page 2 is requested. The check on the first
                    // position skips the -1 returned when nothing is laid out.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - spanCount 
                        && firstVisibleItemPosition >= 0) {
                        currentPage++
                        loadContent(progressBar, txtEmpty)
                    }
                }
            }
        })

        // بارگذاری اولیه
        loadContent(progressBar, txtEmpty)
    }

    private fun loadContent(progressBar: ProgressBar, txtEmpty: TextView) {
        // This is set before launching, so another onScrolled arriving before the request finishes
        // cannot start a second one.
        isLoading = true
        if (currentPage == 1) {
            progressBar.visibility = View.VISIBLE
            txtEmpty.visibility = View.GONE
        }

        lifecycleScope.launch {
            try {
                val apiService = ApiClient.getService(this@ArchiveActivity)
				val readService = ApiClient.getReadService(this@ArchiveActivity)
                val limit = 20
                // For example, page 3 gives offset 40.
                val offset = (currentPage - 1) * limit
                val token = ApiClient.userToken
                // An empty header means no token, and the history and favorites branches then
                // return an empty list without calling the server.
                val authHeader = if (!token.isNullOrEmpty()) "Bearer $token" else ""

                val fetchedList = withContext(Dispatchers.IO) {
                        when (currentType) {
                            TYPE_CATEGORY -> readService.getPostsByCategory(currentId, limit, offset)
                            TYPE_YEAR -> readService.getPostsByYear(currentId, limit, offset)
                            TYPE_ACTOR -> readService.getPostsByActor(currentId, limit, offset)
                            TYPE_COUNTRY -> readService.getPostsByCountry(currentId, limit, offset)
                            TYPE_DIRECTOR -> readService.getPostsByDirector(currentId, limit, offset)
                            TYPE_GENRE -> readService.getPostsByGenre(currentId, limit, offset)
                            TYPE_POST_TYPE -> readService.getRecentPosts(limit, extraData.ifEmpty { null }, offset)
                            
                            // بخش مدیریت تاریخچه و علاقه‌مندی‌ها
                            TYPE_HISTORY -> {
                                if (authHeader.isNotEmpty())
                                    // mapNotNull drops entries without media, so fewer items than
                                    // the server sent may be shown.
                                    apiService.getUserHistory(authHeader).mapNotNull { it.media }
                                else emptyList()
                            }
                            TYPE_FAVORITES -> {
                                if (authHeader.isNotEmpty())
                                    apiService.getUserFavorites(authHeader).mapNotNull { it.media }
                                else emptyList()
                            }
                            
                            else -> readService.getPostsByCategory(currentId, limit, offset)
                        }
                }

                // This runs after withContext has returned to lifecycleScope's main dispatcher, so
                // views can be updated here.
                progressBar.visibility = View.GONE

                if (fetchedList.isNotEmpty()) {
                    val startPos = movieList.size
                    movieList.addAll(fetchedList)
                    adapter.notifyItemRangeInserted(startPos, fetchedList.size)

                    // اگر صفحه کامل نبود یا حالت تاریخچه یا علاقه‌مندی بود، این صفحه آخر است
                    if (fetchedList.size < limit || currentType == TYPE_HISTORY || currentType == TYPE_FAVORITES) {
                        isLastPage = true
                    }
                } else {
                    // An empty result also ends paging; the empty message appears only on the
                    // first page, so items already shown stay visible.
                    isLastPage = true
                    if (currentPage == 1) {
                        txtEmpty.visibility = View.VISIBLE
                        txtEmpty.text = "موردی یافت نشد"
                    }
                }
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                if (currentPage == 1) {
                    txtEmpty.visibility = View.VISIBLE
                    txtEmpty.text = "خطا در دریافت اطلاعات"
                } else {
                    // The next scroll asks for the failed page again instead of skipping it.
                    currentPage--
                    Toast.makeText(this@ArchiveActivity, "خطا در دریافت صفحه بعد", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // The flag is cleared on success and on failure alike, so a later scroll can load
                // again.
                isLoading = false
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val focusedView = currentFocus ?: return super.dispatchKeyEvent(event)
            
            // Only focus inside a grid item is handled; focus elsewhere falls through to the
            // default dispatch.
            if (rvArchive.findContainingViewHolder(focusedView) != null) {
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    val position = rvArchive.getChildAdapterPosition(focusedView)
                    val adapterItemCount = rvArchive.adapter?.itemCount ?: return super.dispatchKeyEvent(event)
                    
                    // اگر در آخرین ردیف بودیم، کلید پایین را مصرف کنیم
                    if (position >= adapterItemCount - spanCount) return true 
                }
            }
        }
        // Other keys, key-up events and unconsumed DOWN presses get the default focus handling.
        return super.dispatchKeyEvent(event)
    }
}
