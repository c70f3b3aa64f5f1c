/*
 * Runs the app's home screen: it loads the saved notes from the default SharedPreferences as JSON
 * under "list", shows them in a RecyclerView, and writes them back whenever the activity pauses.
 * The layout is a staggered grid whose column count comes from the screen orientation and the
 * "grid" preference. Search does not shrink the list; each bind hides the cards that do not match.
 * A listener on the Firebase "update" node starts a version check, which fills the string flag
 * fields before the update dialog reads them. The note list, the search text and the saved scroll
 * state are shared by the lifecycle methods, the menu, the adapter and the dialogs.
 */
package com.md.notebook;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends AppCompatActivity {
	
	/**
	 * One timer serves every swipe-refresh task; onDestroy cancels it, so no pending task runs
	 * after the activity is gone.
	 */
	private Timer _timer = new Timer();
	
	private AppBarLayout _app_bar;
	private CoordinatorLayout _coordinator;
	private Toolbar _toolbar;
	private FloatingActionButton _fab;
	private DrawerLayout _drawer;
	
	private LinearLayout linear2;
	private SwipeRefreshLayout swiperefreshlayout1;
	private ImageView image_close_search;
	private TextInputEditText edittext_search;
	private ImageView image_clear_search;
	private LinearLayout linear14;
	private RecyclerView recyclerview1;
	private LinearLayout no_notes_bg;
	private TextView no_notes;
	
	private AlertDialog.Builder amr;
	private AlertDialog.Builder dlt;
	
	/**
	 * This database instance supplies the reference to the "update" node used by the child
	 * listener and by _checkUpdate.
	 */
	private FirebaseDatabase _firebase = FirebaseDatabase.getInstance();
	private ChildEventListener _update_child_listener;
	
	/**
	 * Set by the first back press when exit confirmation is on; a Handler clears it 2000 ms later,
	 * so only a second press inside that window closes the app.
	 */
	private boolean doubleBackToExitPressedOnce;
	private StaggeredGridLayoutManager staggered;
	/**
	 * Scroll position of the layout manager, captured on pause, on card click and on long press,
	 * and put back by _onResumeCode after the adapter is replaced.
	 */
	private Parcelable listState;
	private TimerTask refreshTimer;
	private AlertDialog update_dialog;
	/**
	 * The update dialog settings below are kept as the strings "true" or "false". _checkUpdate
	 * sets them from the first child of the "update" node, and _UpdateDialog compares them with
	 * "true" to show or hide its parts.
	 */
	private String cancelable = "";
	private String btn1 = "";
	private String btn2 = "";
	/**
	 * Store link opened by the download button when the package checked in that button's listener
	 * is installed.
	 */
	private String linkStore = "";
	private String infoTextValue = "";
	/**
	 * Prefix placed before the remote version string in the dialog, for example "v" plus "13"
	 * gives "v13".
	 */
	private String beforeVersionText = "";
	private String VersionTextValue = "";
	/**
	 * Current search box text; each bind lower-cases it, and an empty value shows every card.
	 */
	private String search = "";
	/**
	 * The notes. Each note is a map read with the keys "tittle", "text", "date" and "time", and
	 * its index is the position passed to AddActivity and ViewActivity.
	 */
	private ArrayList<HashMap<String, Object>> listmap = new ArrayList<>();
	/**
	 * Children of the "update" node from the most recent single read; only index 0 is used.
	 */
	private ArrayList<HashMap<String, Object>> map = new ArrayList<>();
	
	/**
	 * Reused for the FAB and for the Settings and About menu actions, so each use only changes its
	 * target class.
	 */
	private Intent i = new Intent();
	private DatabaseReference update = _firebase.getReference("update");
	private Intent update_intent = new Intent();
	private Intent permission = new Intent();
	private Intent i1 = new Intent();
	private Intent createNoteIntent = new Intent();
	private Intent settingsIntent = new Intent();
	private Intent aboutIntent = new Intent();
	private Intent privacyPolicyIntent = new Intent();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.home);
		// The views must be bound here before initializeLogic, because that method touches
		// swiperefreshlayout1, linear2, the toolbar and the RecyclerView.
		initialize(_savedInstanceState);
		FirebaseApp.initializeApp(this);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		_app_bar = findViewById(R.id._app_bar);
		_coordinator = findViewById(R.id._coordinator);
		_toolbar = findViewById(R.id._toolbar);
		setSupportActionBar(_toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Routes the toolbar navigation button through onBackPressed, so it follows the same order
		// of steps as the back key in _exit.
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		_fab = findViewById(R.id._fab);
		_drawer = findViewById(R.id._drawer);
		// Both string ids are used for the open and close accessibility descriptions; syncState
		// sets the hamburger icon to match the drawer's current state.
		ActionBarDrawerToggle _toggle = new ActionBarDrawerToggle(HomeActivity.this, _drawer, _toolbar, R.string.app_name, R.string.app_name);
		_drawer.addDrawerListener(_toggle);
		_toggle.syncState();
		
		NavigationView _nav_view = findViewById(R.id._nav_view);
		
		linear2 = findViewById(R.id.linear2);
		swiperefreshlayout1 = findViewById(R.id.swiperefreshlayout1);
		image_close_search = findViewById(R.id.image_close_search);
		edittext_search = findViewById(R.id.edittext_search);
		image_clear_search = findViewById(R.id.image_clear_search);
		linear14 = findViewById(R.id.linear14);
		recyclerview1 = findViewById(R.id.recyclerview1);
		no_notes_bg = findViewById(R.id.no_notes_bg);
		no_notes = findViewById(R.id.no_notes);
		amr = new AlertDialog.Builder(this);
		dlt = new AlertDialog.Builder(this);
		
		swiperefreshlayout1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull to refresh builds a new adapter over the current listmap, then
				// _ScreenOrientation swaps in a fresh layout manager and calls _Refresh_adapter.
				recyclerview1.setAdapter(new Recyclerview1Adapter(listmap));
				_ScreenOrientation();
				
				// The timer runs on its own thread, so stopping the spinner is posted back to the
				// UI thread; the spinner stops 500 ms after the pull.
				refreshTimer = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								swiperefreshlayout1.setRefreshing(false);
							}
						});
					}
				};
				_timer.schedule(refreshTimer, 500);
			}
		});
		
		image_close_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Clearing the text fires the TextWatcher, which sets search to "" and rebinds, so
				// every card becomes visible again.
				edittext_search.setText("");
				getSupportActionBar().show();
				_toolbar.animate().translationY(0).setDuration(200);
				
				// Hides the keyboard opened by the search action before the search bar is
				// collapsed.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edittext_search.getWindowToken(), 0);
				
				linear2.setVisibility(View.GONE);
			}
		});
		
		image_clear_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				edittext_search.setText("");
			}
		});
		
		_fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				try {
					i.setClass(getApplicationContext(), AddActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
				} catch (Exception e) {
					
				}
			}
		});
		
		// The Firebase listener mainly drives _checkUpdate. onChildAdded is called once for each
		// child already under "update" when the listener is attached, and again for each child
		// added later, so a version check runs for each one. The decoded key and value are not
		// used.
		_update_child_listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);
				_checkUpdate();
			}
			
			@Override
			public void onChildChanged(DataSnapshot _param1, String _param2) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);
				
			}
			
			@Override
			public void onChildMoved(DataSnapshot _param1, String _param2) {
				
			}
			
			@Override
			public void onChildRemoved(DataSnapshot _param1) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
				final String _childKey = _param1.getKey();
				final HashMap<String, Object> _childValue = _param1.getValue(_ind);
				
			}
			
			@Override
			public void onCancelled(DatabaseError _param1) {
				final int _errorCode = _param1.getCode();
				final String _errorMessage = _param1.getMessage();
				
			}
		};
		// Attached here and removed in onDestroy; until then any new child under "update" starts
		// another check.
		update.addChildEventListener(_update_child_listener);
		
	}
	
	private void initializeLogic() {
		// On API 30 and above, a missing all-files access shows a toast and opens the system
		// screen for that permission. This happens on every create until access is granted, and a
		// missing settings screen is only logged and shown as a toast.
		if (android.os.Build.VERSION.SDK_INT > 29) {  // Android 11+ (API 30+)
			if (!Environment.isExternalStorageManager()) {
				Toast.makeText(this, "Scroll to find 'Md Notebook' and enable file management permission.", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e("PermissionError", "Manage files permission activity not found", e);
					Toast.makeText(this, "Unable to open permissions screen. Please enable manually in settings.", Toast.LENGTH_LONG).show();
				}
			}
			} else {
			// Android 10 (API 29) and lower
			String filePath = Environment.getExternalStorageDirectory() + "/MdNotebookPlaceholder.txt";
			try {
				File file = new File(filePath);
				try (FileOutputStream fos = new FileOutputStream(file)) { // closed even when the write fails
					fos.write("Placeholder content for file management.".getBytes());
				}
			} catch (IOException e) {
				Log.e("FileError", "Error creating placeholder file", e);
			}
		}
		swiperefreshlayout1.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.md_theme_primaryContainer));
		swiperefreshlayout1.setColorSchemeResources(R.color.md_theme_primary, R.color.md_theme_onPrimary, R.color.md_theme_secondary);
		try {
		// The search bar's visibility at this point comes from the layout. A visible bar hides the
		// action bar and slides the toolbar up by its own height.
		if (linear2.getVisibility() == View.VISIBLE) {
			if (getSupportActionBar() != null) {
				getSupportActionBar().hide();
			}
			_toolbar.animate().translationY(-_toolbar.getHeight()).setDuration(200);
			} else {
			if (getSupportActionBar() != null) {
				getSupportActionBar().show();
			}
			_toolbar.animate().translationY(0).setDuration(200);
		}
		} catch (Exception e) {
			Log.e("ToolbarError", "Error toggling toolbar visibility", e);
		}
		
		_handleDrawer();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Notes come from the JSON under "list". A missing key, an empty value or malformed JSON
		// each leave an empty list, so the adapter never gets null.
		String savedList = prefs.getString("list", "");
		
		try {
			if (savedList != null && !savedList.isEmpty()) {
				listmap = new Gson().fromJson(savedList, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
				} else {
				listmap = new ArrayList<>();
			}
			} catch (JsonSyntaxException e) {
			Log.e("JSON Error", "Error parsing saved notes", e);
			listmap = new ArrayList<>();
		}
		
		recyclerview1.setItemAnimator(new DefaultItemAnimator());
		// Item changes are animated over 700 ms.
		recyclerview1.getItemAnimator().setChangeDuration(700);
		Recyclerview1Adapter adapter = new Recyclerview1Adapter(listmap);
		recyclerview1.setAdapter(adapter);
		// This linear manager lasts only briefly, because _ScreenOrientation below replaces it
		// with a staggered grid.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerview1.setLayoutManager(layoutManager);
		recyclerview1.setHasFixedSize(true);
		
		// Update visibility
		if (listmap.isEmpty()) {
			recyclerview1.setVisibility(View.GONE);
			no_notes_bg.setVisibility(View.VISIBLE);
			} else {
			recyclerview1.setVisibility(View.VISIBLE);
			no_notes_bg.setVisibility(View.GONE);
		}
		
		_ScreenOrientation();
		// Each change to the text stores the new query and calls _Refresh_adapter, whose
		// notifyDataSetChanged rebinds every item so the filter in onBindViewHolder is applied
		// again.
		edittext_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				search = charSequence.toString();
				_Refresh_adapter();
			}
			
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				
			}
		});
		// The toolbar takes the theme's colorSurface when that attribute resolves; otherwise it
		// keeps its layout color.
		TypedValue typedValue = new TypedValue();
		if(getTheme().resolveAttribute(R.attr.colorSurface,typedValue,true)){
			_toolbar.setBackgroundColor(typedValue.data);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back never goes straight to the system handler; _exit decides between closing the
		// drawer, closing search, or exiting.
		_exit();
	}
	@Override
	public void onStart() {
		super.onStart();
		// The grid spans are rebuilt and the notes reloaded on every start. onResume runs
		// _onResumeCode again right after, so the saved list is parsed twice when the activity
		// comes to the front.
		_ScreenOrientation();
		_onResumeCode();
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		_Refresh_adapter();
		
		getMenuInflater().inflate(R.menu.home_tollbar_menu, menu);
		
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		MenuItem gridListMenuItem = menu.findItem(R.id.action_layout_switch);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The layout preference defaults to "on", meaning grid, and that default is written to
		// prefs the first time the menu is built.
		String currentLayout = prefs.getString("grid", "on");
		
		if (!prefs.contains("grid")) {
			prefs.edit().putString("grid", "on").apply();
		}
		
		// Search and the layout switch are enabled only when there are notes and an adapter
		// exists. _onResumeCode calls invalidateOptionsMenu so this check runs again after each
		// reload.
		if (listmap != null && !listmap.isEmpty() && recyclerview1.getAdapter() != null) {
			searchMenuItem.setEnabled(true);
			gridListMenuItem.setEnabled(true);
			
			boolean isGridLayout = currentLayout.equals("on");
			// The icon shows the mode a tap would switch to: the grid layout shows the list icon,
			// and the list layout shows the grid icon.
			gridListMenuItem.setIcon(isGridLayout ? R.drawable.ic_list : R.drawable.ic_grid);
			} else {
			gridListMenuItem.setEnabled(false);
			searchMenuItem.setEnabled(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		_Refresh_adapter();
		
		if (item == null || item.getTitle() == null) {
			return false;
		}
		
		switch (id) {
			case R.id.action_search:
				// Search mode hides the action bar, slides the toolbar out by its height, shows
				// the search bar and asks for the soft keyboard.
				if (getSupportActionBar() != null) {
					getSupportActionBar().hide();
					_toolbar.animate().translationY(-_toolbar.getHeight()).setDuration(200);
					linear2.setVisibility(View.VISIBLE);
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.showSoftInput(edittext_search, InputMethodManager.SHOW_IMPLICIT);
					}
				}
				break;
			
			case R.id.action_layout_switch:
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Flips the stored preference, for example "on" becomes "off". The icon then
					// shows the grid icon, and _ScreenOrientation rebuilds the layout manager with
					// the list span count.
					boolean isGridLayout = prefs.getString("grid", "on").equals("on");
					String newLayout = isGridLayout ? "off" : "on";
					
					prefs.edit().putString("grid", newLayout).apply();
					
					item.setIcon(isGridLayout ? R.drawable.ic_grid : R.drawable.ic_list);
					
					_ScreenOrientation();
					_Refresh_adapter();
				}
				catch(Exception e){
					Log.e("Toolbar", "Error handling layout switch", e);
				}
				break;
			
			
			// A manual update check runs the same Firebase read as the child listener.
			case R.id.action_check_updates:
				_checkUpdate();
				break;
			
			case R.id.action_settings:
				// Settings and About reuse the shared Intent i, so only its target class changes.
				i.setClass(getApplicationContext(), SettingsActivity.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				break;
			
			case R.id.action_about:
				i.setClass(getApplicationContext(), AboutappActivity.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// This runs when the activity handles configuration changes itself; the span count is then
		// recomputed for the new orientation.
		super.onConfigurationChanged(newConfig);
		// Orientation
		_ScreenOrientation();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Capture the scroll position
		RecyclerView.LayoutManager layoutManager = recyclerview1.getLayoutManager();
		if (layoutManager != null) {
			listState = layoutManager.onSaveInstanceState();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// The whole list is written back to "list", so deletes made on this screen survive and
		// _onResumeCode reads the same data on return.
		String json = new Gson().toJson(listmap);
		editor.putString("list", json);
		editor.apply();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		_onResumeCode();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer discards any refresh task still pending. Removing the child
		// listener stops further version checks for this activity.
		_timer.cancel();
		update.removeEventListener(_update_child_listener);
	}
	
	/**
	 * Shows the Edit, Share and Delete actions for one note. _position comes from the adapter as a
	 * double and is cast to an int index into _data. The dialog title is the trimmed "tittle"
	 * value, or "Unknown" when that is blank.
	 */
	public void _bottomSheet(double _position, final ArrayList<HashMap<String, Object>> _data) {
		// Create MaterialAlertDialogBuilder instance
		MaterialAlertDialogBuilder mad = new MaterialAlertDialogBuilder(HomeActivity.this);
		mad.setCancelable(true);
		// Set title
		int position = (int) _position;
		String title = _data.get(position).get("tittle").toString().trim();
		mad.setTitle(title.isEmpty() ? "Unknown" : title);
		// Define options
		final String[] options = {getString(R.string.edit), getString(R.string.share), getString(R.string.delete)};
		// Set items with a listener
		mad.setItems(options, (dialog, which) -> {
			switch (which) {
				case 0: { // Edit
					try {
						// Intent to open AddActivity for editing
						Intent intent = new Intent(this, AddActivity.class);
						// The editor gets the index as a string extra named "position".
						intent.putExtra("position", String.valueOf(position));
						startActivity(intent);
						overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						} catch (Exception e) {
						Log.e("EditError", "Error opening EditActivity for position: " + position, e);
					}
					break;
				}
				case 1: { // Share
					try {
						// Html.fromHtml turns the stored HTML into plain text, so the shared text
						// carries no markup.
						String text = Html.fromHtml(_data.get(position).get("text").toString(), 0).toString().trim();
						// Prepare intent for sharing
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						// Open share dialog
						String shareTitle = _data.get(position).get("tittle").toString().trim();
						// The chooser title is the note title, or "Share" when the title is blank.
						startActivity(Intent.createChooser(shareIntent, shareTitle.isEmpty() ? "Share" : shareTitle));
						} catch (Exception e) {
						Log.e("ShareError", "Error sharing item at position: " + position, e);
					}
					break;
				}
				case 2: { // Delete
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
					String title3 = _data.get(position).get("tittle").toString().trim();
					builder.setTitle("Notice");
					builder.setMessage("Are you sure you want to delete: " + (title3.isEmpty() ? "Unknown" : title3));
					// Only the positive button deletes. It removes the index from listmap, saves
					// the shortened list under "list" right away rather than waiting for onPause,
					// and refreshes the adapter. Any failure is logged and shown as a message.
					builder.setPositiveButton("Delete Permanently", (dialog2, which2) -> {
						try {
							// Delete item from listmap
							listmap.remove(position);
							// SharedPreferences editor
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
							// Convert the updated list to JSON
							String updatedListJson = new Gson().toJson(listmap);
							// Save updated list to SharedPreferences
							prefs.edit().putString("list", updatedListJson).apply();
							// Notify the adapter that the data has changed
							_Refresh_adapter();
							// Debugging logs
							Log.d("DeleteOperation", "Updated list saved: " + updatedListJson);
							} catch (Exception e) {
							Log.e("DeleteError", "Error deleting item at position: " + position, e);
							SketchwareUtil.showMessage(getApplicationContext(), "Error deleting item. Please try again.");
						}
					});
					builder.setNegativeButton("Later", (dialog2, which2) -> dialog2.dismiss());
					builder.create().show();
					break;
				}
				default: {
					Log.e("DialogError", "Unknown option selected: " + which);
					break;
				}
			}
		});
		mad.create().show();
	}
	
	public void _exit() {
		// Back is handled in this order: an open drawer is closed first, then an open search is
		// closed, and only after that is exit considered.
		if (_drawer.isDrawerOpen(GravityCompat.START)) {
			_drawer.closeDrawer(GravityCompat.START);
			} else {
			// Closing search clears the query, which makes all cards visible through the
			// TextWatcher, and restores the toolbar before hiding the keyboard and the bar.
			if (linear2.getVisibility() == View.VISIBLE) {
				edittext_search.setText("");
				
				// Show the toolbar if hidden
				if (getSupportActionBar() != null) {
					getSupportActionBar().show();
				}
				_toolbar.animate().translationY(0).setDuration(200);
				
				// Hide the keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(edittext_search.getWindowToken(), 0);
				}
				
				// Hide the search bar
				linear2.setVisibility(View.GONE);
				} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// "exit_confirmation" defaults to true, so the double-press exit is active unless
				// settings turned it off.
				boolean exitConfirmation = prefs.getBoolean("exit_confirmation", true);
				if (exitConfirmation) {
					if (doubleBackToExitPressedOnce) {
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						// finishAffinity closes this activity and the ones below it in the same
						// task.
						finishAffinity();
						return;
					}
					doubleBackToExitPressedOnce = true;
					Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
					// new Handler() here uses the main thread's looper, so the flag is reset on
					// the UI thread after 2000 ms.
					new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
					} else {
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finishAffinity();
				}
			}
		}
	}
	
	/**
	 * Picks the column count from the orientation and the grid preference. Portrait gives 2
	 * columns for grid or 1 for list; any other orientation gives 4 or 2. For example, landscape
	 * with "grid" set to "off" gives 2 columns.
	 */
	public void _ScreenOrientation() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isGridLayout = prefs.getString("grid", "on").equals("on");
		
		int orientation = getResources().getConfiguration().orientation;
		int spanCount;
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			spanCount = isGridLayout ? 2 : 1;
			} else { // Landscape or other orientations
			spanCount = isGridLayout ? 4 : 2;
		}
		
		// A new layout manager is made on every call, which resets scrolling until _onResumeCode
		// restores listState.
		StaggeredGridLayoutManager staggeredLayoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
		recyclerview1.setLayoutManager(staggeredLayoutManager);
		
		_Refresh_adapter();
	}
	
	
	
	
	/**
	 * The adapter shows one card per note. Filtering and the grid or list choice are applied
	 * inside each bind, so getItemCount always reports the full list size and cards that do not
	 * match are present but hidden.
	 */
	public class Recyclerview1Adapter extends RecyclerView.Adapter<Recyclerview1Adapter.ViewHolder> {
		
		ArrayList<HashMap<String, Object>> _data;
		
		public Recyclerview1Adapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr;
		}
		
		@Override
		public Recyclerview1Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater _inflater = getLayoutInflater();
			// Each item inflates both a list card and a grid card; the bind shows at most one of
			// them.
			View _v = _inflater.inflate(R.layout.notes, null);
			RecyclerView.LayoutParams _lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			_v.setLayoutParams(_lp);
			return new ViewHolder(_v);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder _holder, final int _position) {
			View _view = _holder.itemView;
			
			MaterialCardView main_list = _view.findViewById(R.id.main_list);
			MaterialCardView main_grid = _view.findViewById(R.id.main_grid);
			ConstraintLayout list_item_content = _view.findViewById(R.id.list_item_content);
			LinearLayout list_logo_bg = _view.findViewById(R.id.list_logo_bg);
			LinearLayout list_text_bg = _view.findViewById(R.id.list_text_bg);
			LinearLayout list_date_bg = _view.findViewById(R.id.list_date_bg);
			TextView list_text_logo = _view.findViewById(R.id.list_text_logo);
			TextView list_text_title = _view.findViewById(R.id.list_text_title);
			TextView list_text_note = _view.findViewById(R.id.list_text_note);
			TextView list_text_date = _view.findViewById(R.id.list_text_date);
			
			ConstraintLayout grid_item_content = _view.findViewById(R.id.grid_item_content);
			TextView grid_text_title = _view.findViewById(R.id.grid_text_title);
			TextView grid_text_note = _view.findViewById(R.id.grid_text_note);
			TextView grid_text_time = _view.findViewById(R.id.grid_text_time);
			TextView grid_text_date = _view.findViewById(R.id.grid_text_date);
			
			try {
				// Both cards start hidden, so a failure partway through the bind leaves the item
				// invisible instead of showing stale content from a recycled view.
				main_grid.setVisibility(View.GONE);
				main_list.setVisibility(View.GONE);
				
				// Handle text content safely
				String htmlText = (_data.get(_position).get("text") != null) ?
				_data.get(_position).get("text").toString() : "";
				// Null text becomes an empty string. The parsed spans are changed in place, and
				// the same Spannable is then shown in both cards.
				Spannable spannable = (Spannable) Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
				_addBulletSpacing(spannable);
				// The first call already replaces every QuoteSpan, so the second call finds none;
				// both text views get the spans made with the grid view's context.
				_styleBlockquotes(spannable, grid_text_note);
				_styleBlockquotes(spannable,list_text_note);
				grid_text_note.setText(spannable);
				list_text_note.setText(spannable);
				
				grid_text_time.setText((_data.get(_position).get("time") != null) ?
				_data.get(_position).get("time").toString() : "N/A");
				grid_text_date.setText((_data.get(_position).get("date") != null) ?
				_data.get(_position).get("date").toString() : "N/A");
				list_text_date.setText((_data.get(_position).get("date") != null) ?
				_data.get(_position).get("date").toString() : "N/A");
				
				// Handle title safely
				String title = (_data.get(_position).get("tittle") != null) ?
				_data.get(_position).get("tittle").toString().trim() : "Unknown";
				title = title.isEmpty() ? "Unknown" : title;
				
				grid_text_title.setText(title);
				list_text_title.setText(title);
				
				// The logo is the first two characters of the title, for example "Shopping" gives
				// "Sh"; a one-character title gives "Un".
				String logoText = (title.length() > 1) ? title.substring(0, 2) : "Un";
				list_text_logo.setText(logoText);
				
				// Determine layout type
				boolean isGridLayout = "on".equalsIgnoreCase(
				PreferenceManager.getDefaultSharedPreferences(HomeActivity.this)
				.getString("grid", "on")
				);
				
				// Apply search filter
				String searchQuery = (search != null) ? search.toLowerCase() : "";
				// The match is a case-insensitive substring test on the raw stored text, HTML
				// included, and on the title. For example, the query "Milk" matches a note whose
				// text contains "buy milk".
				boolean matchesSearch = searchQuery.isEmpty() ||
				(_data.get(_position).get("text") != null &&
				_data.get(_position).get("text").toString().toLowerCase().contains(searchQuery)) ||
				(_data.get(_position).get("tittle") != null &&
				_data.get(_position).get("tittle").toString().toLowerCase().contains(searchQuery));
				
				if (isGridLayout) {
					// Show grid layout
					main_grid.setVisibility(matchesSearch ? View.VISIBLE : View.GONE);
					main_list.setVisibility(View.GONE);
					} else {
					// Show list layout
					main_grid.setVisibility(View.GONE);
					main_list.setVisibility(matchesSearch ? View.VISIBLE : View.GONE);
				}
				
				// Click listeners for view items
				main_grid.setOnClickListener(view -> {
					Intent intent = new Intent(getApplicationContext(), ViewActivity.class);
					intent.putExtra("position", String.valueOf(_position));
					startActivity(intent);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					RecyclerView.LayoutManager layoutManager = recyclerview1.getLayoutManager();
					if (layoutManager != null) {
						listState = layoutManager.onSaveInstanceState();
					}
				});
				
				main_list.setOnClickListener(view -> {
					Intent intent = new Intent(getApplicationContext(), ViewActivity.class);
					intent.putExtra("position", String.valueOf(_position));
					startActivity(intent);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					RecyclerView.LayoutManager layoutManager = recyclerview1.getLayoutManager();
					if (layoutManager != null) {
						listState = layoutManager.onSaveInstanceState();
					}
				});
				
				// Long-click listeners for bottom sheet
				main_grid.setOnLongClickListener(view -> {
					_bottomSheet(_position, _data);
					RecyclerView.LayoutManager layoutManager = recyclerview1.getLayoutManager();
					if (layoutManager != null) {
						listState = layoutManager.onSaveInstanceState();
					}
					return true;
				});
				
				main_list.setOnLongClickListener(view -> {
					_bottomSheet(_position, _data);
					RecyclerView.LayoutManager layoutManager = recyclerview1.getLayoutManager();
					if (layoutManager != null) {
						listState = layoutManager.onSaveInstanceState();
					}
					return true;
				});
				
				} catch (Exception e) {
				Log.e("Error", "Exception in setting up grid/list views", e);
			}
		}
		
		@Override
		public int getItemCount() {
			// The count includes hidden cards, so positions always line up with indexes in _data
			// and listmap.
			return _data.size();
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			public ViewHolder(View v) {
				super(v);
			}
		}
	}
	
	public void _onResumeCode(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The list is parsed again from prefs on each resume, so changes saved by other screens
		// are picked up. Gson returns null for the empty default string, and the null check below
		// turns that into an empty list.
		String savedList = prefs.getString("list", "");
		listmap = new Gson().fromJson(savedList, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
		
		if (listmap == null) {
			listmap = new ArrayList<>();
		}
		// This refresh runs on the old adapter before a new one is built over the reloaded
		// listmap.
		_Refresh_adapter();
		recyclerview1.setAdapter(new Recyclerview1Adapter(listmap));
		// Rebuilds the menu so the search and layout items reflect whether any notes are loaded.
		invalidateOptionsMenu();
		
		// Restores the scroll state onto whichever layout manager is currently set.
		if (listState != null) {
			recyclerview1.getLayoutManager().onRestoreInstanceState(listState);
		}
	}
	
	/**
	 * Builds the update dialog from the update_dialog layout. The title, version, text and button
	 * labels come from the parameters. Cancelability and which buttons and lines are visible come
	 * from the "true" or "false" string fields set by _checkUpdate just before this call. Any
	 * exception is shown as a message.
	 */
	public void _UpdateDialog(final String _title, final String _version, final String _info_text, final String _des_text, final String _url, final String _btn1, final String _btn2, final boolean _cancel) {
		try {
			update_dialog = new AlertDialog.Builder(HomeActivity.this).create();
			LayoutInflater inflater = getLayoutInflater();
			View convertView = inflater.inflate(R.layout.update_dialog, null);
			update_dialog.setView(convertView);
			// A transparent window background lets the rounded drawables of bg1 and bg2 show as
			// the dialog's visible shape.
			update_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			
			LinearLayout bg1 = convertView.findViewById(R.id.bg1);
			LinearLayout bg2 = convertView.findViewById(R.id.bg2);
			TextView text_title = convertView.findViewById(R.id.text_title);
			TextView text_version = convertView.findViewById(R.id.text_version);
			TextView text_info = convertView.findViewById(R.id.text_info);
			TextView text_description = convertView.findViewById(R.id.text_description);
			Button button_download = convertView.findViewById(R.id.button_download);
			Button button_later = convertView.findViewById(R.id.button_later);
			
			
			int color = ContextCompat.getColor(this, R.color.md_theme_surface);
			
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(color);
			gd.setStroke(0, 0);
			// The eight values are x and y radius pairs for top-left, top-right, bottom-right and
			// bottom-left. Only the top corners of bg1 are rounded, to 50 px, and gd1 below rounds
			// only the bottom corners, so the two panels stack into one rounded card.
			gd.setCornerRadii(new float[]{50f, 50f, 50f, 50f, 0, 0, 0, 0});
			
			bg1.setBackground(gd);
			bg1.setElevation(10f);
			
			GradientDrawable gd1 = new GradientDrawable();
			gd1.setColor(color);
			gd1.setStroke(0, 0);
			gd1.setCornerRadii(new float[]{0f, 0f, 0f, 0f, 50f, 50f, 50f, 50f});
			
			bg2.setBackground(gd1);
			bg2.setElevation(10f);
			
			// The dialog can be dismissed by back or an outside tap only when the remote
			// "cancelable" value was "true".
			if (cancelable.equals("true")) {
				update_dialog.setCancelable(true);
				} else {
				update_dialog.setCancelable(false);
			}
			
			if (btn1.equals("true")) {
				button_download.setVisibility(View.VISIBLE);
				} else {
				button_download.setVisibility(View.GONE);
			}
			
			if (btn2.equals("true")) {
				button_later.setVisibility(View.VISIBLE);
				} else {
				button_later.setVisibility(View.GONE);
			}
			
			if (infoTextValue.equals("true")) {
				text_info.setVisibility(View.VISIBLE);
				} else {
				text_info.setVisibility(View.GONE);
			}
			
			if (VersionTextValue.equals("true")) {
				text_version.setVisibility(View.VISIBLE);
				} else {
				text_version.setVisibility(View.GONE);
			}
			text_title.setText(_title);
			// The shown version is the remote prefix joined to the version string.
			text_version.setText(beforeVersionText.concat(_version));
			text_info.setText(_info_text);
			text_description.setText(_des_text);
			
			button_download.setText(_btn1);
			button_later.setText(_btn2);
			button_download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					// Opens linkStore when the package checked here is installed, otherwise the
					// browser link passed in as _url; both paths dismiss the dialog.
					if (appInstalledOrNot("com.sec.android.app.samsungapps")) {
						update_intent.setAction(Intent.ACTION_VIEW);
						update_intent.setData(Uri.parse(linkStore));
						startActivity(update_intent);
						update_dialog.dismiss();
						} else {
						update_intent.setAction(Intent.ACTION_VIEW);
						update_intent.setData(Uri.parse(_url));
						startActivity(update_intent);
						update_dialog.dismiss();
					}
				}
				
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// and that exception is the only thing that returns false.
				private boolean appInstalledOrNot(String uri) {
					PackageManager pm = getPackageManager();
					boolean app_installed = false;
					try {
						pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
						app_installed = true;
						} catch (PackageManager.NameNotFoundException e) {
						app_installed = false;
					}
					return app_installed;
				}
			});
			
			button_later.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					update_dialog.dismiss();
				}
			});
			
			update_dialog.show();
			
			} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), e.getMessage());
		}
	}
	
	public void _checkUpdate() {
		try {
			// Reads this app's own version code. API 28 and above use the long version code; older
			// versions use the int field.
			PackageInfo packageInfo = getPackageManager().getPackageInfo("com.md.notebook", 0);
			long versionCode;
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				versionCode = packageInfo.getLongVersionCode();
				} else {
				versionCode = packageInfo.versionCode;
			}
			
			
			Log.d("AppVersion", "Version Code: " + versionCode);
			final long _vc = versionCode;
			
			// One single read of the "update" node per call. Each child is collected into map, and
			// only the first child is compared.
			update.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot _dataSnapshot) {
					map = new ArrayList<>();
					
					try {
						GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
						for (DataSnapshot _data : _dataSnapshot.getChildren()) {
							HashMap<String, Object> _map = _data.getValue(_ind);
							map.add(_map);
						}
						} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					try {
						// The remote "version" is parsed as a long. For example, installed 12 and
						// remote "13" shows the dialog, equal values show an up-to-date message,
						// and an installed code higher than the remote one does nothing.
						long firebaseVersionCode = Long.parseLong(map.get(0).get("version").toString());

						Log.d("AppVersion", "Firebase Version Code: " + firebaseVersionCode);
						if(_vc == firebaseVersionCode){
							SketchwareUtil.showMessage(getApplicationContext(), "You are perfect.");
                            } else if (_vc < firebaseVersionCode) {
							SketchwareUtil.showMessage(getApplicationContext(), "Update Found.");
							// Any missing key or non-numeric version throws here. The exception is
							// caught below and its message is shown, so the dialog does not open.
							linkStore = map.get(0).get("linkStore").toString();
							beforeVersionText = map.get(0).get("beforeVersionText").toString();
							VersionTextValue = map.get(0).get("VersionTextValue").toString();
							// Each flag is normalized to exactly "true" or "false" before
							// _UpdateDialog compares it.
							if (map.get(0).get("cancelable").toString().equals("true")) {
								cancelable = "true";
								} else {
								cancelable = "false";
							}
							
							if (map.get(0).get("btn1").toString().equals("true")) {
								btn1 = "true";
								} else {
								btn1 = "false";
							}
							
							if (map.get(0).get("btn2").toString().equals("true")) {
								btn2 = "true";
								} else {
								btn2 = "false";
							}
							if (map.get(0).get("infoTextValue").toString().equals("true")) {
								infoTextValue = "true";
								} else {
								infoTextValue = "false";
							}
							
							_UpdateDialog(
							map.get(0).get("title").toString(),
							map.get(0).get("version").toString(),
							map.get(0).get("infoText").toString(),
							map.get(0).get("description").toString(),
							map.get(0).get("linkBrowser").toString(),
							map.get(0).get("btn1Title").toString(),
							map.get(0).get("btn2Title").toString(),
							true
							);
						}
						
					} catch (Exception e) {
						SketchwareUtil.showMessage(getApplicationContext(), e.getMessage());
					}
				}
				
				@Override
				public void onCancelled(DatabaseError databaseError) {
					
				}
			});
			} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e("AppVersion", "Package not found");
			} catch (Exception e) {
			e.printStackTrace();
			Log.e("AppVersion", "Unexpected error: " + e.getMessage());
		}
	}
	
	public void _handleDrawer() {
		
		// bringToFront keeps the navigation view above the content, so drawer taps reach its
		// items.
		NavigationView _nav_view = findViewById(R.id._nav_view);
		_nav_view.bringToFront();
		_nav_view.setNavigationItemSelectedListener(item -> {
			int id = item.getItemId();
			
			// Handle the selected item
			if (id == R.id.nav_create_note) {
				// The "share" extra set to "empty" is passed to AddActivity. CLEAR_TOP reuses an
				// AddActivity already on the back stack.
				createNoteIntent.putExtra("share", "empty");
				createNoteIntent.setClass(getApplicationContext(), AddActivity.class);
				createNoteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(createNoteIntent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				
				} else if (id == R.id.nav_settings) {
				settingsIntent.setClass(getApplicationContext(), SettingsActivity.class);
				startActivity(settingsIntent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				
				} else if (id == R.id.nav_privacy_policy) {
				privacyPolicyIntent.setAction(Intent.ACTION_VIEW);
				privacyPolicyIntent.setData(Uri.parse("https://notebook-developer.example/p/privacy-policy_16.html"));
				startActivity(privacyPolicyIntent);
				
				} else if (id == R.id.nav_about_app) {
				aboutIntent.setClass(getApplicationContext(), AboutappActivity.class);
				startActivity(aboutIntent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				
				} else {
				// Unrecognized items return false and leave the drawer open; handled items close
				// it below.
				return false; // If the item is not recognized
			}
			
			// Close the drawer after handling the click
			_drawer.closeDrawer(GravityCompat.START);
			
			return true; // Return true to confirm that the item was selected
		});
	}
	
	/**
	 * Swaps between the list and the empty background. notifyDataSetChanged runs only when there
	 * are notes, and a null adapter or list is only logged with no view changes.
	 */
	public void _Refresh_adapter() {
		if (recyclerview1.getAdapter() != null && listmap != null) {
			if (listmap.isEmpty()) {
				
				recyclerview1.setVisibility(View.GONE);
				no_notes_bg.setVisibility(View.VISIBLE);
				} else {
				
				recyclerview1.getAdapter().notifyDataSetChanged();
				recyclerview1.setVisibility(View.VISIBLE);
				no_notes_bg.setVisibility(View.GONE);
			}
		} else {
			
			if (recyclerview1.getAdapter() == null) {
				
				Log.e("RecyclerView", "Adapter is null!");
			}
			if (listmap == null) {
				
				Log.e("RecyclerView", "Data list is null!");
			}
		}
	}
	/**
	 * Returns the resolved data of a theme attribute, used to color blockquotes.
	 */
	private int resolveAttributeColor(Context context, int attr) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.data;
	}
	
	
	/**
	 * Each BulletSpan is replaced with one whose gap width is 20 px, over the same range, so lists
	 * indent consistently.
	 */
	public void _addBulletSpacing(Spannable spannable) {
		int length = spannable.length();
		
		// Add custom spacing for existing BulletSpans
		for (BulletSpan span : spannable.getSpans(0, length, BulletSpan.class)) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			spannable.setSpan(new BulletSpan(20), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * Each QuoteSpan is replaced with a background color span over the same range, using the
	 * colorTertiaryContainer attribute from the text view's theme.
	 */
	public void _styleBlockquotes(Spannable spannable, TextView textView) {
		int length = spannable.length();
		
		// Replace QuoteSpan with BackgroundColorSpan for blockquotes
		for (QuoteSpan span : spannable.getSpans(0, length, QuoteSpan.class)) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			
			// Resolve dynamic color from the theme
			int color = resolveAttributeColor(textView.getContext(), R.attr.colorTertiaryContainer);
			
			// Apply the resolved color
			spannable.setSpan(new BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	
	
	
	// Show a Toast message
	@Deprecated
	public void showMessage(String _s) {
		// Short toast on the application context.
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		// Position of the view in window coordinates; index 0 is x.
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		// Index 1 of the same window coordinates is y.
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// The range is inclusive at both ends, for example min 1 and max 6 gives 1 to 6; nextInt
		// throws when max is below min.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// Collects only the positions whose checked value is true, as doubles in the array's key
		// order.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx)) {
				_result.add((double) _arr.keyAt(_iIdx));
			}
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input) {
		// Converts dp to pixels with the current display density, for example 10 dp is 30 px at
		// density 3.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels() {
		// Width of the display in pixels from the current resources.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels() {
		// Height of the display in pixels from the current resources.
		return getResources().getDisplayMetrics().heightPixels;
	}
	
}
