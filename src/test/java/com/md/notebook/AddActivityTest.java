/*
 * Robolectric tests of AddActivity's add, edit, draft, formatting, history and share behaviour.
 * They check results by parsing the JSON "list" straight from the default preferences. Notes there
 * carry the keys tittle, text, date and time, and a separate "draft" key holds unsaved add-mode
 * text. The act helper routes each menu id to the bar that owns it, and the share tests resolve an
 * ACTION_SEND intent the way the package manager would. The auto_save setting, changed through
 * SettingsActivity, decides whether shared text is saved at once.
 */
package com.md.notebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.gson.Gson;

import io.github.mthli.knife.KnifeText;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddActivityTest {

    static SharedPreferences prefs() {
        // The same default preferences the activities read and write.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static List<Map<String, Object>> list() {
        // The "[]" fallback makes a missing list parse as empty; the entries are plain Gson maps.
        return new Gson().fromJson(prefs().getString("list", "[]"), List.class);
    }

    static AddActivity open(Intent i) {
        // setup runs the activity up to resumed, so the intent has already been processed when the
        // test starts.
        return Robolectric.buildActivity(AddActivity.class, i).setup().get();
    }

    static AddActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), AddActivity.class));
    }

    static AddActivity edit(String pos) {
        // The position goes in as a String extra.
        return open(new Intent(RuntimeEnvironment.getApplication(), AddActivity.class).putExtra("position", pos));
    }

    static KnifeText note(AddActivity a) {
        return a.findViewById(R.id.edittext_note);
    }

    static void act(AddActivity a, int id) {
        Menu m = ((BottomAppBar) a.findViewById(R.id.bottomAppBar)).getMenu();
        // formatting goes through the bottom bar's click path, undo/redo through the toolbar's item
        if (m.findItem(id) != null) m.performIdentifierAction(id, 0);
        else a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id._toolbar)).getMenu().findItem(id));
    }

    static String html(AddActivity a) {
        // The editor's current content as HTML, used to compare formatting states.
        return note(a).toHtml();
    }

    static void twoNotes() {
        // commit rather than apply, so the notes are on disk before the activity reads them; A is
        // at index 0 and B at index 1.
        prefs().edit().putString("list", "[{\"tittle\":\"A\",\"text\":\"<p>one</p>\",\"date\":\"d\",\"time\":\"t\"},"
                + "{\"tittle\":\"B\",\"text\":\"<p>two</p>\",\"date\":\"d\",\"time\":\"t\"}]").commit();
    }

    @Test
    public void addNoteSavesAndOpensHome() {
        AddActivity a = open();
        ((EditText) a.findViewById(R.id.edittext_title)).setText("Shop");
        note(a).setText("milk");
        // The fab saves the note; the new note becomes element 0 and the draft key is removed.
        a.findViewById(R.id.fab).performClick();
        Map<String, Object> n = list().get(0);
        assertEquals("Shop", n.get("tittle"));
        assertTrue(n.get("text").toString().contains("milk"));
        assertNotNull(n.get("date"));
        assertNotNull(n.get("time"));
        assertFalse(prefs().contains("draft"));
        assertEquals("Note saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyNoteIsRefused() {
        AddActivity a = open();
        ((EditText) a.findViewById(R.id.edittext_title)).setText("Title only");
        // A title with an empty note body is refused, and no list is written at all.
        a.findViewById(R.id.fab).performClick();
        assertEquals("Fill all fields.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("list"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void backInAddModeKeepsDraft() {
        AddActivity a = open();
        note(a).setText("half a thought");
        // Back in add mode keeps the text as a draft, which a new AddActivity loads into the
        // editor.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals("half a thought", note(open()).getText().toString());
    }

    @Test
    public void formatActionsStyleTheSavedHtml() {
        AddActivity a = open();
        KnifeText k = note(a);
        k.setText("bold ital under strike\nbullet\nquote\nlink");
        // Offsets into the 40-character text: bold 0-4, ital 5-9, under 10-15, strike 16-22; after
        // each newline, bullet 23-29 and quote 30-35, with link at 36-40.
        int[][] ranges = {{0, 4}, {5, 9}, {10, 15}, {16, 22}, {23, 29}, {30, 35}};
        int[] ids = {R.id.action_bold, R.id.action_italic, R.id.action_underline,
                R.id.action_strikethrough, R.id.action_bullet, R.id.action_quote};
        for (int i = 0; i < ids.length; i++) {
            k.setSelection(ranges[i][0], ranges[i][1]);
            act(a, ids[i]);
        }
        k.setSelection(36, 40);
        link(a, "https://x.org");
        a.findViewById(R.id.fab).performClick();
        String h = list().get(0).get("text").toString();
        // Each style must appear in the saved HTML around exactly its own word.
        for (String s : new String[]{"<b>bold</b>", "<i>ital</i>", "<u>under</u>",
                "<span style=\"text-decoration:line-through;\">strike</span>", "<li", "<blockquote",
                "<a href=\"https://x.org\">link</a>"}) {
            assertTrue(s + " in " + h, h.contains(s));
        }
    }

    static void link(AddActivity a, String url) {
        // The link action opens a dialog; the URL goes into its edit field and is confirmed with
        // the positive button.
        act(a, R.id.action_link);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit)).setText(url);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blankLinkClearUndoRedo() {
        AddActivity a = open();
        KnifeText k = note(a);
        k.setText("word");
        k.setSelection(0, 4);
        String plain = html(a);
        // A blank URL adds no link and no history step, so the HTML is unchanged.
        link(a, "  ");
        assertEquals(plain, html(a));
        act(a, R.id.action_bold);
        act(a, R.id.action_underline);
        assertTrue(html(a).contains("<b><u>word</u></b>") || html(a).contains("<u><b>word</b></u>"));
        act(a, R.id.action_clear);
        assertEquals(plain, html(a));
        // History worked through: setText, bold, underline and clear are four steps. Undo once
        // gives bold plus underline, twice more gives plain text, and a fourth undo returns to the
        // empty editor. The first redo restores "word" and the second restores the bold.
        act(a, R.id.action_undo);
        assertTrue(html(a).contains("<u>"));
        act(a, R.id.action_undo);
        act(a, R.id.action_undo);
        assertEquals(plain, html(a));
        act(a, R.id.action_undo);
        assertEquals("", k.getText().toString());
        act(a, R.id.action_redo);
        assertEquals(plain, html(a));
        act(a, R.id.action_redo);
        assertTrue(html(a).contains("<b>word</b>"));
    }

    @Test
    public void editSavesInPlace() {
        twoNotes();
        // Position "1" loads note B, whose stored "<p>two</p>" shows as the text "two".
        AddActivity a = edit("1");
        assertEquals("B", ((TextView) a.findViewById(R.id.edittext_title)).getText().toString());
        assertEquals("two", note(a).getText().toString());
        note(a).setText("two more");
        a.findViewById(R.id.fab).performClick();
        List<Map<String, Object>> l = list();
        // Saving an edit replaces the entry in place: the list still holds two notes and A is
        // untouched.
        assertEquals(2, l.size());
        assertEquals("A", l.get(0).get("tittle"));
        assertTrue(l.get(1).get("text").toString().contains("two more"));
        assertEquals("Note saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editOfMissingNoteIsRefused() {
        twoNotes();
        // With two notes, index 2 is out of range, so the screen shows a toast and closes.
        AddActivity a = edit("2");
        assertEquals("Invalid position.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backInEditModeAsksTwiceWithinTwoSeconds() {
        twoNotes();
        AddActivity a = edit("0");
        a.onBackPressed();
        // In edit mode the first Back only warns.
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Waiting 2.1 seconds lets the two-second window run out, so the next Back warns again
        // instead of closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // A second Back inside the window closes the screen, and edit mode never writes a draft.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertFalse(prefs().contains("draft"));
    }

    /** Another app's ACTION_SEND of plain text, as the package manager resolves it. */
    static AddActivity share() {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        // The assert proves AddActivity is the handler chosen for shared plain text; the intent is
        // then made explicit to launch it.
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
        assertEquals(AddActivity.class.getName(), r.activityInfo.name);
        return open(i.setClassName(r.activityInfo.packageName, r.activityInfo.name));
    }

    @Test
    public void sharedTextIsSavedWhenAutoSaveIsOn() {
        // auto_save counts as on when it was never set, so shared text is saved right away and the
        // screen closes.
        AddActivity a = share();
        assertEquals("Note saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertTrue(list().get(0).get("text").toString().contains("shared words"));
    }

    @Test
    public void sharedTextOnlyFillsEditorWhenAutoSaveIsOff() {
        // Clicking the auto_save switch in the settings fragment flips it from the default true to
        // false.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.settings_container))
                .findPreference("auto_save").performClick();
        assertFalse(prefs().getBoolean("auto_save", true));
        AddActivity a = share();
        // With auto_save off, the shared text only fills the editor, the screen stays open and
        // nothing is saved.
        assertEquals("shared words", note(a).getText().toString());
        assertFalse(a.isFinishing());
        assertFalse(prefs().contains("list"));
    }
}
