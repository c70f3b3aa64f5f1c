/*
 * Lets the user write a rich-text note with a title, either adding a new one or editing one picked
 * by a "position" extra. Notes live as one Gson JSON array of string-keyed maps under "list" in
 * the default shared preferences. The FAB reloads that array, replaces or appends an entry, writes
 * it back and drops "draft". In add mode the body HTML is kept under "draft" on start, on leaving
 * and on back, then restored on the next add. Text shared in through ACTION_SEND or a "share"
 * extra may be saved at once when "auto_save" is on. Bottom-bar and toolbar menu items both reach
 * onOptionsItemSelected, which applies KnifeText formats.
 */
package com.md.notebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.github.mthli.knife.KnifeText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AddActivity extends AppCompatActivity {

	/**
	 * Cancelled in onDestroy.
	 */
	private Timer _timer = new Timer();

	/**
	 * Set only by _handleEditMode from the "position" string extra. The FAB reads it to choose
	 * between replacing an entry and appending one.
	 */
	private int position = -1; // -1 to identify notes that have been added, not edited.
	/**
	 * Armed by the first back press in edit mode and reset by a Handler 2000 ms later.
	 */
	private boolean doubleBackToExitPressedOnce = false;

	/**
	 * In edit mode this is the very map held inside listmap, so it is changed in place before
	 * listmap.set stores it back.
	 */
	private HashMap<String, Object> map = new HashMap<>();
	private String text = "";
	/**
	 * Whole note list as parsed from "list". Each save reloads it from preferences before changing
	 * it, so the write holds the latest stored list plus one change.
	 */
	private ArrayList<HashMap<String, Object>> listmap = new ArrayList<>();

	private AppBarLayout _app_bar;
	private CoordinatorLayout _coordinator;
	private Toolbar _toolbar;

	private ScrollView vscroll1;
	private BottomAppBar bottomAppBar;
	private FloatingActionButton fab;
	private LinearLayout linearbg;
	private TextInputLayout textinputlayout1;
	private TextInputLayout textinputlayout2;
	private TextInputEditText edittext_title;
	private KnifeText edittext_note;

	private Intent intent = new Intent();
	private TimerTask timer;
	private Calendar time = Calendar.getInstance();
	private AlertDialog.Builder builder;
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add);
		// Views must be bound here before initializeLogic, which reads the fields it fills.
		initialize(savedInstanceState);
		FirebaseApp.initializeApp(this);
		initializeLogic();
	}

	private void initialize(Bundle savedInstanceState) {
		_app_bar = findViewById(R.id._app_bar);
		_coordinator = findViewById(R.id._coordinator);
		_toolbar = findViewById(R.id._toolbar);
		setSupportActionBar(_toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		vscroll1 = findViewById(R.id.vscroll1);
		bottomAppBar = findViewById(R.id.bottomAppBar);
		fab = findViewById(R.id.fab);
		linearbg = findViewById(R.id.linearbg);
		textinputlayout1 = findViewById(R.id.textinputlayout1);
		textinputlayout2 = findViewById(R.id.textinputlayout2);
		edittext_title = findViewById(R.id.edittext_title);
		edittext_note = findViewById(R.id.edittext_note);
		builder = new AlertDialog.Builder(this);

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(edittext_note.getWindowToken(), 0);
				}

				// Edits store these trimmed values, while new notes below store the raw field
				// contents.
				String title = edittext_title.getText().toString().trim();
				String text = edittext_note.toHtml().trim();

				// Only the body is checked; an empty title is accepted.
				if (TextUtils.isEmpty(text)) {
					SketchwareUtil.showMessage(getApplicationContext(), "Fill all fields.");
					return;
				}

				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddActivity.this);
					SharedPreferences.Editor editor = prefs.edit();

					final String listJson = prefs.getString("list", "");
					if (!TextUtils.isEmpty(listJson)) {
						listmap = new Gson().fromJson(listJson, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
					} else {
						listmap = new ArrayList<>();
					}

					// A position past the end of the freshly loaded list falls back to appending.
					// For example, position 5 with a 3-entry list adds a fourth note instead of
					// editing.
					if (position != -1 && position < listmap.size()) {
						map = listmap.get(position);
						map.put("tittle", title);
						map.put("text", text);
						listmap.set(position, map);
					} else {
						time = Calendar.getInstance();
						map = new HashMap<>();
						// Day, full month name and year, then a 12-hour time with an AM/PM marker,
						// both in the default locale.
						map.put("date", new SimpleDateFormat("dd MMMM yyyy").format(time.getTime()));
						map.put("time", new SimpleDateFormat("hh:mm:ss a").format(time.getTime()));
						map.put("tittle", edittext_title.getText().toString());
						map.put("text", edittext_note.toHtml());
						listmap.add(map);
					}

					editor.putString("list", new Gson().toJson(listmap));
					// Drops the draft so the next add does not bring back text that is now saved.
					editor.remove("draft");
					editor.apply();

					// Fields are cleared only for new notes; an edited note keeps its text on
					// screen until finish.
					if (position == -1) {
						edittext_title.setText("");
						edittext_note.setText("");
					}

					SketchwareUtil.showMessage(getApplicationContext(), "Note saved.");
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					// With these flags an existing HomeActivity is brought to the front and the
					// activities above it are removed, rather than stacking a new copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					finish();
				} catch (Exception e) {
					Log.e("NotesActivity", "Error saving the note", e);
					SketchwareUtil.showMessage(getApplicationContext(), "Error saving the note: " + e.getMessage());
				}
			}
		});

	}

	private void initializeLogic() {
		_setupBottomAppBar(bottomAppBar, fab);
		// Must be assigned before _loadListData and the mode handlers, which all read it.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		_loadListData();

		// The mode depends only on whether the extra exists, not on its value.
		if (getIntent().hasExtra("position")) {
			_handleEditMode();
		} else {
			_handleAddMode();
		}

		TypedValue typedValue = new TypedValue();
		// If the theme lacks colorSurface the toolbar keeps its layout background.
		if (getTheme().resolveAttribute(R.attr.colorSurface, typedValue, true)) {
			_toolbar.setBackgroundColor(typedValue.data);
		}
	}

	@Override
	public void onBackPressed() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittext_note.getWindowToken(), 0);

		// In edit mode unsaved changes are not written. With "exit_confirmation" on (the default),
		// only a second press within 2 s closes the screen.
		if (getIntent().hasExtra("position")) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean isExitConfirmationEnabled = sharedPreferences.getBoolean("exit_confirmation", true);

			if (isExitConfirmationEnabled) {
				if (doubleBackToExitPressedOnce) {
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				} else {
					this.doubleBackToExitPressedOnce = true;
					Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
					new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
				}
			} else {
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		} else {
			// In add mode the body is stored as a draft before closing, so leaving never loses it.
			_saveText();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
		}
	}

	@Override
	public void onUserLeaveHint() {
		// Keeps the draft current when the user leaves the app, e.g. by pressing Home.
		_saveText();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after onCreate, so in add mode it rewrites the draft with whatever _handleAddMode
		// just put into the editor.
		_saveText();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_timer.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.edit_tollbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returns the identifier of the clicked element.
		final int id = item.getItemId();
		// Items without a title are reported as unhandled.
		if (item == null || item.getTitle() == null) {
			return false;
		}

		// Each style action toggles: if the selection already has the format, false is passed to
		// remove it, otherwise true adds it.
		switch (id) {
			case R.id.action_undo:
				edittext_note.undo();
				break;
			case R.id.action_redo:
				edittext_note.redo();
				break;
			case R.id.action_bold:
				edittext_note.bold(!edittext_note.contains(KnifeText.FORMAT_BOLD));
				break;
			case R.id.action_italic:
				edittext_note.italic(!edittext_note.contains(KnifeText.FORMAT_ITALIC));
				break;
			case R.id.action_underline:
				edittext_note.underline(!edittext_note.contains(KnifeText.FORMAT_UNDERLINED));
				break;
			case R.id.action_strikethrough:
				edittext_note.strikethrough(!edittext_note.contains(KnifeText.FORMAT_STRIKETHROUGH));
				break;
			case R.id.action_bullet:
				edittext_note.bullet(!edittext_note.contains(KnifeText.FORMAT_BULLET));
				break;
			case R.id.action_quote:
				edittext_note.quote(!edittext_note.contains(KnifeText.FORMAT_QUOTE));
				break;
			case R.id.action_link:
				showLinkDialog();
				break;
			case R.id.action_clear:
				edittext_note.clearFormats();
				break;
			default:
				break;
		}
		// Every path still hands the item to the superclass, so Home/Up handling keeps working.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores only the body HTML, not the title, and only in add mode. Errors are logged and
	 * otherwise ignored.
	 */
	public void _saveText() {
		if (!getIntent().hasExtra("position")) {
			try {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AddActivity.this);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("draft", edittext_note.toHtml());
				editor.apply();
			} catch (Exception e) {
				Log.e("AddActivity", "Error saving draft", e);
			}
		}
	}
	/**
	 * Always appends a new note, ignoring position, and closes the screen without starting
	 * HomeActivity, unlike the FAB path.
	 */
	public void _saveNoteAndFinish(final SharedPreferences prefs) {
		final SharedPreferences.Editor editor = prefs.edit();

		try {
			String currentContent = edittext_note.toHtml();
			// Checks the untrimmed HTML, so whitespace-only content counts as non-empty here.
			if (TextUtils.isEmpty(currentContent)) {
				SketchwareUtil.showMessage(getApplicationContext(), "Cannot save an empty note!");
				return;
			}

			final String _listJson = prefs.getString("list", "");
			if (!TextUtils.isEmpty(_listJson)) {
				listmap = new Gson().fromJson(_listJson, new TypeToken<ArrayList<HashMap<String, Object>>>() {
				}.getType());
			} else {
				listmap = new ArrayList<>();
			}

			HashMap<String, Object> newNote = new HashMap<>();
			Calendar time = Calendar.getInstance();
			String date = new SimpleDateFormat("dd MMMM yyyy").format(time.getTime());
			String timeString = new SimpleDateFormat("hh:mm:ss a").format(time.getTime());

			newNote.put("date", date);
			newNote.put("time", timeString);
			newNote.put("tittle", edittext_title.getText().toString());
			newNote.put("text", edittext_note.toHtml());

			listmap.add(newNote);

			editor.putString("list", new Gson().toJson(listmap));
			editor.remove("draft");
			editor.apply();

			edittext_title.setText("");
			edittext_note.setText("");
			finish();
		} catch (Exception e) {
			Log.e("SaveError", "Error saving the note", e);
			SketchwareUtil.showMessage(getApplicationContext(), "Error saving the note: " + e.getMessage());
		}
	}

	public void _setupBottomAppBar(final BottomAppBar _bottomAppBar, final FloatingActionButton _fab) {
		// Anchors the FAB at the bottom-start edge of its anchor view.
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) _fab.getLayoutParams();
		layoutParams.anchorGravity = Gravity.START | Gravity.BOTTOM;

		Menu menu = _bottomAppBar.getMenu();
		// Inflating only when empty keeps repeat calls from duplicating items.
		if (menu.size() == 0) {
			getMenuInflater().inflate(R.menu.bottom_app_bar_menu, menu);
		}

		int layoutDirection = getResources().getConfiguration().getLayoutDirection();
		// For right-to-left layouts the items are copied, cleared and re-added in reverse, so A,
		// B, C become C, B, A. Only id, title and icon are carried over.
		if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
			List<MenuItem> menuItems = new ArrayList<>();

			for (int i = 0; i < menu.size(); i++) {
				menuItems.add(menu.getItem(i));
			}

			menu.clear();

			for (int i = menuItems.size() - 1; i >= 0; i--) {
				MenuItem originalItem = menuItems.get(i);
				menu.add(Menu.NONE, originalItem.getItemId(), Menu.NONE, originalItem.getTitle())
						.setIcon(originalItem.getIcon())
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		} else {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		// Routes bottom-bar clicks into the same handler as the toolbar menu.
		bottomAppBar.setOnMenuItemClickListener(menuItem -> onOptionsItemSelected(menuItem));
	}
	public void _handleEditMode() {
		try {
			// If the extra was stored as another type, this yields null and position stays -1,
			// which the next check rejects. Non-numeric text throws NumberFormatException, caught
			// below.
			String positionStr = getIntent().getStringExtra("position");
			if (positionStr != null) {
				position = Integer.parseInt(positionStr);
			}

			// Relies on listmap having been loaded by _loadListData first.
			if (position == -1 || position >= listmap.size()) {
				SketchwareUtil.showMessage(getApplicationContext(), "Invalid position.");
				finish();
				return;
			}

			HashMap<String, Object> noteMap = listmap.get(position);
			// A missing title shows as "Unknown" and a missing body as empty text.
			String title = noteMap.get("tittle") != null ? noteMap.get("tittle").toString() : "Unknown";
			String content = noteMap.get("text") != null ? noteMap.get("text").toString() : "";

			edittext_title.setText(title);
			edittext_note.fromHtml(content);

			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(edittext_note.getWindowToken(), 0);
			}
		} catch (Exception e) {
			Log.e("NotesActivity", "Error in edit mode", e);
			SketchwareUtil.showMessage(getApplicationContext(), "Error during editing: " + e.getMessage());
		}
	}
	public void _handleAddMode() {
		try {
			// ACTION_SEND takes EXTRA_TEXT; any other intent falls back to the "share" extra.
			String sharedText = Intent.ACTION_SEND.equals(getIntent().getAction()) ? getIntent().getStringExtra(Intent.EXTRA_TEXT) : getIntent().getStringExtra("share");
			// The literal "empty" is treated the same as no shared text.
			if (sharedText != null && !sharedText.isEmpty() && !sharedText.equals("empty")) {
				edittext_note.fromHtml(sharedText);

				// auto_save defaults to true; in that case the note is stored and the activity
				// finishes at once.
				if (sharedPreferences.getBoolean("auto_save", true)) {
					_saveNoteAndFinish(sharedPreferences);
					SketchwareUtil.showMessage(getApplicationContext(), "Note saved.");
				}
			} else {
				// A draft is restored only when no text was shared, so shared text never merges
				// with it.
				String draftContent = sharedPreferences.getString("draft", "");
				if (draftContent != null && !draftContent.isEmpty()) {
					edittext_note.fromHtml(draftContent);
				}
			}
		} catch (Exception e) {
			Log.e("NotesActivity", "Error in add mode", e);
			SketchwareUtil.showMessage(getApplicationContext(), "Error during note creation: " + e.getMessage());
		}
	}
	public void _loadListData() {
		try {
			final String listJson = sharedPreferences.getString("list", "");
			if (!TextUtils.isEmpty(listJson)) {
				listmap = new Gson().fromJson(listJson, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
			} else {
				listmap = new ArrayList<>();
			}
		} catch (JsonSyntaxException e) {
			Log.e("JsonError", "Error parsing 'list' JSON", e);
			listmap = new ArrayList<>();
		}
	}
	private void showLinkDialog() {
		// The selection is captured when the dialog is built, so OK links exactly that range.
		final int start = edittext_note.getSelectionStart();
		final int end = edittext_note.getSelectionEnd();
		MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
		// Not cancelable, so the dialog closes only through OK or Cancel.
		dialogBuilder.setCancelable(false);

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_link, null, true);
		final EditText edit = dialogView.findViewById(R.id.edit);
		dialogBuilder.setView(dialogView);

		edit.setTextIsSelectable(true);
		edit.setFocusable(true);
		edit.setCursorVisible(true);

		dialogBuilder.setTitle("Insert link");

		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				String url = edit.getText().toString().trim();
				// An empty URL leaves the note unchanged.
				if (TextUtils.isEmpty(url)) {
					return;
				}

				edittext_note.link(url, start, end);
			}
		});

		edit.setMovementMethod(LinkMovementMethod.getInstance());
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {

			}
		});

		dialogBuilder.create().show();
	}

	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}

	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		// Coordinates are relative to the window, not the screen.
		_v.getLocationInWindow(_location);
		return _location[0];
	}

	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}

	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both bounds are inclusive: min 1, max 6 gives nextInt(6), 0 to 5, plus 1, so 1 to 6. If
		// max is below min the bound is not positive and nextInt throws IllegalArgumentException.
		return random.nextInt(_max - _min + 1) + _min;
	}

	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// The sparse array can hold entries marked false, so only true ones are kept; checked rows
		// 0 and 3 give [0.0, 3.0].
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}

	@Deprecated
	public float getDip(int _input) {
		// Converts dp to pixels with the display density; at density 2.0, 16 becomes 32.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}

	@Deprecated
	public int getDisplayWidthPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	public void _extra() {
	}

}
