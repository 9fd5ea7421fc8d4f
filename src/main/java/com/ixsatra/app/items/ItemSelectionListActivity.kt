/*
 * Shows a list of items loaded from ItemContentProvider with a checkbox on each row, and returns
 * the uuids the user checks to the calling activity under "item_uuids". The uuids the caller
 * passes in under the same key go into every provider query as selection arguments, and their rows
 * show as checked and disabled. Row clicks flow through the adapter into onItemChecked, which
 * updates selectedUuids, the toolbar title and the Done action. Typing a search, or scanning a
 * barcode into the search box, restarts the single loader, which builds its query from
 * searchQuery. The query text and the selection are saved across recreation and restored in
 * initViews.
 */
package com.ixsatra.app.items

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixsatra.app.data.adapters.CursorRecyclerViewAdapter
import com.ixsatra.app.data.db.ItemContentProvider
import com.ixsatra.app.data.interfaces.CheckboxCommunicatorItems
import com.ixsatra.app.utils.StringUtils
import com.ixsatra.app.R

import java.text.MessageFormat

import me.dm7.barcodescanner.zxing.sample.ScannerActivity

/**
 * The activity serves as its own loader callbacks and as the checkbox communicator for its
 * adapter, so the loader, the rows and the menu all share the fields below.
 */
class ItemSelectionListActivity : AppCompatActivity(), androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, CheckboxCommunicatorItems {

    private var recyclerView: RecyclerView? = null
    private var searchMenuItem: MenuItem? = null
    private var progressBar: ProgressBar? = null
    private var emptyLayout: LinearLayout? = null
    private var searchQuery: String? = null
    /**
     * Anonymous listeners use this reference to pass the activity to restartLoader, because inside
     * them `this` is the listener object; it is assigned at the end of onCreate.
     */
    private var selfActivity: ItemSelectionListActivity? = null
    /**
     * Holds only the uuids checked on this screen, separate from the caller's uuids; it is written
     * to the saved state and copied into the result.
     */
    private val selectedUuids = ArrayList<String>()
    /**
     * Assigned in onCreate before initViews, because initViews starts the loader and
     * onCreateLoader reads this list.
     */
    private lateinit var uuidItemsAlreadySelected: ArrayList<String>
    private var adapter: ItemsSelectionRecyclerViewCursorAdapter? = null
    private var countText: TextView? = null
    private var toolbar: Toolbar? = null
    private var menu: Menu? = null
    private var searchView: SearchView? = null

    /**
     * Binds cursor rows to checkbox rows and asks the listener whether each row is checked,
     * because holders are recycled and cannot keep that state themselves.
     */
    inner class ItemsSelectionRecyclerViewCursorAdapter(
            context: Context?,
            cursor: Cursor?,
            val listener: CheckboxCommunicatorItems,
    ) : CursorRecyclerViewAdapter<ItemsSelectionRecyclerViewCursorAdapter.ViewHolder>(context, cursor) {
        override fun bindViewHolder(holder: ViewHolder?, cursor: Cursor?) {
            if (holder != null && cursor != null) {
                // Columns are looked up by name on every bind, so the provider's projection must
                // include uuid, name and part_number.
                val uuidColumn = cursor.getColumnIndex("uuid")
                val nameColumn = cursor.getColumnIndex("name")
                val partNumberColumn = cursor.getColumnIndex("part_number")
                val uuidItem = cursor.getString(uuidColumn)

                val name = cursor.getString(nameColumn)
                val partNumberVal = cursor.getString(partNumberColumn)

                holder.titleView.text = name
                // When StringUtils.isBlank reports the part number as blank, the row shows the
                // label followed by "--" instead of an empty value.
                holder.secondaryTextView.text = if (!StringUtils.isBlank(partNumberVal)) "${getString(R.string.item_part_number)}: $partNumberVal" else "${getString(R.string.item_part_number)}: --"

                // Rows for uuids the caller already chose cannot be clicked or toggled, and they
                // are always shown as checked.
                holder.rootView.isEnabled = !uuidItemsAlreadySelected.contains(uuidItem)
                holder.checkBox.isEnabled = !uuidItemsAlreadySelected.contains(uuidItem)

                if (uuidItemsAlreadySelected.contains(uuidItem)) {
                    holder.checkBox.isChecked = true
                } else {
                    holder.checkBox.tag = uuidItem
                    // The tag carries the row's uuid to the click listeners, and the checked state
                    // is taken from selectedUuids again on each bind.
                    holder.checkBox.isChecked = this.listener.isItemChecked(uuidItem)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_with_text_and_checkbox, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
            val rootView: View = mView
            val titleView: TextView = mView.findViewById<TextView>(R.id.title)!!
            val secondaryTextView: TextView = mView.findViewById<TextView>(R.id.secondary_text)!!
            val checkBox: CheckBox = mView.findViewById<CheckBox>(R.id.checkbox)!!

            /**
             * Both listeners read the uuid from the tag when the click happens, so a recycled
             * holder reports the row it currently shows. A click on the checkbox passes false
             * because the checkbox has already toggled itself. A click on the row passes true so
             * that onItemChecked toggles the checkbox.
             */
            init {
                checkBox.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        listener.onItemChecked(checkBox.tag.toString(), checkBox, false)
                    }
                })

                mView.rootView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        listener.onItemChecked(checkBox.tag.toString(), checkBox, true)
                    }
                })

                // The layout's third text view is hidden, leaving only the title and the part
                // number line.
                secondaryTextView.visibility = View.VISIBLE
                mView.findViewById<View>(R.id.text)?.visibility = View.GONE
            }
        }
    }

    /**
     * Redraws the options menu.
     */
    private fun refreshOptionsMenu() {
        invalidateOptionsMenu()
    }

    /**
     * Button in the toolbar: click on it finishes the activity with an OK result and return a list of uuids
     */
    private fun returnSelectedUuids() {
        // The extra is built from a new list holding the same uuids, not from the field itself.
        val selectedUuids = ArrayList<String>()
        for (selectedId in this.selectedUuids) selectedUuids.add(selectedId)

        val returnIntent = Intent()
        returnIntent.putStringArrayListExtra("item_uuids", selectedUuids)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Shows or hides the scanner action; it is only visible while the search view is expanded.
     */
    private fun setSearchItemVisible(visible: Boolean) {
        if (this.menu != null) {
            val item = this.menu!!.findItem(R.id.view_qr_code)
            if (item != null) {
                item.isVisible = visible
            }
        }
    }

    /**
     * Setup RecyclerView with initial adapter (adapter==null)
     *
     * @param recyclerView - RecyclerView to be set up
     */
    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // The adapter is created once with no cursor, and onLoadFinished supplies the cursor
        // later.
        if (adapter == null) {
            adapter = ItemsSelectionRecyclerViewCursorAdapter(this, null, this)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // The loader is only started when the adapter has no rows yet; initLoader with id 0 reuses
        // the existing loader if there is one.
        if (adapter!!.cursor == null || adapter!!.cursor.count == 0) {
            supportLoaderManager.initLoader(0, null, this)
        }
    }

    /**
     * Done is enabled only when at least one new uuid is selected; before onCreateOptionsMenu the
     * menu is null, so onCreateOptionsMenu calls this itself.
     */
    private fun updateDoneMenuItem() {
        if (menu != null) {
            val item = menu!!.findItem(R.id.done)
            if (item != null) {
                item.isEnabled = !selectedUuids.isEmpty()
            }
        }
    }

    /**
     * With 3 uuids selected, MessageFormat inserts 3 into the x_items_selected pattern. The up
     * arrow appears only while there is a selection, and it clears the selection in
     * onSupportNavigateUp.
     */
    private fun updateTitle() {
        if (selectedUuids.isEmpty()) {
            toolbar?.setTitle(R.string.select_items)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        } else {
            val title = getString(R.string.x_items_selected)
            val formattedTitle = MessageFormat.format(title, selectedUuids.size)
            toolbar?.title = formattedTitle
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Shows the empty layout or the list depending on whether the cursor has rows, passes the
     * cursor to the adapter, and sets the count label; a cursor of 5 rows picks the plural form
     * for 5 and shows 5.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        if (emptyLayout != null) {
            if (cursor == null || cursor.count == 0) {
                emptyLayout!!.visibility = View.VISIBLE
                recyclerView!!.visibility = View.GONE
            } else {
                emptyLayout!!.visibility = View.INVISIBLE
                recyclerView!!.visibility = View.VISIBLE
            }
        }
        adapter!!.swapCursor(cursor)
        countText!!.text = resources.getQuantityString(R.plurals.items_page_x_items_label, cursor!!.count, cursor.count)
        progressBar!!.visibility = View.INVISIBLE
    }

    /**
     * A non-null searchQuery selects the search URI and is passed as the selection text; otherwise
     * the plain selecting URI is used with no selection. The caller's uuids go as selection
     * arguments in both cases. The spinner shown here is hidden in onLoadFinished.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        progressBar!!.visibility = View.VISIBLE
        val uri: Uri
        val localQuery: String?
        if (searchQuery != null) {
            uri = ItemContentProvider.SELECTING_SEARCHING_URI
            localQuery = searchQuery
        } else {
            uri = ItemContentProvider.SELECTING_URI
            localQuery = null
        }
        val selectedIDArray = uuidItemsAlreadySelected.toTypedArray()
        return CursorLoader(this, uri, null, localQuery, selectedIDArray, null)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    @SuppressWarnings("ConstantConditions")
    fun initViews(savedInstanceState: Bundle?) {
        countText = findViewById<View>(R.id.text_count_items) as TextView
        emptyLayout = findViewById<View>(R.id.no_items_layout) as LinearLayout
        progressBar = findViewById<View>(R.id.progress_bar) as ProgressBar
        progressBar!!.visibility = View.INVISIBLE
        recyclerView = findViewById<View>(R.id.list) as RecyclerView
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("search_query")
            selectedUuids.addAll(savedInstanceState.getStringArrayList("selected_uuids") ?: ArrayList())
            updateTitle()
        } else {
            countText!!.text = resources.getQuantityString(R.plurals.items_x_items_label, 0, 0)
        }
        setupRecyclerView(recyclerView!!)
    }

    /**
     * Only the uuids chosen on this screen count here, since the adapter handles the caller's
     * uuids before asking.
     */
    override fun isItemChecked(uuidItem: String): Boolean {
        return selectedUuids.contains(uuidItem)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_selection_list)

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar!!.setTitle(R.string.select_items)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_inverse)
        // A missing extra becomes an empty list, so nothing is disabled and the queries get an
        // empty argument array.
        uuidItemsAlreadySelected = intent.getStringArrayListExtra("item_uuids") ?: ArrayList()

        initViews(savedInstanceState)
        selfActivity = this
    }

    /**
     * A saved non-empty query expands the search view and puts the text back without submitting
     * it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        this.menuInflater.inflate(R.menu.menu_item_selection, menu)
        searchMenuItem = menu.findItem(R.id.search)
        searchView = MenuItemCompat.getActionView(menu.findItem(R.id.search)) as SearchView
        if (searchQuery != null && searchQuery!!.isNotEmpty()) {
            searchMenuItem?.expandActionView()
            searchView!!.setQuery(searchQuery, false)
        }
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Empty text becomes null. The loader restarts when there is a query now or there was
            // one before. Going from "ab" to "" therefore reloads the full list, while an empty
            // change with no earlier search does nothing.
            override fun onQueryTextChange(newText: String): Boolean {
                var oldSearch = false
                if (searchQuery != null && searchQuery!!.isNotEmpty()) {
                    oldSearch = true
                }
                searchQuery = if (TextUtils.isEmpty(newText)) {
                    null
                } else {
                    newText
                }
                if (searchQuery != null) {
                    progressBar!!.visibility = View.VISIBLE
                }
                if (searchQuery != null || oldSearch) {
                    supportLoaderManager.restartLoader(0, null, selfActivity!!)
                }
                return true
            }

            // Returning false lets the SearchView handle submission itself, since the list already
            // follows each change of text.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        if (searchMenuItem != null) {
            searchMenuItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    setSearchItemVisible(true)
                    return true
                }

                // Collapsing hides the scanner action and rebuilds the menu, which runs
                // onPrepareOptionsMenu again.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    setSearchItemVisible(false)
                    refreshOptionsMenu()
                    return true
                }
            })
        }
        searchView!!.suggestionsAdapter = null
        // Clearing through setQuery sends empty text to onQueryTextChange, and the loader is then
        // restarted here as well.
        val closeBtn = searchView!!.findViewById<View>(R.id.search_close_btn) as ImageView
        closeBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                searchView!!.setQuery("", true)
                supportLoaderManager.restartLoader(0, null, selfActivity!!)
            }
        })
        updateDoneMenuItem()
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Cancel goes back without setting a result; Cancel and Done still fall through to the
     * superclass call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.view_qr_code -> {
                val i = Intent(this, ScannerActivity::class.java)
                // The scanned code comes back through onActivityResult, where it is matched by
                // this request code.
                startActivityForResult(i, REQUEST_CODE_SCANNER)
                return true
            }
            R.id.cancel -> onBackPressed()
            R.id.done -> returnSelectedUuids()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanned code becomes the search text, which reloads the list through the query listener.
        if (requestCode == REQUEST_CODE_SCANNER && resultCode == Activity.RESULT_OK && data != null) {
            searchView!!.setQuery(data.getStringExtra("barcode"), true)
        }
    }

    /**
     * The scanner action is hidden whenever the menu is prepared, and the expand listener shows it
     * again while search is open.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        setSearchItemVisible(false)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The values saved here are read back in initViews when the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("search_query", searchQuery)
        outState.putStringArrayList("selected_uuids", selectedUuids)
        super.onSaveInstanceState(outState)
    }

    /**
     * The up arrow clears the new selection instead of leaving the screen. Rebinding every row
     * then unchecks the rows, while the caller's rows stay checked.
     */
    override fun onSupportNavigateUp(): Boolean {
        selectedUuids.clear()
        updateTitle()
        updateDoneMenuItem()
        adapter?.notifyDataSetChanged()
        return true
    }

    /**
     * When a whole row is clicked (packetClicked true) the checkbox is toggled first. The list
     * then follows the checkbox state, adding the uuid when it is checked and removing it when it
     * is not.
     */
    override fun onItemChecked(uuidItem: String, checkBox: CheckBox, packetClicked: Boolean) {
        if (packetClicked) {
            checkBox.isChecked = !checkBox.isChecked
        }
        if (checkBox.isChecked) {
            selectedUuids.add(uuidItem)
        } else {
            selectedUuids.remove(uuidItem)
        }
        updateTitle()
        updateDoneMenuItem()
    }

    companion object {
        private const val REQUEST_CODE_SCANNER = 79
    }
}
