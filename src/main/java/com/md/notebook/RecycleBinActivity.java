/*
 * Shows the notes stored under the recycle bin key in shared preferences and lets the user restore
 * them to the main note list or delete them for good, one at a time or by multi-selection. Both
 * lists are parsed on one background thread and swapped in on the UI thread, then handed to a
 * ListAdapter either whole or through a case-insensitive search filter. Every restore, delete,
 * empty or sort goes through refreshUIAfterChange, which re-sorts the bin, saves both lists and
 * resubmits the shown list. Three toolbars share the top bar (main, search and selection), and
 * wasSearching records which one selection replaced so it can be put back.
 */
package com.md.notebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecycleBinActivity extends AppCompatActivity {

    /**
     * One worker thread, so queued loads run one at a time in the order they were started.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Shared-preferences keys; this screen writes the main note list as well as the bin, because
     * restoring moves notes between them.
     */
    private static final String RECYCLE_BIN_KEY = "recycle_bin";
    private static final String NOTES_DATA_KEY = "list";

    private MaterialToolbar selectionToolbar;
    private DrawerLayout drawerLayout;
    private MaterialToolbar mainToolbar;
    private AppBarLayout appBarLayout;
    private FrameLayout loadingBackground;
    private ImageView buttonClearSearch;
    private EditText searchEditText;
    private MaterialToolbar searchToolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout noNotesBackground;
    private TextView noNotesText;
    private LottieAnimationView lottieNoNotes;
    private NavigationView navigationView;

    /**
     * Replaced as a whole by each load that still matches storage; kept here so restored notes can
     * be appended and saved along with the bin.
     */
    private ArrayList<HashMap<String, Object>> noteList = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> recycleBinList = new ArrayList<>();
    /**
     * Reused buffer for search results; a fresh copy of it is submitted each time, because
     * ListAdapter ignores a list instance it already holds.
     */
    private final ArrayList<HashMap<String, Object>> searchResultList = new ArrayList<>();

    private Recyclerview1Adapter adapter;

    /**
     * Notes are compared by map equality, so two notes with identical fields count as one entry
     * here, and removeAll on the bin drops every note equal to a selected one.
     */
    private Set<HashMap<String, Object>> selectedNotes = new HashSet<>();

    /**
     * Records whether search was showing when selection began, so exitSelection restores that
     * toolbar instead of the main one. exitSelection resets it, and filterNotes overwrites it
     * outside selection.
     */
    private boolean wasSearching = false;

    /** Loads started whose lists have not yet reached the UI thread. */
    private int pendingLoads = 0;

    /**
     * Views are bound first because insets, listeners and the first load all use the fields; the
     * adapter that the search watcher calls is created in initializeLogic, before any text can
     * change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_recycle_bin);

        initializeViews();
        configureWindowInsets();
        setupListeners();
        initializeLogic();

        // Back closes layers innermost first: drawer, then search, then selection, and leaves for
        // home only when none is open. Selection started from search hides the search toolbar, so
        // the selection branch handles that case.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                boolean isDrawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START);

                if (isDrawerOpen) {
                    drawerLayout.closeDrawers();
                } else if (searchToolbar.getVisibility() == View.VISIBLE) {
                    toggleSearchView(false);
                } else if (selectionToolbar.getVisibility() == View.VISIBLE) {
                    exitSelection();
                } else {
                    goToHome();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.recylebin_menu, menu);
        // Empty is disabled for an empty bin; updateEmptyStateVisibility invalidates the menu
        // after each list commit, so this is recomputed.
        menu.findItem(R.id.action_empty).setEnabled(!recycleBinList.isEmpty());

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {

        int itemId = menuItem.getItemId();

        if (itemId == R.id.action_search) {
            toggleSearchView(true);
            return true;
        } else if (itemId == R.id.action_sort) {
            showSortDialog();
            return true;
        } else if (itemId == R.id.action_empty) {
            showEmptyRecycleBinConfirmation();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);

    }

    @Override
    public void onPause() {

        super.onPause();
        // Saving on pause keeps the stored lists in step with any in-memory change before another
        // screen reads them. While a load is pending, storage is newer than the lists in memory.
        if (pendingLoads == 0) {
            saveDataToPrefs();
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Loads already queued may still run, but no new work is accepted.
        executorService.shutdown();

    }

    @Override
    public void onResume() {

        super.onResume();
        // Reloads on every return, since other screens may have changed either stored list; on
        // first start this queues a second load after the one from onCreate.
        loadDataAndRefreshUI(false);
        navigationView.getMenu().findItem(R.id.nav_recycle).setChecked(true);

    }

    private void initializeViews() {

        selectionToolbar = findViewById(R.id.selection_toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        appBarLayout = findViewById(R.id.appbar);
        mainToolbar = findViewById(R.id.toolbar);
        searchToolbar = findViewById(R.id.search_toolbar);
        searchEditText = findViewById(R.id.search_edittext);
        buttonClearSearch = findViewById(R.id.button_clear_search);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView1);
        noNotesBackground = findViewById(R.id.viewEmptyState);
        noNotesText = findViewById(R.id.no_notes_text);
        lottieNoNotes = findViewById(R.id.lottie_no_notes);
        navigationView = findViewById(R.id.navigation_view);
        loadingBackground = findViewById(R.id.loading_background);

        setSupportActionBar(mainToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Recycle Bin");

        // The toggle turns the toolbar's navigation button into a drawer opener, and syncState
        // sets its icon to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                mainToolbar,
                R.string.app_name,
                R.string.app_name
        );

        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

    }

    private void configureWindowInsets() {

        // Content draws behind the system bars; the listeners below pad the app bar at the top and
        // the list at the bottom instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());

        // The decor view returns the insets untouched so they still reach the app bar and list
        // listeners.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> passThroughInsets(v, insets));

        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> applyTopInsets(v, insets));
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> applyBottomInsets(v, insets));

    }

    private void initializeLogic() {

        // Only the loading view shows until the first list commit; updateEmptyStateVisibility then
        // chooses between the list and the empty state.
        noNotesBackground.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        loadingBackground.setVisibility(View.VISIBLE);

        applyThemeColorsToSwipeRefreshLayout();
        setupRecyclerView();

        // Change animations are off, so rows rebinding after notifyDataSetChanged or a reloaded
        // list do not cross-fade.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        loadDataAndRefreshUI(true);

    }

    private void setupListeners() {

        // Swipe-to-refresh reloads from storage; refreshList stops the spinner once the lists
        // arrive.
        swipeRefreshLayout.setOnRefreshListener(this::reloadData);
        searchToolbar.setNavigationOnClickListener(this::onSearchCloseClick);
        buttonClearSearch.setOnClickListener(this::clearSearchText);
        setupSearchFilter();
        handleDrawerNavigation();
        selectionToolbar.setNavigationOnClickListener(this::exitSelectionClick);
        selectionToolbar.setOnMenuItemClickListener(this::handleSelectionMenu);

    }

    private void loadDataAndRefreshUI(boolean isInitialLoad) {

        // Counted before queuing, so onPause skips saving from the moment a load is requested
        // until its lists reach the UI thread.
        pendingLoads++;
        executorService.execute(() -> {
            loadNotesFromPrefs();
        });

    }

    private void toggleSearchView(boolean show) {

        // Animates the toolbar swap as a slide over the root view.
        TransitionManager.beginDelayedTransition(findViewById(R.id.recycle_bin_root_view), new Slide());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (show) {

            mainToolbar.setVisibility(View.GONE);
            searchToolbar.setVisibility(View.VISIBLE);
            buttonClearSearch.setVisibility(View.VISIBLE);
            searchEditText.requestFocus();
            // The field is focused first, because showSoftInput attaches the keyboard to a focused
            // view.
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

        } else {

            mainToolbar.setVisibility(View.VISIBLE);
            searchToolbar.setVisibility(View.GONE);
            // Clearing the text fires the watcher. The direct filterNotes("") call restores the
            // unfiltered list and, outside selection, resets wasSearching; the reload then
            // replaces that list with fresh data.
            searchEditText.setText("");
            filterNotes("");
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            loadDataAndRefreshUI(false);

        }

    }

    /**
     * Runs on the UI thread after each load. While search is open, the fresh bin is re-filtered
     * with the typed query; otherwise the bin is submitted in its stored order, and the commit
     * callback settles the empty state.
     */
    private void refreshList() {

        if (searchToolbar.getVisibility() == View.VISIBLE) {
            filterNotes(searchEditText.getText().toString());
        } else {
            adapter.submitList(new ArrayList<>(recycleBinList), this::updateEmptyStateVisibility);
        }

        // Stops a swipe-refresh spinner and has no effect when none is running.
        swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Runs as the submitList commit callback, so the item count already reflects the newly
     * committed list.
     */
    private void updateEmptyStateVisibility() {

        // The search message shows only when a non-empty query is typed; an empty bin with the
        // search bar open and no query says the bin is empty.
        boolean isSearchActive = searchToolbar.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(searchEditText.getText());
        boolean isListEmpty = adapter.getItemCount() == 0;

        recyclerView.setVisibility(isListEmpty ? View.GONE : View.VISIBLE);
        loadingBackground.setVisibility(View.GONE);
        noNotesBackground.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);

        if (isListEmpty) {

            // Restarts the empty-state animation from its first frame each time an empty list is
            // committed.
            lottieNoNotes.setProgress(0);
            lottieNoNotes.playAnimation();
            noNotesText.setText(isSearchActive ? "No search results found" : "Recycle Bin is empty");

        }

        invalidateOptionsMenu();

    }

    private void setupSearchFilter() {

        searchEditText.addTextChangedListener(new TextWatcher() {

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is trimmed, so "milk " and "milk" match the same notes.
                String query = s.toString().trim();
                filterNotes(query);
            }

            public final void afterTextChanged(Editable s) {
            }

        });

    }

    /**
     * Matches the query case-insensitively against the title and the HTML-stripped body. For
     * example, the query "Milk" keeps a note titled "Buy milk" and one whose body is "<b>milk</b>
     * run", and an empty query keeps every bin note. Results are sorted with the current sort mode
     * before they are submitted.
     */
    private void filterNotes(String query) {

        // Outside selection, only a non-empty query sets the flag, and closing search calls this
        // with "" to clear it. During selection the flag keeps what startSelection recorded.
        if (!adapter.selectionMode) {
            wasSearching = !TextUtils.isEmpty(query);
        }

        searchResultList.clear();

        if (TextUtils.isEmpty(query)) {
            searchResultList.addAll(recycleBinList);
        } else {

            String lowerCaseQuery = query.toLowerCase();

            for (HashMap<String, Object> note : recycleBinList) {

                String title = NoteUtils.getTitle(note).toLowerCase();
                // The body is converted from HTML first, so tags and entities are not matched.
                String content = NoteUtils.fromHtml(NoteUtils.getText(note)).toString().toLowerCase();

                if (title.contains(lowerCaseQuery) || content.contains(lowerCaseQuery)) {
                    searchResultList.add(note);
                }

            }

        }

        Collections.sort(searchResultList, getNoteComparator());
        adapter.submitList(new ArrayList<>(searchResultList), this::updateEmptyStateVisibility);
        // The clear button shows only while there is query text.
        buttonClearSearch.setVisibility(TextUtils.isEmpty(query) ? View.GONE : View.VISIBLE);

    }

    /**
     * Enters selection from a long press, or toggles one more note when selection is already
     * active.
     */
    private void startSelection(int position) {

        // A long press during selection keeps the flag from when selection began, since the
        // search toolbar is hidden by then.
        if (!adapter.selectionMode) {
            wasSearching = searchToolbar.getVisibility() == View.VISIBLE;
        }

        TransitionManager.beginDelayedTransition(findViewById(R.id.recycle_bin_root_view), new Slide());

        if (wasSearching) {
            searchToolbar.setVisibility(View.GONE);
        } else {
            mainToolbar.setVisibility(View.GONE);
        }

        // The menu is cleared before inflating, so repeated long presses do not stack duplicate
        // items.
        selectionToolbar.getMenu().clear();
        selectionToolbar.inflateMenu(R.menu.selection_menu);
        selectionToolbar.setVisibility(View.VISIBLE);

        adapter.selectionMode = true;
        // Every row is rebound so the selection styling appears.
        adapter.notifyDataSetChanged();
        // Toggling rather than adding means a long press on a note that is already selected
        // deselects it, and deselecting the last note leaves selection.
        toggleSelect(position);

    }

    /**
     * Restores whichever toolbar startSelection hid, then drops every selection and resets the
     * flag.
     */
    private void exitSelection() {

        TransitionManager.beginDelayedTransition(findViewById(R.id.recycle_bin_root_view), new Slide());
        selectionToolbar.setVisibility(View.GONE);

        if (wasSearching) {
            searchToolbar.setVisibility(View.VISIBLE);
        } else {
            mainToolbar.setVisibility(View.VISIBLE);
        }

        selectedNotes.clear();
        adapter.selectionMode = false;
        adapter.notifyDataSetChanged();
        wasSearching = false;

    }

    private boolean handleSelectionMenu(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.action_recover) {
            showRecoverConfirmationMultiple();
            return true;
        } else if (itemId == R.id.action_delete) {
            showDeleteForeverConfirmationMultiple();
            return true;
        } else if (itemId == R.id.action_select_all) {

            // Select All toggles: with 5 of 5 selected it clears all, and with 3 of 5 it adds
            // every visible note. Clearing here keeps the selection toolbar open, unlike
            // toggleSelect.
            if (selectedNotes.size() == adapter.getItemCount()) {
                selectedNotes.clear();
            } else {
                // Only the notes currently shown are added, so bin notes hidden by a search stay
                // unselected.
                selectedNotes.addAll(new ArrayList<>(adapter.getCurrentList()));
            }

            adapter.notifyDataSetChanged();
            updateSelectionToolbar();
            return true;
        }

        return false;

    }

    private void goToHome() {

        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity instead of stacking a new one,
        // and finish removes this screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
        finish();

    }

    private void updateSelectionToolbar() {

        int selectedCount = selectedNotes.size();
        int totalCount = adapter.getItemCount();
        // The title reads, for example, "2/5 Selected", counted against the visible list.
        selectionToolbar.setTitle(selectedCount + "/" + totalCount + " Selected");
        MenuItem selectAllItem = selectionToolbar.getMenu().findItem(R.id.action_select_all);

        // findItem returns null if the selection menu has not been inflated.
        if (selectAllItem != null) {
            selectAllItem.setTitle(selectedCount == totalCount ? "Deselect All" : "Select All");
        }

    }

    private void setupRecyclerView() {

        adapter = new Recyclerview1Adapter(new NoteDiffCallback());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

    }

    private void saveDataToPrefs() {

        // Both lists go through one editor so they are written together. apply updates the
        // in-memory preferences at once and writes to disk later, and the comparison in
        // loadNotesFromPrefs relies on that.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(NOTES_DATA_KEY, new Gson().toJson(noteList)).putString(RECYCLE_BIN_KEY, new Gson().toJson(recycleBinList)).apply();

    }

    private void reloadData() {

        // A swipe reload runs the same background load as startup.
        loadDataAndRefreshUI(true);

    }

    private void showDeleteForeverConfirmationMultiple() {

        // The count is taken when the dialog opens.
        int count = selectedNotes.size();

        new MaterialAlertDialogBuilder(this).setTitle("Delete Forever").setMessage("Permanently delete " + count + " notes?").setPositiveButton("Delete", (dialog, which) -> {
            // A copy is passed, so the set given to deleteForeverNotes is not the one
            // exitSelection clears. The list is refreshed before exitSelection, while wasSearching
            // still says whether to re-filter.
            deleteForeverNotes(new HashSet<>(selectedNotes));
            exitSelection();
        }).setNegativeButton("Cancel", null).show();

    }

    private void showRecoverConfirmationMultiple() {

        int count = selectedNotes.size();

        new MaterialAlertDialogBuilder(this).setTitle("Restore Notes").setMessage("Restore " + count + " notes to main list?").setPositiveButton("Restore", (dialog, which) -> {
            // Same order as delete: restore from a copy, then leave selection.
            recoverNotes(new HashSet<>(selectedNotes));
            exitSelection();
        }).setNegativeButton("Cancel", null).show();

    }

    /**
     * Notes are not opened from the bin; confirming moves this one note back to the main list and
     * keeps this screen open.
     */
    private void showRestoreToViewDialog(HashMap<String, Object> noteMap) {

        new MaterialAlertDialogBuilder(this).setTitle("View Note").setMessage("This note is in Recycle Bin. Restore it to view.").setPositiveButton("Restore", (dialog, which) -> {
            HashSet<HashMap<String, Object>> singleNoteSet = new HashSet<>();
            singleNoteSet.add(noteMap);
            recoverNotes(singleNoteSet);
        }).setNegativeButton("Cancel", null).show();

    }

    private void showEmptyRecycleBinConfirmation() {

        // There is nothing to confirm when the bin is empty.
        if (recycleBinList.isEmpty()) {
            return;
        }

        new MaterialAlertDialogBuilder(this).setTitle("Empty Recycle Bin").setMessage("Permanently delete all items? This cannot be undone.").setPositiveButton("Delete All", (dialog, which) -> {
            // Clears every bin entry, including entries hidden by a search filter.
            recycleBinList.clear();
            saveDataToPrefs();
            refreshUIAfterChange();
        }).setNegativeButton("Cancel", null).show();

    }

    private void showSortDialog() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currentSort = sharedPrefs.getString("sort_mode", "date_desc");

        String[] options = {
                "Date (Newest first)",
                "Date (Oldest first)",
                "Title (A-Z)",
                "Title (Z-A)"
        };

        String[] sortKeys = {
                "date_desc",
                "date_asc",
                "title_asc",
                "title_desc"
        };

        // A stored key that matches none of these leaves the first option, newest first,
        // highlighted.
        int currentSelection = 0;

        for (int i = 0; i < sortKeys.length; i++) {

            if (sortKeys[i].equals(currentSort)) {
                currentSelection = i;
                break;
            }

        }

        new MaterialAlertDialogBuilder(this).setTitle("Sort Notes").setSingleChoiceItems(options, currentSelection, (dialog, which) -> {
            // Choosing an option saves the key and re-sorts at once; getNoteComparator rereads the
            // key, and apply makes the new value readable immediately.
            sharedPrefs.edit().putString("sort_mode", sortKeys[which]).apply();
            refreshUIAfterChange();
            dialog.dismiss();

        }).setNegativeButton("Cancel", null).show();

    }

    /**
     * removeAll drops every bin entry equal to one of the given notes; the change is then saved
     * and shown.
     */
    private void deleteForeverNotes(Set<HashMap<String, Object>> notesToDelete) {

        recycleBinList.removeAll(notesToDelete);
        saveDataToPrefs();
        refreshUIAfterChange();

    }

    private void recoverNotes(Set<HashMap<String, Object>> notesToRecover) {

        recycleBinList.removeAll(notesToRecover);
        // Restored notes are appended, and the whole main list is re-sorted with the current mode,
        // pinned notes first.
        noteList.addAll(notesToRecover);

        Collections.sort(noteList, getNoteComparator());

        saveDataToPrefs();
        refreshUIAfterChange();

    }

    /**
     * Shared tail for every change made on this screen: sorts the bin, saves both lists, then
     * resubmits either the filtered view or the whole bin. Search stays filtered when the search
     * toolbar is open, and also when selection started from search has hidden that toolbar.
     */
    private void refreshUIAfterChange() {

        Collections.sort(recycleBinList, getNoteComparator());

        saveDataToPrefs();

        if (searchToolbar.getVisibility() == View.VISIBLE || wasSearching) {
            filterNotes(searchEditText.getText().toString());
        } else {
            adapter.submitList(new ArrayList<>(recycleBinList), this::updateEmptyStateVisibility);
        }

    }

    /**
     * Pads the app bar by the status bar height and sets its other paddings to zero.
     */
    private static WindowInsetsCompat applyTopInsets(View v, WindowInsetsCompat insets) {

        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        v.setPadding(0, statusBars.top, 0, 0);
        return insets;

    }

    private static WindowInsetsCompat passThroughInsets(View v, WindowInsetsCompat insets) {

        return insets;

    }

    /**
     * Keeps the left, top and right padding and replaces the bottom padding with the bottom of the
     * insets selected by the type mask.
     */
    private static WindowInsetsCompat applyBottomInsets(View v, WindowInsetsCompat insets) {

        int bottomInset = insets.getInsets(519).bottom;
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomInset);
        return insets;

    }

    /**
     * Any parse failure yields an empty list, so unreadable stored JSON shows as an empty bin and
     * does not crash the load.
     */
    private ArrayList<HashMap<String, Object>> parseList(String json) {

        try {
            return new Gson().fromJson(json, new NoteListTypeToken().getType());
        } catch (Exception e) {
            return new ArrayList<>();
        }

    }

    /**
     * Parses both stored lists, with "[]" when a key is absent. This runs on the executor, so the
     * list fields are replaced on the UI thread, which alone reads and changes them, and only
     * while storage still holds what was parsed: a restore or delete saved meanwhile is newer.
     */
    private void loadNotesFromPrefs() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String notesJson = sharedPrefs.getString(NOTES_DATA_KEY, "[]");
        String binJson = sharedPrefs.getString(RECYCLE_BIN_KEY, "[]");
        ArrayList<HashMap<String, Object>> notes = parseList(notesJson);
        ArrayList<HashMap<String, Object>> bin = parseList(binJson);

        runOnUiThread(() -> {
            pendingLoads--;
            // Example: a restore saved while this load was parsing makes the stored bin string
            // differ from binJson, so the lists in memory, which already include that restore, are
            // kept.
            if (notesJson.equals(sharedPrefs.getString(NOTES_DATA_KEY, "[]"))
                    && binJson.equals(sharedPrefs.getString(RECYCLE_BIN_KEY, "[]"))) {
                noteList = notes;
                recycleBinList = bin;
            }
            // Refreshes even when the parsed lists were dropped, which also stops the refresh
            // spinner.
            refreshList();
        });

    }

    // Replaces quote spans with a background highlight and normalises bullet spans
    private void styleSpannable(Spannable spannable, TextView... views) {

        // Background colour for the former quote ranges, resolved from the theme on each call.
        int bgColor = resolveColor(R.attr.colorSurfaceContainerLowest);
        int length = spannable.length();

        for (QuoteSpan span : spannable.getSpans(0, length, QuoteSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            // The quote's exact range keeps its highlight; exclusive flags stop it from spreading
            // to text inserted at either edge.
            spannable.setSpan(new BackgroundColorSpan(bgColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        for (BulletSpan span : spannable.getSpans(0, spannable.length(), BulletSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            // Each bullet span is recreated over the same range with a gap width of 20 pixels.
            spannable.setSpan(new BulletSpan(20), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        for (TextView view : views) {
            // Null views are skipped, so callers may pass holders with missing fields.
            if (view != null)
                view.setText(spannable);
        }

    }

    private int resolveColor(int attrResId) {

        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so an attribute that points at a colour resource resolves to the
        // colour itself, and data then holds its ARGB value.
        getTheme().resolveAttribute(attrResId, typedValue, true);
        return typedValue.data;

    }

    private void applyThemeColorsToSwipeRefreshLayout() {

        TypedValue backgroundValue = new TypedValue();
        TypedValue colorPrimary = new TypedValue();
        TypedValue colorSecondary = new TypedValue();
        TypedValue colorTertiary = new TypedValue();

        getTheme().resolveAttribute(R.attr.colorSurfaceContainer, backgroundValue, true);
        getTheme().resolveAttribute(R.attr.colorPrimary, colorPrimary, true);
        getTheme().resolveAttribute(R.attr.colorSecondary, colorSecondary, true);
        getTheme().resolveAttribute(R.attr.colorTertiary, colorTertiary, true);

        // The spinner cycles through the primary, secondary and tertiary theme colours on a
        // surface-container disc.
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(backgroundValue.data);
        swipeRefreshLayout.setColorSchemeColors(colorPrimary.data, colorSecondary.data, colorTertiary.data);
    }

    private void handleDrawerNavigation() {
        // Home replaces this screen; the other destinations open on top of it, so back returns
        // here. The drawer closes after any choice, and returning true marks the item as selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener(){
            
            public final boolean onNavigationItemSelected(MenuItem item){
                int id = item.getItemId();
                if (id == R.id.nav_home){
                    goToHome();
                } else if (id == R.id.nav_add){
                    startActivity(new Intent(RecycleBinActivity.this, AddActivity.class));
                } else if (id == R.id.nav_settings){
                    startActivity(new Intent(RecycleBinActivity.this, SettingsActivity.class));
                } else if (id == R.id.nav_about){
                    startActivity(new Intent(RecycleBinActivity.this, AboutappActivity.class));
                }

                drawerLayout.closeDrawers();
                return true;
            }
            
        });
    }

    private void onSearchCloseClick(View v) {
        toggleSearchView(false);
    }

    private void clearSearchText(View v) {
        searchEditText.setText("");
    }

    private void exitSelectionClick(View v) {
        exitSelection();
    }

    /**
     * Adapter over the visible list. selectionMode is read by filterNotes and startSelection; rows
     * decide what a tap does by whether selectedNotes is empty.
     */
    public class Recyclerview1Adapter extends ListAdapter<HashMap<String, Object>, Recyclerview1Adapter.ViewHolder> {

        public boolean selectionMode = false;

        public Recyclerview1Adapter(DiffUtil.ItemCallback<HashMap<String, Object>> diffCallback) {
            super(diffCallback);
        }

        @NonNull
        @Override
        public final ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview1, parent, false));
        }

        @Override
        public final void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

            HashMap<String, Object> noteMap = getItem(position);
            String title = NoteUtils.getTitle(noteMap).trim();

            if (title.isEmpty()) {
                title = "Untitled Note";
            }

            viewHolder.titleText.setText(title);
            // The first two characters become the initials: "Groceries" gives "Gr", a
            // one-character title is used as is, and an untitled note shows "Un".
            String initials = title.length() > 1 ? title.substring(0, 2) : title;

            viewHolder.initialsText.setText(initials);
            // The body is parsed from HTML on every bind and restyled before display.
            Spannable spannable = (Spannable) NoteUtils.fromHtml(NoteUtils.getText(noteMap));
            styleSpannable(spannable, viewHolder.contentText);

            String dateText = NoteUtils.getDate(noteMap);

            viewHolder.dateText.setText(dateText);
            int pinVisibility = NoteUtils.isPinned(noteMap) ? View.VISIBLE : View.GONE;
            viewHolder.pinIcon.setVisibility(pinVisibility);
            // Membership uses map equality, the same way selectedNotes was filled.
            boolean isSelected = selectedNotes.contains(noteMap);
            viewHolder.cardView.setChecked(isSelected);

            int backgroundColor;

            if (isSelected) {
                // Selected cards get the primary container colour; all others get the low surface
                // colour.
                backgroundColor = resolveColor(R.attr.colorPrimaryContainer);
            } else {
                backgroundColor = resolveColor(R.attr.colorSurfaceContainerLow);
            }

            viewHolder.cardView.setCardBackgroundColor(backgroundColor);

            viewHolder.cardView.setOnClickListener(v -> {
                // The position is read at click time because rows can move after binding;
                // NO_POSITION means a layout change is pending, so the tap is ignored.
                int adapterPosition = viewHolder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                // With nothing selected, a tap offers restore; once any note is selected, taps
                // toggle.
                if (selectedNotes.isEmpty()) {
                    showRestoreToViewDialog(noteMap);
                } else {
                    toggleSelect(adapterPosition);
                }
            });

            viewHolder.cardView.setOnLongClickListener(v -> {
                int adapterPosition = viewHolder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return false;
                // A long press always enters or continues selection.
                startSelection(adapterPosition);
                return true;
            });
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public static final int viewType = 0;

            public final MaterialCardView cardView;
            public final TextView titleText;
            public final TextView dateText;
            public final TextView initialsText;
            public final TextView contentText;
            public final ImageView pinIcon;

            public ViewHolder(View itemView) {

                super(itemView);
                cardView = itemView.findViewById(R.id.card1);
                titleText = itemView.findViewById(R.id.title_text);
                contentText = itemView.findViewById(R.id.content_text);
                dateText = itemView.findViewById(R.id.date_text);
                initialsText = itemView.findViewById(R.id.initials_text);
                pinIcon = itemView.findViewById(R.id.pin_icon);

                // Every bin row hides the balloon holder view.
                View balloonHolder = itemView.findViewById(R.id.balloon_holder);
                balloonHolder.setVisibility(View.GONE);

            }

        }

    }

    /**
     * areItemsTheSame compares notes by map equality, and areContentsTheSame compares them by
     * reference identity.
     */
    public static class NoteDiffCallback extends DiffUtil.ItemCallback<HashMap<String, Object>> {

        @Override
        public final boolean areItemsTheSame(HashMap<String, Object> oldItem, HashMap<String, Object> newItem) {

            // Equal maps count as the same note, so a reloaded copy keeps its row.
            return oldItem.equals(newItem);
        }

        @Override
        public final boolean areContentsTheSame(HashMap<String, Object> oldItem, HashMap<String, Object> newItem) {

            // A reload yields new map objects, so every kept row still rebinds; change animations
            // are turned off in initializeLogic.
            return oldItem == newItem;
        }

    }

    /**
     * The sort mode is read once per comparator, so one sort pass uses a single mode.
     */
    private Comparator<HashMap<String, Object>> getNoteComparator() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sortMode = sharedPrefs.getString("sort_mode", "date_desc");
        return (note1, note2) -> compareNotes(sortMode, note1, note2);

    }

    // Pinned notes come first, then the chosen sort mode applies
    private static int compareNotes(String sortMode, HashMap<String, Object> note1, HashMap<String, Object> note2) {
        boolean pinned1 = NoteUtils.isPinned(note1);
        boolean pinned2 = NoteUtils.isPinned(note2);

        // A pinned note always beats an unpinned one: pinned1 true and pinned2 false gives -1,
        // which puts note1 first.
        if (pinned1 != pinned2) {
            return pinned2 ? 1 : -1;
        }

        String title1 = NoteUtils.getTitle(note1).toLowerCase();
        String title2 = NoteUtils.getTitle(note2).toLowerCase();
        // Empty titles sort as "untitled note", matching the label that rows show for them.
        if (title1.isEmpty()) title1 = "untitled note";
        if (title2.isEmpty()) title2 = "untitled note";

        long timestamp1 = NoteUtils.getTimestamp(note1).longValue();
        long timestamp2 = NoteUtils.getTimestamp(note2).longValue();

        switch (sortMode) {
            case "title_asc": return title1.compareTo(title2);
            case "title_desc": return title2.compareTo(title1);
            // Newest first: timestamps 200 and 100 give Long.compare(100, 200) = -1, so the note
            // stamped 200 comes first.
            case "date_desc": return Long.compare(timestamp2, timestamp1);
            case "date_asc": return Long.compare(timestamp1, timestamp2);
            // An unknown mode ranks every pair with the same pin state as equal; Collections.sort
            // is stable, so those notes keep their previous order.
            default: return 0;
        }
    }

    private void toggleSelect(int position) {
        // Positions refer to the adapter's current list, copied so that the bounds check and the
        // read use one snapshot.
        ArrayList<HashMap<String, Object>> currentList = new ArrayList<>(adapter.getCurrentList());
        // A stale position outside the list is ignored.
        if (position < 0 || position >= currentList.size()) return;
        HashMap<String, Object> noteMap = currentList.get(position);
        if (selectedNotes.contains(noteMap)) selectedNotes.remove(noteMap);
        else selectedNotes.add(noteMap);
        adapter.notifyItemChanged(position);
        // Deselecting the last note leaves selection mode; otherwise the title count is updated.
        if (selectedNotes.isEmpty()) exitSelection();
        else updateSelectionToolbar();
    }

}
