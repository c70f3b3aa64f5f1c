/*
 * Checks the main notes screen against notes stored as a JSON "list" preference. It covers the
 * list and empty states, the long-press share and delete dialog, and adding a note through
 * AddActivity. It also covers case-insensitive search, the grid/list switch, opening a note, the
 * update check read from the database, the drawer, and the Back order with exit confirmation.
 * Helpers reach cards through the RecyclerView's view holders and toolbar items through the
 * toolbar's menu, and they drain the main looper after each action. Started activities are read
 * back from the shadow and, where needed, built with Robolectric to check the next screen.
 */
package com.md.notebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import io.github.mthli.knife.KnifeText;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Alpha's HTML body and trailing space check that share and view strip markup. Beta has
     * "ALPHA" only in its body, so search must match text as well as titles, in any case.
     */
    static final String NOTES = "[{\"tittle\":\"Alpha\",\"text\":\"<b>Hello</b> world \",\"date\":\"d\",\"time\":\"t\"},"
            + "{\"tittle\":\"Beta\",\"text\":\"has ALPHA inside\"},{\"tittle\":\"Gamma\",\"text\":\"other\"}]";
    SharedPreferences prefs;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard");
        // Clearing the database root keeps update entries from other tests out of this screen's
        // update check.
        FirebaseDatabase.getInstance().getReference("").setValue(null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The update test writes under "update"; removing the node keeps it from reaching later
        // tests.
        FirebaseDatabase.getInstance().getReference("update").setValue(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    HomeActivity start(String list) {
        // With null nothing is written, so a fresh test's empty storage gives the empty state.
        if (list != null) prefs.edit().putString("list", list).commit();
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // Drops activities started during startup, so next() later returns only what the test
        // triggers.
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    static MenuItem item(HomeActivity a, int id) {
        // Items come from the toolbar's own menu, so their enabled state and icon are those the
        // activity set.
        return ((Toolbar) a.findViewById(R.id._toolbar)).getMenu().findItem(id);
    }

    static void select(HomeActivity a, int id) {
        // Calls the handler directly instead of clicking the toolbar, then drains the main looper.
        a.onOptionsItemSelected(item(a, id));
        idle();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static String text(Object in, int id) {
        // Dialogs, views and activities each have their own findViewById, so the object's type
        // picks which one is used.
        View v = in instanceof Dialog ? ((Dialog) in).findViewById(id)
                : in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static RecyclerView list(HomeActivity a) {
        return a.findViewById(R.id.recyclerview1);
    }

    /** The shown card (list or grid) of the row at pos, null when the row is hidden. */
    static View card(HomeActivity a, int pos) {
        // Each row holds both a list card and a grid card, and one of them is visible per layout
        // mode. A row with neither visible is one that search hid.
        View row = list(a).findViewHolderForAdapterPosition(pos).itemView;
        for (int id : new int[] {R.id.main_list, R.id.main_grid}) {
            if (row.findViewById(id).getVisibility() == View.VISIBLE) return row.findViewById(id);
        }
        return null;
    }

    static String title(HomeActivity a, int pos) {
        View c = card(a, pos);
        // The title view's id depends on which card is showing.
        return text(c, c.getId() == R.id.main_list ? R.id.list_text_title : R.id.grid_text_title);
    }

    static Dialog longPressPick(HomeActivity a, int pos, int which) {
        card(a, pos).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static int span(HomeActivity a) {
        return ((StaggeredGridLayoutManager) list(a).getLayoutManager()).getSpanCount();
    }

    /** Runs the drawer's slide, which only advances when the view is drawn. */
    static void settle(DrawerLayout d) {
        // Twenty steps of 50 ms give the slide one second of clock, and computeScroll moves the
        // drawer's scroller on each step.
        for (int k = 0; k < 20; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            d.computeScroll();
        }
    }

    @Test
    public void opensWithStoredNotesInTheList() {
        HomeActivity a = start(NOTES);
        assertEquals(View.VISIBLE, list(a).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.no_notes_bg).getVisibility());
        assertEquals("Alpha", title(a, 0));
        assertEquals("Beta", title(a, 1));
        assertEquals("Gamma", title(a, 2));
    }

    @Test
    public void opensEmptyStateWithSearchAndLayoutDisabled() {
        HomeActivity a = start(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_notes_bg).getVisibility());
        assertEquals(View.GONE, list(a).getVisibility());
        assertFalse(item(a, R.id.action_search).isEnabled());
        assertFalse(item(a, R.id.action_layout_switch).isEnabled());
    }

    @Test
    public void shareSendsPlainTextInChooserTitledWithNote() {
        HomeActivity a = start(NOTES);
        // The chooser carries the note title. The wrapped SEND intent carries the body with the
        // bold tags and trailing space gone, "Hello world".
        longPressPick(a, 0, 1);
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Alpha", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Hello world", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deletePermanentlyRemovesNoteFromListAndStorage() {
        HomeActivity a = start(NOTES);
        ((AlertDialog) longPressPick(a, 1, 2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertEquals("Gamma", title(a, 1));
        String stored = prefs.getString("list", "");
        assertFalse(stored.contains("Beta"));
        assertTrue(stored.contains("Alpha") && stored.contains("Gamma"));
    }

    @Test
    public void noteSavedFromFabEnablesSearchAndLayoutOnSameHome() {
        // Keeps the controller so the same HomeActivity instance can be paused, stopped and
        // brought back with the intent AddActivity starts.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity a = c.get();
        a.findViewById(R.id._fab).performClick();
        c.pause().stop();
        AddActivity add = Robolectric.buildActivity(AddActivity.class, next(a)).setup().get();
        ((EditText) add.findViewById(R.id.edittext_title)).setText("First");
        ((KnifeText) add.findViewById(R.id.edittext_note)).setText("note");
        // Saving starts an intent back to home. newIntent hands it to the existing activity before
        // restart and resume, and the list and menu must update without recreating it.
        add.findViewById(R.id.fab).performClick();
        c.newIntent(next(add)).restart().resume();
        idle();
        assertEquals("First", title(a, 0));
        assertTrue(item(a, R.id.action_search).isEnabled());
        assertTrue(item(a, R.id.action_layout_switch).isEnabled());
    }

    @Test
    public void longPressOnListCardOpensOnlyTheDialog() {
        // Forces list mode so card 0 is the main_list card.
        prefs.edit().putString("grid", "off").commit();
        HomeActivity a = start(NOTES);
        View c = card(a, 0);
        assertEquals(R.id.main_list, c.getId());
        // A down event held for one second of clock triggers the long press through the view's own
        // timer. The later up event must not count as a tap, so no ViewActivity starts.
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        c.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertNull(next(a));
    }

    @Test
    public void searchShowsOnlyMatchingNotesAnyCaseAndCloseClearsIt() {
        HomeActivity a = start(NOTES);
        select(a, R.id.action_search);
        View bar = a.findViewById(R.id.linear2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        TextView query = a.findViewById(R.id.edittext_search);
        // "aLpHa" matches Alpha by title and Beta by body. Gamma's row stays in the adapter but
        // hidden, so card returns null for it.
        query.setText("aLpHa");
        idle();
        assertEquals("Alpha", title(a, 0));
        assertEquals("Beta", title(a, 1));
        assertNull(card(a, 2));
        // Closing clears the query and hides the bar, and Gamma's card shows again.
        a.findViewById(R.id.image_close_search).performClick();
        idle();
        assertEquals("", query.getText().toString());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Gamma", title(a, 2));
    }

    @Test
    public void layoutSwitchFlipsGridPreferenceIconAndColumns() {
        HomeActivity a = start(NOTES);
        // Starting from grid, the first switch stores "off", shows the grid icon and uses one
        // column. The second stores "on", shows the list icon and uses two columns.
        select(a, R.id.action_layout_switch);
        assertEquals("off", prefs.getString("grid", ""));
        assertEquals(R.drawable.ic_grid, shadowOf(item(a, R.id.action_layout_switch).getIcon()).getCreatedFromResId());
        assertEquals(1, span(a));
        select(a, R.id.action_layout_switch);
        assertEquals("on", prefs.getString("grid", ""));
        assertEquals(R.drawable.ic_list, shadowOf(item(a, R.id.action_layout_switch).getIcon()).getCreatedFromResId());
        assertEquals(2, span(a));
    }

    @Test
    public void tappingNoteOpensViewActivityShowingIt() {
        HomeActivity a = start(NOTES);
        card(a, 0).performClick();
        Intent i = next(a);
        assertEquals(ViewActivity.class.getName(), i.getComponent().getClassName());
        // The position extra is a string, not an int.
        assertEquals("0", i.getStringExtra("position"));
        ViewActivity v = Robolectric.buildActivity(ViewActivity.class, i).setup().get();
        assertEquals("Alpha", text(v, R.id.text_title));
        // The rendered HTML can keep the stored trailing space, hence the trim.
        assertEquals("Hello world", text(v, R.id.text_note).trim());
    }

    @Test
    public void checkForUpdatesShowsDialogOrToasts() {
        HomeActivity a = start(null);
        Map<String, Object> u = new HashMap<>();
        // Each text field holds its own key name, so each dialog view's text shows which field it
        // came from. The flag fields hold the string "true".
        for (String k : "title linkStore beforeVersionText infoText description linkBrowser btn1Title btn2Title".split(" ")) {
            u.put(k, k);
        }
        for (String k : "VersionTextValue cancelable btn1 btn2 infoTextValue".split(" ")) u.put(k, "true");
        // Version "2" counts as newer here. Version "1" further down gives the no-update toast,
        // matching the "(1)" the about screen shows.
        u.put("version", "2");
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("update/1");
        ref.setValue(u);
        idle();
        // a new child already triggers a check; only the menu's check is looked at below
        ShadowDialog.reset();
        select(a, R.id.action_check_updates);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("title", text(d, R.id.text_title));
        // The version line is beforeVersionText followed directly by the version value.
        assertEquals("beforeVersionText2", text(d, R.id.text_version));
        assertEquals("infoText", text(d, R.id.text_info));
        assertEquals("description", text(d, R.id.text_description));
        assertEquals("btn1Title", text(d, R.id.button_download));
        assertEquals("btn2Title", text(d, R.id.button_later));
        // Download starts a view intent for linkBrowser and dismisses the dialog.
        d.findViewById(R.id.button_download).performClick();
        Intent view = next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("linkBrowser", view.getDataString());
        assertFalse(d.isShowing());

        u.put("version", "1");
        ref.setValue(u);
        select(a, R.id.action_check_updates);
        assertEquals("You are perfect.", ShadowToast.getTextOfLatestToast());

        // A newer version with no title gives neither the dialog nor the "Update Found." toast.
        u.put("version", "2");
        u.remove("title");
        ref.setValue(u);
        select(a, R.id.action_check_updates);
        assertNotEquals("Update Found.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void drawerItemsOpenScreensAndBackClosesDrawerSearchThenExits() {
        HomeActivity a = start(NOTES);
        Menu nav = ((NavigationView) a.findViewById(R.id._nav_view)).getMenu();
        // performIdentifierAction runs the item's selection listener as a tap would.
        nav.performIdentifierAction(R.id.nav_create_note, 0);
        assertEquals(AddActivity.class.getName(), next(a).getComponent().getClassName());
        nav.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());
        nav.performIdentifierAction(R.id.nav_privacy_policy, 0);
        Intent policy = next(a);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://notebook-developer.example/p/privacy-policy_16.html", policy.getDataString());
        nav.performIdentifierAction(R.id.nav_about_app, 0);
        assertEquals(AboutappActivity.class.getName(), next(a).getComponent().getClassName());

        DrawerLayout drawer = a.findViewById(R.id._drawer);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        String exit = "Press BACK again to exit";
        // Back first closes the open drawer, then the search bar, and only the third press shows
        // the exit toast.
        a.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNotEquals(exit, ShadowToast.getTextOfLatestToast());
        select(a, R.id.action_search);
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.linear2).getVisibility());
        assertNotEquals(exit, ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertEquals(exit, ShadowToast.getTextOfLatestToast());
        // the second Back only counts within 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds the earlier toast no longer counts, so this press only shows it
        // again and the press right after finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void exitConfirmationOffInSettingsLeavesAtOnce() {
        HomeActivity a = start(NOTES);
        select(a, R.id.action_settings);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, next(a)).setup().get();
        idle();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Clicking the preference turns exit_confirmation off in the default preferences the home
        // screen reads, so a single Back now finishes it.
        f.findPreference("exit_confirmation").performClick();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aboutShowsAppNameAndVersion() {
        HomeActivity a = start(null);
        select(a, R.id.action_about);
        AboutappActivity about = Robolectric.buildActivity(AboutappActivity.class, next(a)).setup().get();
        assertEquals("Md Notebook", text(about, R.id.text_app_name));
        assertEquals("Version 1.0 (1)", text(about, R.id.text_version));
    }
}
