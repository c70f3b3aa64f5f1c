/*
 * Tests the recycle bin screen against four deleted notes seeded under "recycle_bin" before each
 * test, one of them pinned. It covers sorting with the pinned note first, search over title and
 * text, multi-select restore and permanent delete, emptying the bin, the Back order, and inset
 * padding. Rows are read from the RecyclerView's attached children. Because the list updates
 * arrive later, shows polls the main looper, with short real sleeps, until the expected titles
 * appear, and only then asserts.
 */
package com.md.notebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // room for every row
public class RecycleBinActivityTest {

    /**
     * The default order: zeta first as the only pinned note, then the rest newest first by
     * timestamp, 3, 2, 1.
     */
    static final String ALL = "zeta beta alpha delta";

    @Before
    public void fillBin() {
        // Beta's "Milk" appears only in its body, so searching for it proves text is searched.
        // Zeta's timestamp of 0 shows that pinning outranks date.
        prefs().edit().putString("recycle_bin", "["
                + "{\"tittle\":\"zeta\",\"text\":\"<p>z</p>\",\"date\":\"d\",\"pinned\":true,\"timestamp\":0},"
                + "{\"tittle\":\"beta\",\"text\":\"<p>Milk</p>\",\"date\":\"d\",\"timestamp\":3},"
                + "{\"tittle\":\"alpha\",\"text\":\"<p>a</p>\",\"date\":\"d\",\"timestamp\":2},"
                + "{\"tittle\":\"delta\",\"text\":\"<p>d</p>\",\"date\":\"d\",\"timestamp\":1}]").commit();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static int stored(String key) {
        // Counts entries by parsing the stored JSON array; a missing key counts as zero through
        // the "[]" default.
        return new Gson().fromJson(prefs().getString(key, "[]"), List.class).size();
    }

    static RecycleBinActivity open() {
        return Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
    }

    /** Titles of the rows on screen, in order. */
    static String rows(Activity a, int list, int title) {
        RecyclerView rv = a.findViewById(list);
        StringBuilder b = new StringBuilder();
        // Only rows attached as children are read, which is why the screen is made tall. A hidden
        // list gives "", the empty state.
        for (int i = 0; rv.isShown() && i < rv.getChildCount(); i++) {
            b.append(' ').append(((TextView) rv.getChildAt(i).findViewById(title)).getText());
        }
        return b.toString().trim();
    }

    static void shows(Activity a, String titles) throws InterruptedException {
        // Waits for the titles first, so a timeout fails here with both strings shown.
        await(() -> rows(a, R.id.recyclerView1, R.id.title_text).equals(titles));
        assertEquals(titles, rows(a, R.id.recyclerView1, R.id.title_text));
    }

    static void await(Supplier<Boolean> done) throws InterruptedException {
        // At most 250 rounds of 20 ms clock each, about five seconds of looper time. The real 5 ms
        // sleep gives work on other threads time to finish, which advancing the clock alone does
        // not.
        for (int i = 0; i < 250 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    static void menu(RecycleBinActivity a, int id) {
        // Calls the handler directly rather than clicking the toolbar.
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    static void select(RecycleBinActivity a, int id) {
        ((Toolbar) a.findViewById(R.id.selection_toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    static void confirm(String button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the button label makes sure the intended confirmation dialog is the one
        // pressed.
        assertEquals(button, d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void longPress(RecycleBinActivity a, int row) {
        ((RecyclerView) a.findViewById(R.id.recyclerView1)).getChildAt(row).performLongClick();
    }

    static String emptyText(Activity a) {
        return ((TextView) a.findViewById(R.id.no_notes_text)).getText().toString();
    }

    static void back(RecycleBinActivity a) {
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void listsPinnedFirstInChosenSort() throws Exception {
        RecycleBinActivity a = open();
        shows(a, ALL);
        String[] orders = {ALL, "zeta delta alpha beta", "zeta alpha beta delta", "zeta delta beta alpha"};
        String[] keys = {"date_desc", "date_asc", "title_asc", "title_desc"};
        // Runs from index 3 down to 0, so the last pick, date_desc, leaves the default order in
        // place. date_asc, for example, gives zeta, then timestamps 1, 2, 3: delta alpha beta.
        for (int i = 3; i >= 0; i--) {
            menu(a, R.id.action_sort);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
            shows(a, orders[i]);
            assertEquals(keys[i], prefs().getString("sort_mode", null));
        }
    }

    @Test
    public void searchFiltersByTitleOrText() throws Exception {
        RecycleBinActivity a = open();
        shows(a, ALL);
        menu(a, R.id.action_search);
        assertTrue(a.findViewById(R.id.search_toolbar).isShown());
        EditText s = a.findViewById(R.id.search_edittext);
        s.setText("ALP");
        shows(a, "alpha");
        s.setText("milk");
        shows(a, "beta");
        s.setText("nothing");
        shows(a, "");
        assertEquals("No search results found", emptyText(a));
    }

    @Test
    public void selectAllRestoreShowsNotesAtHome() throws Exception {
        // HomeActivity is built at the end, which needs shared storage and a clean database, as in
        // the home tests.
        ShadowEnvironment.addExternalDir("sdcard");
        FirebaseDatabase.getInstance().getReference("").setValue(null);
        RecycleBinActivity a = open();
        shows(a, ALL);
        // Long-pressing row 1, beta, starts selection mode with one of four notes selected.
        longPress(a, 1);
        Toolbar sel = a.findViewById(R.id.selection_toolbar);
        assertTrue(sel.isShown());
        assertEquals("1/4 Selected", sel.getTitle().toString());
        Menu m = sel.getMenu();
        assertNotNull(m.findItem(R.id.action_recover));
        assertNotNull(m.findItem(R.id.action_delete));
        select(a, R.id.action_select_all);
        assertEquals("4/4 Selected", sel.getTitle().toString());
        select(a, R.id.action_recover);
        confirm("Restore");
        shows(a, "");
        assertEquals("Recycle Bin is empty", emptyText(a));
        // Restoring moves all four notes out of the bin into "list".
        assertEquals(0, stored("recycle_bin"));
        assertEquals(4, stored("list"));
        // Back from the bin starts HomeActivity, whose list must show the restored notes in the
        // same order as ALL once loaded.
        back(a);
        Intent i = shadowOf(a).getNextStartedActivity();
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class, i).setup().get();
        await(() -> rows(h, R.id.recyclerview1, R.id.list_text_title).contains("beta"));
        assertEquals(ALL, rows(h, R.id.recyclerview1, R.id.list_text_title));
    }

    @Test
    public void deleteForeverThenEmpty() throws Exception {
        RecycleBinActivity a = open();
        shows(a, ALL);
        longPress(a, 1);
        select(a, R.id.action_delete);
        confirm("Delete");
        shows(a, "zeta alpha delta");
        assertEquals(3, stored("recycle_bin"));
        // Permanent delete removes beta from the bin without adding it to "list".
        assertEquals(0, stored("list"));
        menu(a, R.id.action_empty);
        confirm("Delete All");
        shows(a, "");
        assertEquals("Recycle Bin is empty", emptyText(a));
        assertEquals(0, stored("recycle_bin"));
    }

    @Test
    public void selectionFromSearchReturnsToFilteredSearch() throws Exception {
        RecycleBinActivity a = open();
        shows(a, ALL);
        menu(a, R.id.action_search);
        ((EditText) a.findViewById(R.id.search_edittext)).setText("ET");
        shows(a, "zeta beta");
        longPress(a, 1);
        assertEquals("1/2 Selected", ((Toolbar) a.findViewById(R.id.selection_toolbar)).getTitle().toString());
        // The selection toolbar takes the search bar's place. After the delete the search bar
        // returns with the filter still applied.
        assertFalse(a.findViewById(R.id.search_toolbar).isShown());
        select(a, R.id.action_delete);
        confirm("Delete");
        shows(a, "zeta");
        assertTrue(a.findViewById(R.id.search_toolbar).isShown());
    }

    @Test
    public void backClosesDrawerThenSearchThenGoesHome() throws Exception {
        RecycleBinActivity a = open();
        shows(a, ALL);
        menu(a, R.id.action_search);
        DrawerLayout d = a.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is open at once; the close on Back is animated,
        // hence computeScroll inside the wait.
        d.openDrawer(GravityCompat.START, false);
        back(a);
        // Robolectric does not draw, so the drawer's slide is driven by hand
        await(() -> { d.computeScroll(); return !d.isDrawerOpen(GravityCompat.START); });
        assertFalse(d.isDrawerOpen(GravityCompat.START));
        assertTrue(a.findViewById(R.id.search_toolbar).isShown());
        back(a);
        assertEquals(View.GONE, a.findViewById(R.id.search_toolbar).getVisibility());
        assertNull(started(a));
        // With the drawer and search already closed, Back starts HomeActivity and finishes the
        // bin.
        back(a);
        assertEquals(HomeActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());

        RecycleBinActivity b = open();
        ((NavigationView) b.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_home, 0);
        assertEquals(HomeActivity.class.getName(), started(b));
        assertTrue(b.isFinishing());
    }

    @Test
    public void insetsPadTheBars() {
        RecycleBinActivity a = open();
        WindowInsetsCompat in = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 50, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 30)).build();
        View bar = a.findViewById(R.id.appbar), list = a.findViewById(R.id.recyclerView1);
        // Insets are dispatched to each view directly: the status bar's 50 becomes the app bar's
        // top padding and the navigation bar's 30 the list's bottom padding.
        ViewCompat.dispatchApplyWindowInsets(bar, in);
        ViewCompat.dispatchApplyWindowInsets(list, in);
        assertEquals(50, bar.getPaddingTop());
        assertEquals(30, list.getPaddingBottom());
    }
}
