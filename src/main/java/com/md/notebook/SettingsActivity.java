/*
 * Hosts the preferences screen: it sets up the toolbar with a back arrow and the title "Settings",
 * and places SettingsFragment into settings_container. The fragment inflates the settings XML, and
 * each switch writes its key to the default shared preferences. AddActivityTest turns off
 * auto_save this way, through the fragment's preference.
 */
package com.md.notebook;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity {
	
	private Toolbar _toolbar;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// The layout must be set before initialize, because it looks up the toolbar and the
		// fragment container.
		setContentView(R.layout.settings);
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
				// The toolbar arrow behaves like the system Back button.
				onBackPressed();
			}
		});
		
		// After a configuration change the fragment manager restores the fragment itself.
		if (_savedInstanceState == null) {
			// replace rather than add keeps a single fragment in the container.
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.settings_container, new SettingsFragment())
			.commit();
		}
	}
	
	private void initializeLogic() {
		getSupportActionBar().setTitle("Settings");
	}
	
	/**
	 * Shows res/xml/settings.xml. The switches write to the default shared preferences, where
	 * HomeActivity and AddActivity read them.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat {
		
		@Override
		public void onCreatePreferences(Bundle _savedInstanceState, String _rootKey) {
			setPreferencesFromResource(R.xml.settings, _rootKey);
		}
	}
}
