/*
 * Shows one saved note read-only. It parses the JSON "list" from the default preferences, picks
 * the entry at the "position" extra and fills the title, date and note views. The note text is
 * rendered from HTML. Reading happens once, in initializeLogic, which must run after initialize
 * has found the views; the screen never writes to preferences.
 */
package com.md.notebook;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewActivity extends AppCompatActivity {
	
	private Toolbar _toolbar;
	
	private TextView text_title;
	private TextView text_date;
	private TextView text_note;
	
	/**
	 * Starts empty, so an absent or blank "list" leaves zero notes and every position is rejected.
	 */
	private ArrayList<HashMap<String, Object>> listmap = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.view);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		_toolbar = findViewById(R.id._toolbar);
		setSupportActionBar(_toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _v) {
				onBackPressed();
			}
		});
		
		text_title = findViewById(R.id.text_title);
		text_date = findViewById(R.id.text_date);
		text_note = findViewById(R.id.text_note);
	}
	
	/**
	 * The "position" extra is an index into the saved "list", as HomeActivity sends it. A missing,
	 * non-numeric or out-of-range index closes the screen.
	 */
	private void initializeLogic() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String savedList = prefs.getString("list", "");
		try {
			if (savedList != null && !savedList.isEmpty()) {
				// The type from NoteListTypeToken tells Gson what to build, here a list of
				// string-keyed maps.
				listmap = new Gson().fromJson(savedList, new NoteListTypeToken().getType());
			}
		} catch (JsonSyntaxException e) {
			// A parse failure is logged and leaves the list empty, so the position check below
			// closes the screen with "Invalid position.".
			Log.e("JSON Error", "Error parsing saved notes", e);
		}
		// This covers fromJson returning null instead of a list.
		if (listmap == null) {
			listmap = new ArrayList<>();
		}
		
		int position = -1;
		try {
			// Integer.parseInt throws NumberFormatException for a null string too, so a missing
			// extra lands in the catch.
			position = Integer.parseInt(getIntent().getStringExtra("position"));
		} catch (NumberFormatException e) {
			position = -1;
		}
		// With two saved notes, "0" and "1" are accepted, while "2" or "-1" show the toast and
		// finish.
		if (position < 0 || position >= listmap.size()) {
			SketchwareUtil.showMessage(getApplicationContext(), "Invalid position.");
			finish();
			// Returning keeps the code below from indexing the list after finish.
			return;
		}
		
		HashMap<String, Object> note = listmap.get(position);
		String title = NoteUtils.getTitle(note).trim();
		// The title is trimmed first, so a blank or whitespace-only title shows "Unknown".
		text_title.setText(title.isEmpty() ? "Unknown" : title);
		text_date.setText(NoteUtils.getDate(note));
		// The stored text is HTML, so it is rendered with its formatting rather than shown as
		// tags.
		text_note.setText(NoteUtils.fromHtml(NoteUtils.getText(note)));
	}
}
