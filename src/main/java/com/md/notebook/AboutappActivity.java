/*
 * Shows the About screen: the toolbar gets a back arrow and the title "About", and the two text
 * views get the app name and the installed package's version line. onCreate inflates the layout
 * first, because initialize looks up views by id, and initializeLogic fills in text only after
 * those lookups have run.
 */
package com.md.notebook;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.pm.PackageInfoCompat;

public class AboutappActivity extends AppCompatActivity {
	
	private Toolbar _toolbar;
	
	private TextView text_app_name;
	private TextView text_version;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.aboutapp);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		_toolbar = findViewById(R.id._toolbar);
		setSupportActionBar(_toolbar);
		// setSupportActionBar on the line above is what makes getSupportActionBar non-null here
		// and in initializeLogic.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _v) {
				// The toolbar arrow behaves exactly like the system Back button.
				onBackPressed();
			}
		});
		
		text_app_name = findViewById(R.id.text_app_name);
		text_version = findViewById(R.id.text_version);
	}
	
	private void initializeLogic() {
		getSupportActionBar().setTitle("About");
		text_app_name.setText(R.string.app_name);
		try {
			PackageInfo _info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// With versionName "1.2" and version code 7 this shows "Version 1.2 (7)";
			// PackageInfoCompat gives the long version code on every API level.
			text_version.setText("Version " + _info.versionName + " (" + PackageInfoCompat.getLongVersionCode(_info) + ")");
		} catch (PackageManager.NameNotFoundException _e) {
			// The app's own package is always installed; the version line just stays empty.
			text_version.setText("");
		}
	}
}
