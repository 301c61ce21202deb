/*
 * Main carpark-rates screen: it keeps a local carpark database current, then lists carparks with
 * one rate column at a time. On start it copies the bundled database if needed and, when online,
 * chains two DownloadTask runs: mode 3 fetches a remote last-update timestamp and, if it differs
 * from the stored one, mode 2 fetches the compressed data and loads it. The list is filled in
 * three ways: a text search over name and address, the device's current location, or a preset
 * region coordinate picked from nested dialogs. In every case setListHighlightCurrentDay picks the
 * rate column for the current day and hour. The four rate buttons then switch that column, reusing
 * the nearby cursor when isListNearBy is set. The fields posLat/posLng, cursorForListNearby,
 * tempTextStore and the static isListNearBy/drawyouarehere flags carry the chosen mode between the
 * list builders and the map task, which flattens the nearby carparks into arrays for the map
 * screen.
 */
package sg.sytalor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import sg.sytalor.Fragments.AppSettingsDialogFragment;
import sg.sytalor.Fragments.TnCsDialogFragment;
import sg.elviLix.R;

/**
 * Implements DownloadTask.OnEventListener, so each DownloadTask it creates calls back
 * onFinishDownloadTask with the downloaded body and the mode number passed to its constructor.
 */
public class SgSytaLor extends AppCompatActivity implements DownloadTask.OnEventListener {
    /**
     * Replaced by every list builder, and openCarparkDetailOnCarparkListClick reads the clicked
     * row from it, so it must always be the adapter currently set on listCarparks.
     */
    protected SimpleCursorAdapter mainListViewCursorAdapter; // for mainListView
    /**
     * Set on each edit by the text watcher and stays null until the first edit, which the search
     * button and Done handler treat like an empty search.
     */
    protected String typedText; // For storing what is typed in auto complete textbox
    protected Toolbar toolbar; // Reference to the toolbar
    private Dialog dialog; // For showing the dialog while getting current location
    private LocationManager locationManager; // Location Manager for getting the current location
    private LocationListener locationListener; // Location Listener for getting the current location
    protected DataBaseHelper myDbHelper;
    /**
     * These ids also equal the positions of the matching entries in the top-level region list,
     * although that list's click handler compares literal indexes.
     */
    private static final int DIALOG_NEARBY_ID = 0; // For Region Dialog
    private static final int DIALOG_CENTRAL = 1; // For Region Dialog
    private static final int DIALOG_NORTH = 2; // For Region Dialog
    private static final int DIALOG_SOUTH = 3; // For Region Dialog
    private static final int DIALOG_EAST = 4; // For Region Dialog
    private static final int DIALOG_WEST = 5; // For Region Dialog
    /**
     * The three modes decide how setListHighlightCurrentDay fills the list: by coordinates picked
     * from a region dialog, by live location fixes, or by the text in tempTextStore.
     */
    private static final int LATLNG_MODE = 2; // list mode for setListHighlightCurrentDay
    private static final int NEARBY_MODE = 1; // list mode for setListHighlightCurrentDay
    private static final int SEARCH_MODE = 0; // list mode for setListHighlightCurrentDay
    private int currentMode; // last list mode passed to setListHighlightCurrentDay
    /**
     * This is the text the search query actually uses; an empty value makes both LIKE patterns
     * '%%', which match every row with a non-null Address or Name.
     */
    protected String tempTextStore; // For storing what is typed in auto complete textbox (for WeekDays<5pm/WeekDays>5pm/Sat/Sun and Public Holidays)
    private AutoCompleteTextView autoCompleteCarParkTextView; // Auto complete textbox reference
    private TextView txtZeroCarparks; // To show if there are no carparks for search
    /**
     * Holds the cursor from the last text search; setMainListViewWithRates closes it before
     * replacing it.
     */
    private Cursor cursorForNormal;
    private Button
            beforeEveningButton,
            afterEveningButton,
            satButton,
            sunButton,
            lotsAvailButton,
            checkNearbyButton,
            trafficCamerasButton,
            listNearbyOnMapButton;
    private ImageButton searchButton;
    /**
     * Result of the distance query around posLat/posLng; the rate buttons rebind it with another
     * column instead of querying again, and the region dialog resets it to null on every choice.
     */
    private Cursor cursorForListNearby;
    /**
     * Null means no position is chosen; a location fix or a region preset sets both values, and
     * any text search clears both again.
     */
    private Double posLat, posLng; // latitude and longitude
    /**
     * Radius handed to getListOfCarparksWithinPosition by every nearby query in this class.
     */
    private float nearby_dist = 2f; // Nearby carparks distance
    private ListView listCarparks; // Listview reference
    /**
     * Rate column the pending location listener shows when its next fix arrives, so a later call
     * to setMainListViewWithNearbyRates changes the column of the already registered listener.
     */
    private String ratesForListNearby;
    private ViewHelper viewHelper; // To keep common code used across acitivities

    /**
     * Static, so the flags outlive this activity instance; isListNearBy makes the rate buttons
     * reuse the nearby cursor and lets the map task run, and drawyouarehere is forwarded to the
     * map screen.
     */
    public static boolean isListNearBy = false;
    public static boolean drawyouarehere = false;

    /**
     * Fixed column positions in the rows returned by getCursorByQuery, with _id at 0; only the
     * detail screen reads columns by these positions, while the map task looks columns up by name.
     */
    private static final int HEIGHTCOL = 11;
    private static final int MOTORCOL = 10;
    private static final int LNGCOL = 9;
    private static final int LATCOL = 8;
    private static final int REMARKSCOL = 7;
    private static final int SUNHOLCOL = 6;
    private static final int SATCOL = 5;
    private static final int AFTEREVENINGCOL = 4;
    private static final int BEFOREEVENINGCOL = 3;
    private static final int ADDRESSCOL = 2;
    private static final int NAMECOL = 1;

    /**
     * Created in startDownloadSytaLor and reused across both download stages: mode 3 changes its
     * message, and mode 2 or the no-update branch dismisses it.
     */
    ProgressDialog mainProgressDialog;
    /**
     * Its body is a timestamp that mode 3 compares in the yyyy-MM-dd HH:mm:ss format against the
     * stored value.
     */
    private static final String SYTALOR_LASTUPDATE_URL =
            "https://drive.google.com/uc?export=download&id=1N3XPN6_gJ0T2Fosjri6dO-8e58AXJrca";
    /**
     * Its body is Base64 text of gzip-compressed carpark data, unpacked in mode 2 before it is
     * loaded into the database.
     */
    private static final String COMPRESSED_SYTALOR_URL =
            "https://drive.google.com/uc?export=download&id=1YYDsReJgu3laCVYwJUpnUVrzc1njnecS";


    /**
     * Mode 3 handles the timestamp check and mode 2 the data download, so the modes always run in
     * the order 3 then 2; other mode values fall through the switch untouched.
     */
    @Override
    public void onFinishDownloadTask(String result, int mode) {
        switch (mode){
            case 2: {
                try{
                    // Base64 decoding, gunzip and loading run as one chain, so an exception from
                    // any of the three steps lands in the catch below.
                    myDbHelper.loadOnlineCarparksIntoCachedDB(Utils.decompressgzip(Base64.decode(result, Base64.DEFAULT)));
                    mainProgressDialog.dismiss();
                    // The dialog is cleared only on success; the failure path dismisses it but
                    // keeps the reference.
                    mainProgressDialog = null;
                } catch (Exception e) {
                    // On failure the local database is opened anyway, so the app keeps working
                    // with the data it already has.
                    mainProgressDialog.dismiss();
                    Toast.makeText(this, "Error updating carpark rates\nWill try again when you reopen the app", Toast.LENGTH_LONG).show();
                    myDbHelper.openDataBase();
                    // Mode 3 stored the new remote timestamp before starting this download, so it
                    // is reset here; otherwise the timestamp of data that never loaded would be
                    // kept.
                    SharedPreferenceHelper.setSytalorLastUpdatePref(this, "");
                    e.printStackTrace();
                }
                break;
            }
            case 3: {
                // result is the remote timestamp and the second argument the stored one.
                int result_comparison_date = Utils.checkIfDate1LaterThanDate2(result,
                        SharedPreferenceHelper.getSytalorLastUpdateDatePref(this),"yyyy-MM-dd HH:mm:ss");
                // Only a comparison result of 1 or -1 starts a download; any other result keeps
                // the local data.
                if (result_comparison_date == 1 ||
                        result_comparison_date == -1) {
                    mainProgressDialog.setMessage("Updating carpark rates...");
                    // The timestamp is saved before the data arrives; if mode 2 then fails, its
                    // catch block resets it.
                    SharedPreferenceHelper.setSytalorLastUpdatePref(this, result);
                    // The same progress dialog stays up with a new message while this second task
                    // runs.
                    DownloadTask sytaLorTask = new DownloadTask(this, 2);
                    sytaLorTask.execute(COMPRESSED_SYTALOR_URL);
                } else {
                    // Nothing to update, so the dialog closes and the existing database is opened
                    // directly.
                    mainProgressDialog.dismiss();
                    myDbHelper.openDataBase();
                }
            }
        }
    }

    /**
     * Starts the update chain at mode 3, and the progress dialog is made not cancelable, so it
     * stays until onFinishDownloadTask dismisses it.
     */
    private void startDownloadSytaLor() {
        DownloadTask task = new DownloadTask(this, 3);
        mainProgressDialog = ProgressDialog.show(this, "Please wait...","Checking for updates...", false, false);
        task.execute(SYTALOR_LASTUPDATE_URL);
    }

    /**
     * Shows the notice only once. The flag is read from the same file that savePopupState writes
     * to.
     */
    private void showNonGovtInfo() {
        SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // A missing key reads as false, so the notice appears on the very first launch.
        boolean isShown = settings.getBoolean(POPUP_SHOWN_KEY, false);

        if (!isShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setMessage(R.string.nongov_msg);
            builder.create().show();
            // The flag is saved as soon as the dialog is shown, not when it is closed, so one
            // display is enough even if the user leaves without closing it.
            savePopupState(true);
        }
    }

    /**
     * Both showNonGovtInfo and savePopupState open this preferences file by this name, so the key
     * is read and written in the same place.
     */
    private static final String PREF_NAME = "UserPrefs";
    private static final String POPUP_SHOWN_KEY = "govt_popup_shown";

    private void savePopupState(boolean shown) {
        SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(POPUP_SHOWN_KEY, shown);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Builds the screen and wires every listener before touching data; the database is opened only
     * at the end, either directly when offline or from onFinishDownloadTask once the update check
     * finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        showNonGovtInfo();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        this.viewHelper = new ViewHelper(this);
        this.viewHelper.makeActionOverflowMenuShown();

        // Setting toolbar
        this.toolbar = findViewById(R.id.tool_bar);

        // Makes the toolbar the action bar, so the items inflated in onCreateOptionsMenu appear on
        // it.
        setSupportActionBar(this.toolbar);

        // Load advertisements
        AdView adView = this.findViewById(R.id.adView);
        // A default ad request with no extra targeting, loaded into the banner from the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        this.myDbHelper = new DataBaseHelper(this);

        this.autoCompleteCarParkTextView = findViewById(R.id.autoCompleteCarpark);

        // Hide keypad when the search box loses focus
        this.autoCompleteCarParkTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus, for example by tapping the list, closes the soft keyboard.
                if (hasFocus == false) {
                    hideKeyboard();
                    return;
                }
            }
        });

        // Change the view and button once done with editing
        this.autoCompleteCarParkTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done with no text typed resets the list to an unfiltered search and clears any
                // chosen position.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (SgSytaLor.this.typedText == null || SgSytaLor.this.typedText == "") {
                        SgSytaLor.this.tempTextStore = "";
                        setListHighlightCurrentDay(SEARCH_MODE);
                        findViewById(R.id.TableRow02).setVisibility(View.VISIBLE);
                        SgSytaLor.this.posLat = null;
                        SgSytaLor.this.posLng = null;
                        listNearbyOnMapButton.setVisibility(View.GONE);
                    }
                    // Returning false leaves the Done action unconsumed, so the system still
                    // performs its default handling.
                    handled = false;
                }
                return handled;
            }
        });

        // Change database query on every change of charstring in the search box
        this.autoCompleteCarParkTextView.addTextChangedListener(new TextWatcher() {

            // Every edit runs a new database query straight away with the full text, and also
            // clears the position and hides the map button, because the list no longer comes from
            // a position.
            public void afterTextChanged(Editable s) {
                SgSytaLor.this.typedText = s.toString();
                SgSytaLor.this.tempTextStore = s.toString();
                // Search mode also resets the highlighted rate button to the one for the current
                // day and hour and sets isListNearBy to false.
                setListHighlightCurrentDay(SEARCH_MODE);
                findViewById(R.id.TableRow02).setVisibility(View.VISIBLE);
                SgSytaLor.this.posLat = null;
                SgSytaLor.this.posLng = null;
                listNearbyOnMapButton.setVisibility(View.GONE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        this.listCarparks = findViewById(R.id.listCarparks);

        // Listener for view carpark detail page when you click on a row in the list
        this.listCarparks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes the adapter's current cursor, which is either the search cursor or
            // the nearby one.
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                SgSytaLor.this.openCarparkDetailOnCarparkListClick(position);
            }
        });

        // hide keypad on scroll
        this.listCarparks.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Called on every scroll-state change, so the keypad closes as soon as the user
                // starts dragging the list.
                Utils.hideKeypad(SgSytaLor.this);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });

        // Setting label for if there are no carparks retrieved
        this.txtZeroCarparks = findViewById(R.id.txtZeroCarparks);

        // Defining all widgets
        this.beforeEveningButton = findViewById(R.id.ButtonBeforeEvening);
        this.afterEveningButton = findViewById(R.id.ButtonAfterEvening);
        this.satButton = findViewById(R.id.ButtonSat);
        this.sunButton = findViewById(R.id.ButtonSunHols);
        this.lotsAvailButton = findViewById(R.id.ButtonLotsAvailability);
        this.checkNearbyButton = findViewById(R.id.ButtonCheckNearby);
        this.trafficCamerasButton = findViewById(R.id.ButtonTrafficCameras);
        this.searchButton = findViewById(R.id.ButtonSearch);
        this.listNearbyOnMapButton = findViewById(R.id.ButtonListNearByOnMap);

        // functions for searchButton
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A search before anything was typed uses an empty pattern and so lists every
                // carpark.
                if (SgSytaLor.this.typedText == null) {
                    SgSytaLor.this.tempTextStore = "";
                }
                else {
                    SgSytaLor.this.tempTextStore = typedText;
                }
                setListHighlightCurrentDay(SEARCH_MODE);
                findViewById(R.id.TableRow02).setVisibility(View.VISIBLE);
                SgSytaLor.this.posLat = null;
                SgSytaLor.this.posLng = null;
                listNearbyOnMapButton.setVisibility(View.GONE);
            }
        });

        // functions for listNearbyOnMapButton
        this.listNearbyOnMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The map task shows its own progress dialog and builds the arrays off the main
                // thread.
                new SetUpMapForShow().execute();
            }
        });

        // functions for beforeEveningButton
        this.beforeEveningButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In nearby mode the existing nearby cursor is rebound with the
                // weekday-before-evening column and no new query runs; otherwise the text search
                // runs again with that column.
                if (isListNearBy) {
                    setMainListViewWithExistingNearbyRates("WeekdaysBefore56pm");
                }
                else {
                    setMainListViewWithRates("WeekdaysBefore56pm");
                }
                // The first argument is the button to highlight, so each rate button passes itself
                // first and the other three after it.
                highlightSelectedBtn(
                        SgSytaLor.this.beforeEveningButton,
                        SgSytaLor.this.afterEveningButton,
                        SgSytaLor.this.satButton,
                        SgSytaLor.this.sunButton
                );
            }
        });

        // functions for afterEveningButton
        this.afterEveningButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same pattern as the first rate button, using the weekday-after-evening column.
                if (isListNearBy) {
                    setMainListViewWithExistingNearbyRates("WeekdaysAfter56pm");
                }
                else {
                    setMainListViewWithRates("WeekdaysAfter56pm");
                }
                highlightSelectedBtn(
                        SgSytaLor.this.afterEveningButton,
                        SgSytaLor.this.beforeEveningButton,
                        SgSytaLor.this.satButton,
                        SgSytaLor.this.sunButton
                );
            }
        });

        // functions for satButton
        this.satButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same pattern, using the Saturday column.
                if (isListNearBy) {
                    setMainListViewWithExistingNearbyRates("Sat");
                }
                else {
                    setMainListViewWithRates("Sat");
                }
                highlightSelectedBtn(
                        SgSytaLor.this.satButton,
                        SgSytaLor.this.beforeEveningButton,
                        SgSytaLor.this.afterEveningButton,
                        SgSytaLor.this.sunButton
                );
            }
        });

        // functions for sunButton
        this.sunButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same pattern, using the Sunday and public-holiday column.
                if (isListNearBy) {
                    setMainListViewWithExistingNearbyRates("SunPublicHols");
                }
                else {
                    setMainListViewWithRates("SunPublicHols");
                }
                highlightSelectedBtn(
                        SgSytaLor.this.sunButton,
                        SgSytaLor.this.beforeEveningButton,
                        SgSytaLor.this.afterEveningButton,
                        SgSytaLor.this.satButton
                );
            }
        });


        // functions for lotsAvailButton
        this.lotsAvailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Navigation is delegated to ViewHelper, the same call the options menu makes.
                viewHelper.gotoLotsAvailability();
            }
        });

        // functions for trafficCamerasButton
        this.trafficCamerasButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewHelper.gotoTrafficCameras();
            }
        });


        // functions for checkNearbyButton
        this.checkNearbyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The location check runs first, but the region dialog opens either way, because
                // the region choices do not need a location.
                Utils.checkLocationEnabled(SgSytaLor.this);
                // calling region Selection Dialog
                showDialog(DIALOG_NEARBY_ID);
            }
        });

        // Makes sure a local database exists before either branch below opens it or loads new data
        // into it.
        myDbHelper.loadLocalDBIfDBNotExist();

        // Offline starts skip the update check completely and open the local copy.
        if (Utils.chkConnectionStatus(this)) {
            startDownloadSytaLor();
        } else {
            myDbHelper.openDataBase();
        }
    }

    @Override
    public void onPause() {
        // Stops location updates while the screen is not visible; onResume does not restart them,
        // so the user has to pick Current Position again.
        super.onPause();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
        Open certain carpark detail with its info
     */
    public void openCarparkDetailOnCarparkListClick(int positionClicked) {
        // Reads the _id of the clicked row from the adapter's cursor and queries the full row by
        // that id, so the column constants below index a known row layout whichever list is
        // showing. For example, tapping the fourth row takes cursor position 3; if its _id is 57,
        // the query is "_id = 57".
        Intent carparkdetailintent = new Intent(this, CarparkDetails.class);

        Cursor carparkListClicked = (Cursor) SgSytaLor.this.mainListViewCursorAdapter.getItem(positionClicked);
        String row = carparkListClicked.getString(0);

        Cursor carparkClicked = myDbHelper.getCursorByQuery("_id = " + row);

        // If the query returns null, the detail screen is still started, but without any extras.
        if (null != carparkClicked) {
            carparkClicked.moveToFirst();
            carparkdetailintent.putExtra("name", carparkClicked.getString(NAMECOL));
            carparkdetailintent.putExtra("address", carparkClicked.getString(ADDRESSCOL));
            carparkdetailintent.putExtra("ratesB4Evening", carparkClicked.getString(BEFOREEVENINGCOL));
            carparkdetailintent.putExtra("ratesAfterEvening", carparkClicked.getString(AFTEREVENINGCOL));
            carparkdetailintent.putExtra("ratesSat", carparkClicked.getString(SATCOL));
            carparkdetailintent.putExtra("ratesSunHol", carparkClicked.getString(SUNHOLCOL));
            carparkdetailintent.putExtra("remarks", carparkClicked.getString(REMARKSCOL));
            carparkdetailintent.putExtra("latitude", carparkClicked.getDouble(LATCOL));
            carparkdetailintent.putExtra("longitude", carparkClicked.getDouble(LNGCOL));
            carparkdetailintent.putExtra("motorcycle", carparkClicked.getString(MOTORCOL));
            carparkdetailintent.putExtra("heightLimit", carparkClicked.getString(HEIGHTCOL));
            // The lookup cursor is closed here; the adapter's cursor stays open because the list
            // still uses it.
            carparkClicked.close();
        }

        startActivity(carparkdetailintent);
    }

    @Override
    protected void onDestroy() {
        // The database helper is closed when the activity goes away, after the adapters no longer
        // need it.
        super.onDestroy();
        if (myDbHelper != null)
            myDbHelper.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem option_selected) {
        switch (option_selected.getItemId()) {
            // The privacy-policy address comes from a string resource and is opened by whatever
            // app handles ACTION_VIEW for it.
            case R.id.privacypolicy:
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources()
                                .getString(R.string.url_privacy_policy)));
                startActivity(i);
                return true;

            case R.id.lotsAvailability:
                viewHelper.gotoLotsAvailability();
                return true;

            case R.id.checkNearby:
                // From the menu the region dialog opens without the location-enabled check that
                // the nearby button runs first.
                showDialog(DIALOG_NEARBY_ID);
                return true;

            case R.id.feedback:
                viewHelper.startMail();
                return true;

            case R.id.tnc:
                showTnC();
                return true;

            case R.id.trafficcameras:
                viewHelper.gotoTrafficCameras();
                return true;

            default:
                return super.onOptionsItemSelected(option_selected);
        }
    }


    /**
     * Called through the managed showDialog mechanism, which caches the dialog for each id, so
     * each region dialog is built once and reused. Every region list ends with "Back..", which
     * falls to the else branch of its handler and reopens the top-level dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The handler below matches these entries by index 0 to 5, so their order must stay as it
        // is.
        final String items[] = {
                "Current Position",
                "Central/Popular Areas",
                "North",
                "South",
                "East",
                "West"};

        // Sub-lists are matched by label text, so a label here must exactly match its entry in the
        // compare chain; anything unmatched, such as "Back..", reopens the top-level dialog.
        final String centralStr[] = {
                "Orchard Central",
                "Holland Village",
                "Dempsey Road",
                "Bugis",
                "Dhoby Ghaut",
                "City Hall",
                "Raffles Place",
                "Chinatown",
                "Clarke Quay",
                "Harbour Front",
                "Sentosa",
                "Tanjong Pagar",
                "Bukit Timah",
                "Little India",
                "Toa Payoh",
                "Bishan",
                "Back.."
        };

        final String northStr[] = {
                "Ang Mo Kio",
                "Hougang",
                "Kovan",
                "Punggol",
                "Sembawang",
                "Sengkang",
                "Woodlands",
                "Yishun",
                "Back.."
        };

        final String southStr[] = {
                "Harbour Front",
                "Pasir Pangjang",
                "Queenstown",
                "Sentosa",
                "Tanjong Pagar",
                "Tiong Bahru",
                "Back.."
        };

        final String eastStr[] = {
                "Bedok",
                "Changi",
                "East Coast Park",
                "Katong",
                "Pasir Ris",
                "Tampines",
                "Back.."
        };

        final String westStr[] = {
                "Bukit Batok",
                "Chao Chu Kang",
                "Clementi",
                "Jurong",
                "Lim Chu Kang",
                "Back.."
        };

        // One builder and title serve every id; only the item list and handler differ per case.
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle("Pick a region");

        switch (id) {
            case DIALOG_NEARBY_ID:
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Cleared for every choice, including a choice that only opens a
                        // sub-dialog.
                        cursorForListNearby = null;
                        if (item == 0) {
                            // Current Position clears the old position and map button, then
                            // NEARBY_MODE registers a location listener; the list fills only when
                            // the first fix arrives.
                            if (Utils.isLocationEnabled(SgSytaLor.this)) {
                                // List carparks near the user's current location
                                cursorForListNearby = null;
                                posLat = null;
                                posLng = null;
                                listNearbyOnMapButton.setVisibility(View.GONE);
                                // Fetched once and kept, and
                                // setListHighlightCurrentDay(NEARBY_MODE) is only called after
                                // this line, so setMainListViewWithNearbyRates and onPause can
                                // rely on it being set.
                                if (locationManager == null) {
                                    locationManager = (LocationManager) SgSytaLor.this.getSystemService(Context.LOCATION_SERVICE);
                                }
                                setListHighlightCurrentDay(NEARBY_MODE);
                                findViewById(R.id.TableRow02).setVisibility(View.VISIBLE);
                            } else {
                                // Nothing else changes when location services are off, so the
                                // previous list stays on screen.
                                Toast.makeText(SgSytaLor.this, "Please enable location services for the app", Toast.LENGTH_LONG).show();
                            }
                        } else if (item == 1) {
                            // Central/popular regions
                            showDialog(DIALOG_CENTRAL);
                        } else if (item == 2) {
                            showDialog(DIALOG_NORTH);
                        } else if (item == 3) {
                            showDialog(DIALOG_SOUTH);
                        } else if (item == 4) {
                            showDialog(DIALOG_EAST);
                        } else if (item == 5) {
                            showDialog(DIALOG_WEST);
                        }



                    }
                });
                break;

            case DIALOG_CENTRAL:
                builder.setItems(centralStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        findViewById(R.id.TableRow02).setVisibility(View.VISIBLE);
                        // compareTo returning 0 means the two strings are equal, so each branch is
                        // an exact label match that sets a fixed coordinate pair.
                        if (centralStr[item].compareTo("Orchard Central") == 0) {
                            posLat = 1.302934;
                            posLng = 103.835589;
                        }
                        else if (centralStr[item].compareTo("Dempsey Road") == 0) {
                            posLat = 1.306704;
                            posLng = 103.810442;
                        }
                        else if (centralStr[item].compareTo("Holland Village") == 0) {
                            posLat = 1.311794;
                            posLng = 103.795801;
                        }
                        else if (centralStr[item].compareTo("Bugis") == 0) {
                            posLat = 1.299217;
                            posLng = 103.855437;
                        }
                        else if (centralStr[item].compareTo("Dhoby Ghaut") == 0) {
                            posLat = 1.298773;
                            posLng = 103.846203;
                        }
                        else if (centralStr[item].compareTo("City Hall") == 0) {
                            posLat = 1.293911;
                            posLng = 103.853718;
                        }
                        else if (centralStr[item].compareTo("Raffles Place") == 0) {
                            posLat = 1.284014;
                            posLng = 103.851476;
                        }
                        else if (centralStr[item].compareTo("Chinatown") == 0) {
                            posLat = 1.284421;
                            posLng = 103.843353;
                        }
                        else if (centralStr[item].compareTo("Clarke Quay") == 0) {
                            posLat = 1.288308;
                            posLng = 103.846682;
                        }
                        else if (centralStr[item].compareTo("Harbour Front") == 0) {
                            posLat = 1.265542;
                            posLng = 103.82163;
                        }
                        else if (centralStr[item].compareTo("Sentosa") == 0) {
                            posLat = 1.249797;
                            posLng = 103.828386;
                        }
                        else if (centralStr[item].compareTo("Tanjong Pagar") == 0) {
                            posLat = 1.2766;
                            posLng = 103.845859;
                        }
                        else if (centralStr[item].compareTo("Bukit Timah") == 0) {
                            posLat = 1.330555;
                            posLng = 103.788917;
                        }
                        else if (centralStr[item].compareTo("Little India") == 0) {
                            posLat = 1.307036;
                            posLng = 103.849674;
                        }
                        else if (centralStr[item].compareTo("Toa Payoh") == 0) {
                            posLat = 1.332553;
                            posLng = 103.847556;
                        }
                        else if (centralStr[item].compareTo("Bishan") == 0) {
                            posLat = 1.350857;
                            posLng = 103.848107;
                        }
                        else {
                            // "Back.." returns to the top-level dialog without refreshing the list
                            // or changing the position.
                            showDialog(DIALOG_NEARBY_ID);
                            return;
                        }
                        // With posLat/posLng set, LATLNG_MODE runs the distance query on a
                        // background thread.
                        setListHighlightCurrentDay(LATLNG_MODE);
                    }
                });
                break;
            case DIALOG_NORTH:
                builder.setItems(northStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        findViewById(R.id.TableRow02).setVisibility(View.VISIBLE);
                        // Same label-to-coordinate pattern as the central list; "Back.." reaches
                        // the else branch.
                        if (northStr[item].compareTo("Ang Mo Kio") == 0) {
                            posLat = 1.369869;
                            posLng = 103.849601;
                        }
                        else if (northStr[item].compareTo("Hougang") == 0) {
                            posLat = 1.371904;
                            posLng = 103.892386;
                        }
                        else if (northStr[item].compareTo("Kovan") == 0) {
                            posLat = 1.360262;
                            posLng = 103.885066;
                        }
                        else if (northStr[item].compareTo("Punggol") == 0) {
                            posLat = 1.404612;
                            posLng = 103.902088;
                        }
                        else if (northStr[item].compareTo("Sembawang") == 0) {
                            posLat = 1.448953;
                            posLng = 103.820048;
                        }
                        else if (northStr[item].compareTo("Sengkang") == 0) {
                            posLat = 1.391622;
                            posLng = 103.895539;
                        }
                        else if (northStr[item].compareTo("Woodlands") == 0) {
                            posLat = 1.436989;
                            posLng = 103.786509;
                        }
                        else if (northStr[item].compareTo("Yishun") == 0) {
                            posLat = 1.429295;
                            posLng = 103.834997;
                        }
                        else {
                            showDialog(DIALOG_NEARBY_ID);
                            return;
                        }
                        // Reached only after a place matched, so posLat and posLng are both set.
                        setListHighlightCurrentDay(LATLNG_MODE);
                    }
                });
                break;
            case DIALOG_SOUTH:
                builder.setItems(southStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        findViewById(R.id.TableRow02).setVisibility(View.VISIBLE);
                        // Harbour Front, Sentosa and Tanjong Pagar also appear in the central list
                        // and use the same coordinates there.
                        if (southStr[item].compareTo("Harbour Front") == 0) {
                            posLat = 1.265542;
                            posLng = 103.82163;
                        }
                        else if (southStr[item].compareTo("Pasir Pangjang") == 0) {
                            posLat = 1.275996;
                            posLng = 103.791833;
                        }
                        else if (southStr[item].compareTo("Queenstown") == 0) {
                            posLat = 1.294677;
                            posLng = 103.806086;
                        }
                        else if (southStr[item].compareTo("Sentosa") == 0) {
                            posLat = 1.249797;
                            posLng = 103.828386;
                        }
                        else if (southStr[item].compareTo("Tanjong Pagar") == 0) {
                            posLat = 1.2766;
                            posLng = 103.845859;
                        }
                        else if (southStr[item].compareTo("Tiong Bahru") == 0) {
                            posLat = 1.286312;
                            posLng = 103.827092;
                        }

                        else {
                            // Returns to the top-level region list.
                            showDialog(DIALOG_NEARBY_ID);
                            return;
                        }
                        setListHighlightCurrentDay(LATLNG_MODE);
                    }
                });
                break;
            case DIALOG_EAST:
                builder.setItems(eastStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        findViewById(R.id.TableRow02).setVisibility(View.VISIBLE);
                        // Same exact-label matching as the other region lists.
                        if (eastStr[item].compareTo("Bedok") == 0) {
                            posLat = 1.324012;
                            posLng = 103.930028;
                        }
                        else if (eastStr[item].compareTo("Changi") == 0) {
                            posLat = 1.353731;
                            posLng = 103.989501;
                        }
                        else if (eastStr[item].compareTo("East Coast Park") == 0) {
                            posLat = 1.305666;
                            posLng = 103.929877;
                        }
                        else if (eastStr[item].compareTo("Katong") == 0) {
                            posLat = 1.305782;
                            posLng = 103.904321;
                        }
                        else if (eastStr[item].compareTo("Pasir Ris") == 0) {
                            posLat = 1.373052;
                            posLng = 103.949106;
                        }
                        else if (eastStr[item].compareTo("Tampines") == 0) {
                            posLat = 1.353160;
                            posLng = 103.945216;
                        }
                        else {
                            showDialog(DIALOG_NEARBY_ID);
                            return;
                        }
                        // Loads carparks around the chosen east-side point with the current day's
                        // rate column.
                        setListHighlightCurrentDay(LATLNG_MODE);
                    }
                });
                break;
            case DIALOG_WEST:
                builder.setItems(westStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        findViewById(R.id.TableRow02).setVisibility(View.VISIBLE);
                        // Same exact-label matching as the other region lists; labels must match
                        // the westStr entries character for character.
                        if (westStr[item].compareTo("Bukit Batok") == 0) {
                            posLat = 1.349066;
                            posLng = 103.749531;
                        }
                        else if (westStr[item].compareTo("Chao Chu Kang") == 0) {
                            posLat = 1.385380;
                            posLng = 103.744563;
                        }
                        else if (westStr[item].compareTo("Clementi") == 0) {
                            posLat = 1.315257;
                            posLng = 103.765272;
                        }
                        else if (westStr[item].compareTo("Jurong") == 0) {
                            posLat = 1.333104;
                            posLng = 103.742412;
                        }
                        else if (westStr[item].compareTo("Lim Chu Kang") == 0) {
                            posLat = 1.429900;
                            posLng = 103.720621;
                        }
                        else {
                            showDialog(DIALOG_NEARBY_ID);
                            return;
                        }
                        // Loads carparks around the chosen west-side point.
                        setListHighlightCurrentDay(LATLNG_MODE);
                    }
                });
                break;
        }


        return builder.create();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case Utils.LOCATION_PERMISSION_REQUEST: {
                // When the location permission is granted nothing more happens here, and the user
                // picks "Current Position" again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                else {
                    // Denial shows a toast only; the list is not touched.
                    Toast.makeText(this, "Please enable location permission to use this feature!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The first button gets the selected shape and the other three the plain shape; callers always
     * pass all four rate buttons, so exactly one stays highlighted.
     */
    private void highlightSelectedBtn(Button selectedBtn, Button unselected1, Button unselected2, Button unselected3) {
        selectedBtn.setBackgroundDrawable(SgSytaLor.this.
                getResources().
                getDrawable(R.drawable.button_shape2));
        unselected1.setBackgroundDrawable(SgSytaLor.this.
                getResources().
                getDrawable(R.drawable.button_shape));
        unselected2.setBackgroundDrawable(SgSytaLor.this.
                getResources().
                getDrawable(R.drawable.button_shape));
        unselected3.setBackgroundDrawable(SgSytaLor.this.
                getResources().
                getDrawable(R.drawable.button_shape));
    }

    /**
     * Rebuilds the list from a LIKE search on Address or Name and shows the given rate column as
     * the second line. For example, with tempTextStore "king's" the condition becomes Address LIKE
     * '%king''s%' OR Name LIKE '%king''s%'.
     */
    @SuppressWarnings("deprecation")
    private void setMainListViewWithRates(String timeColumn_ratesTimePref) {
        if (this.cursorForNormal != null) {
            // The old search cursor is closed before it is replaced, so only the cursor bound to
            // the current adapter stays open.
            this.cursorForNormal.close();
        }
        // Escape single quotes so the search text cannot break out of the SQL string literal
        String searchText = this.tempTextStore == null ? "" : this.tempTextStore.replace("'", "''");
        this.cursorForNormal = this.myDbHelper
                .getCursorByQuery("Address LIKE '%" + searchText + "%' OR Name LIKE '%"
                        + searchText + "%'");

        // The five-argument SimpleCursorAdapter constructor is deprecated, which is why the method
        // suppresses deprecation warnings; Name goes to text1 and the chosen rate column to text2.
        this.mainListViewCursorAdapter = new SimpleCursorAdapter(this,
                android.R.layout.two_line_list_item, this.cursorForNormal, new String[] {
                "Name", timeColumn_ratesTimePref },
                new int[] { android.R.id.text1, android.R.id.text2 });

        // A null cursor and an empty one both show the no-carparks label; INVISIBLE hides the
        // label but keeps its space in the layout.
        if (this.cursorForNormal != null) {
            if (this.cursorForNormal.getCount() <= 0) {
                this.txtZeroCarparks.setVisibility(View.VISIBLE);
            } else {
                this.txtZeroCarparks.setVisibility(View.INVISIBLE);
            }
        } else {
            this.txtZeroCarparks.setVisibility(View.VISIBLE);
        }

        this.listCarparks.setAdapter(this.mainListViewCursorAdapter);
    }

    @SuppressWarnings("deprecation")
    private void setMainListViewWithExistingNearbyRates(String timeColumn_ratesTimePref) {
        // Rebinds the current nearby cursor with another rate column without querying again, so
        // the no-carparks label from the last nearby load still applies; a null cursor gives an
        // empty list.
        this.mainListViewCursorAdapter = new SimpleCursorAdapter(this,
                android.R.layout.two_line_list_item, this.cursorForListNearby, new String[] {
                "Name", timeColumn_ratesTimePref },
                new int[] { android.R.id.text1, android.R.id.text2 });

        this.listCarparks.setAdapter(this.mainListViewCursorAdapter);
    }

    /**
     * Lists carparks around the device's location: it needs a network connection, stores the rate
     * column for the listener, and registers one listener with both the network and GPS providers.
     * The listener stays registered, so after the first fix another fix at least 1000 m away
     * refreshes the list again.
     */
    @SuppressWarnings("deprecation")
    private void setMainListViewWithNearbyRates(String rates) {
        if (Utils.chkConnectionStatus(this) == false) {
            Toast.makeText(this,
                    "Please enable WIFI/Mobile 3G network/GPS", Toast.LENGTH_LONG).show();
        } else {
            // Stored in a field rather than captured, because the listener reads it only when a
            // fix arrives.
            this.ratesForListNearby = rates;

            // The previous listener is removed first, so only the new one gets fixes.
            if (this.locationListener != null) {
                // Without removing the previous listener, both old and new listeners would keep
                // receiving fixes and rebuilding the list.
                this.locationManager.removeUpdates(this.locationListener);
            }
            this.locationListener = new LocationListener() {
                // Runs on the main thread that registered the listener, so the distance query
                // below runs on the UI thread too.
                public void onLocationChanged(Location location) {
                    Log.i("Call back succeeded",
                            "Location Listener On location changed");

                    SgSytaLor.this.posLat = location.getLatitude();
                    SgSytaLor.this.posLng = location.getLongitude();

                    SgSytaLor.this.cursorForListNearby = myDbHelper
                            .getListOfCarparksWithinPosition(SgSytaLor.this.posLat, SgSytaLor.this.posLng, nearby_dist);

                    // Each fix replaces the adapter and cursor with results around the new
                    // position.
                    SgSytaLor.this.mainListViewCursorAdapter = new SimpleCursorAdapter(
                            SgSytaLor.this,
                            android.R.layout.two_line_list_item,
                            SgSytaLor.this.cursorForListNearby,
                            new String[] { "Name", ratesForListNearby },
                            new int[] { android.R.id.text1,
                                    android.R.id.text2 });

                    // A null cursor and an empty one both show the no-carparks label.
                    if (SgSytaLor.this.cursorForListNearby != null) {
                        if (SgSytaLor.this.cursorForListNearby.getCount() <= 0) {
                            SgSytaLor.this.txtZeroCarparks.setVisibility(View.VISIBLE);
                        } else {
                            SgSytaLor.this.txtZeroCarparks.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        SgSytaLor.this.txtZeroCarparks.setVisibility(View.VISIBLE);
                    }

                    hideKeyboard();

                    SgSytaLor.this.listCarparks
                            .setAdapter(SgSytaLor.this.mainListViewCursorAdapter);

                    // The map button becomes available once a nearby result exists, even if it is
                    // empty.
                    if (cursorForListNearby != null) {
                        listNearbyOnMapButton.setVisibility(View.VISIBLE);
                    }
                }

                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                    // Only logged; provider status does not change the list.
                    Log.i("Call back is executed",
                            "Location listener On status changed");
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };

            new Runnable() {
                @SuppressWarnings("deprecation")
                public void run() {
                    while (SgSytaLor.this.posLng == null
                            && SgSytaLor.this.posLat == null
                            && SgSytaLor.this.cursorForListNearby == null) {
                    }
                    SgSytaLor.this.dialog.dismiss();
                }
            };

            // Without fine-location permission no updates are requested; instead a dialog offers
            // the app settings, and the new listener stays assigned but unregistered.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                DialogFragment newFragment = AppSettingsDialogFragment.newInstance("");
                newFragment.show(this.getSupportFragmentManager(), "APP_SETTINGS_DIALOG");
            } else {
                this.locationManager.removeUpdates(locationListener);
                // Arguments are minimum time 0 ms and minimum distance 1000 m; both providers feed
                // the same listener, so whichever fix comes first fills the list.
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 1000, locationListener);
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1000, locationListener);
            }
        }
    }


    /**
     * Lists carparks around a preset coordinate: the progress dialog opens on the UI thread, the
     * distance query runs in the background, and the adapter is built back on the UI thread. The
     * single parameter is the rate column, passed through unchanged as the result.
     */
    private class SetMainListViewWithLatLngAsyncTask extends AsyncTask<String,Void,String> {
        Dialog myProgressDialog;

        @Override
        protected void onPreExecute(){
            // Not cancelable, so the user cannot act on the screen until onPostExecute dismisses
            // it.
            myProgressDialog = ProgressDialog.show(SgSytaLor.this, "Please wait...","Retrieving data...", false,
                    false);
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i("TEST",
                    "Chosen position: " + String.valueOf(SgSytaLor.this.posLat) + ","
                            + String.valueOf(SgSytaLor.this.posLng));

            // Written on the background thread; AsyncTask makes this value visible to
            // onPostExecute on the UI thread.
            SgSytaLor.this.cursorForListNearby = myDbHelper
                    .getListOfCarparksWithinPosition(SgSytaLor.this.posLat,
                            SgSytaLor.this.posLng, nearby_dist);

            // Returned unchanged so onPostExecute knows which rate column to bind.
            return params[0];
        }

        @Override
        protected void onPostExecute(String ratesTimePref){
            SgSytaLor.this.mainListViewCursorAdapter = new SimpleCursorAdapter(
                    SgSytaLor.this,
                    android.R.layout.two_line_list_item,
                    SgSytaLor.this.cursorForListNearby,
                    new String[] { "Name", ratesTimePref },
                    new int[] { android.R.id.text1,
                            android.R.id.text2 });

            // Same no-carparks rule as the other list builders: null or zero rows shows the label.
            if (SgSytaLor.this.cursorForListNearby != null) {
                if (SgSytaLor.this.cursorForListNearby.getCount() <= 0) {
                    SgSytaLor.this.txtZeroCarparks.setVisibility(View.VISIBLE);
                } else {
                    SgSytaLor.this.txtZeroCarparks.setVisibility(View.INVISIBLE);
                }
            } else {
                SgSytaLor.this.txtZeroCarparks.setVisibility(View.VISIBLE);
            }

            hideKeyboard();

            SgSytaLor.this.listCarparks
                    .setAdapter(SgSytaLor.this.mainListViewCursorAdapter);


            // The map button shows once a nearby result exists.
            if (cursorForListNearby != null) {
                listNearbyOnMapButton.setVisibility(View.VISIBLE);
            }

            // Any exception while dismissing is ignored, so the list already set above stays.
            try {
                myProgressDialog.dismiss();
                myProgressDialog = null;
            } catch (Exception e) {
                // nothing
            }

        }

    }


    /**
     * Collects the nearby carparks into parallel arrays and starts the map screen with them: a
     * flat latitude/longitude array, names, and rate summaries. It only runs with a chosen
     * position while isListNearBy is set; otherwise it returns without opening the map.
     */
    private class SetUpMapForShow extends AsyncTask<Void,Void,Void> {
        Dialog myProgressDialog;

        @Override
        protected void onPreExecute(){
            myProgressDialog = ProgressDialog.show(SgSytaLor.this, "Please wait...","Preparing map...", false,
                    false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor ex_cursor = null;
            // Queries again by distance instead of reusing cursorForListNearby, so the cursor
            // bound to the list is not moved or closed.
            if(posLat != null || posLng != null) {
                if (isListNearBy) {
                    ex_cursor = myDbHelper.getListOfCarparksWithinPosition(
                                    posLat,
                                    posLng,
                                    nearby_dist);
                }
            }
            // With no position or outside nearby mode, the map is not opened and only the progress
            // dialog is dismissed.
            if(ex_cursor == null) {
                return null;
            }

            // Names and rates have one slot per carpark, while the coordinate array holds pairs:
            // row k uses index 2k for latitude and 2k+1 for longitude.
            String[]
                    nearbyNameArray = new String[ex_cursor.getCount()],
                    nearbyRatesArray = new String[ex_cursor.getCount()];
            double[] nearbyLatLngArr;
            int i = 0, nearbyNameArr_i;

            // Room for the selected position as the last pair when listing nearby
            if(isListNearBy) {
                // The extra pair holds the chosen position; for example, 3 carparks give a length
                // of 8, with indexes 0 to 5 for the carparks and 6 and 7 for the position.
                nearbyLatLngArr = new double[(ex_cursor.getCount()+1)*2];
            } else {
                nearbyLatLngArr = new double[ex_cursor.getCount()*2];
            }

            if(isListNearBy) {
                nearbyLatLngArr[nearbyLatLngArr.length-2] = posLat;
                nearbyLatLngArr[nearbyLatLngArr.length-1] = posLng;
            }

            if (ex_cursor.getCount()>0) {
                // A fresh cursor starts before the first row, so moveToNext visits every row. i
                // advances by 2 per row, so the third row writes coordinates at 4 and 5 and its
                // name and rates at index 4 / 2 = 2.
                while (ex_cursor.moveToNext()){
                    String
                            post_weekdaysrate = "-",
                            post_weekendrate = "-",
                            pre_weekdaysrate = "-",
                            pre_weekendrate = "-",
                            motoRate = "-";

                    nearbyLatLngArr[i] = ex_cursor.getDouble(ex_cursor.getColumnIndex("Latitude"));
                    nearbyLatLngArr[i + 1] = ex_cursor.getDouble(ex_cursor.getColumnIndex("Longitude"));
                    nearbyNameArr_i = i / 2;
                    // The name is read by column position 1, while the other fields are looked up
                    // by column name.
                    nearbyNameArray[nearbyNameArr_i] = ex_cursor.getString(1);
                    pre_weekdaysrate = ex_cursor.getString((ex_cursor.getColumnIndex("WeekdaysBefore56pm")));
                    post_weekdaysrate = ex_cursor.getString((ex_cursor.getColumnIndex("WeekdaysAfter56pm")));
                    pre_weekendrate = ex_cursor.getString((ex_cursor.getColumnIndex("Sat")));
                    post_weekendrate = ex_cursor.getString((ex_cursor.getColumnIndex("SunPublicHols")));
                    motoRate = ex_cursor.getString((ex_cursor.getColumnIndex("Motorcycle")));

                    // Null or empty rates become "-", so every part of the summary has a visible
                    // value.
                    pre_weekdaysrate = (pre_weekdaysrate == null || pre_weekdaysrate.equals("")) ? "-" : pre_weekdaysrate;
                    post_weekdaysrate = (post_weekdaysrate == null || post_weekdaysrate.equals("")) ? "-" : post_weekdaysrate;
                    pre_weekendrate = (pre_weekendrate == null || pre_weekendrate.equals("")) ? "-" : pre_weekendrate;
                    post_weekendrate = (post_weekendrate == null || post_weekendrate.equals("")) ? "-" : post_weekendrate;
                    motoRate = (motoRate == null || motoRate.equals("")) ? "-" : motoRate;

                    // Five rates joined by <br> in a fixed order: weekday before evening, weekday
                    // after evening, Saturday, Sunday and public holidays, motorcycle. For
                    // example, with only the Saturday rate empty the result is
                    // A<br>B<br>-<br>D<br>E.
                    String ratesBlob =
                            pre_weekdaysrate + "<br>" +
                                    post_weekdaysrate + "<br>" +
                                    pre_weekendrate + "<br>" +
                                    post_weekendrate + "<br>" +
                                    motoRate;

                    nearbyRatesArray[nearbyNameArr_i] = ratesBlob;
                    i = i+2;
                }
            }
            // Closed before starting the map, since every value has already been copied into the
            // arrays.
            ex_cursor.close();

            Intent mapIntent = new Intent(SgSytaLor.this, CarparksMapV2.class);
            mapIntent.putExtra("nearbyLatLngArr", nearbyLatLngArr);
            mapIntent.putExtra("nearbyNameArray", nearbyNameArray);
            // True only after a current-location search; region picks pass false.
            mapIntent.putExtra("drawyouarehere", drawyouarehere);
            mapIntent.putExtra("nearbyRatesArray", nearbyRatesArray);
            startActivity(mapIntent);

            return null;
        }
        @Override
        protected void onPostExecute(Void rates){
            try {
                // Runs after startActivity has been called; any exception while dismissing is
                // ignored.
                myProgressDialog.dismiss();
                myProgressDialog = null;
            } catch (Exception e) {
                // nothing
            }

        }

    }


    /**
     * Maps today's day and hour to a rate code: 1 weekday before 18:00, 2 weekday from 18:00, 3
     * Saturday, 4 Sunday. DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so days 2 to 6 are
     * weekdays; for example, Wednesday (4) at hour 17 gives 1, and at hour 18 gives 2. Only the
     * weekday is checked, so a public holiday on a weekday gets a weekday code.
     */
    private int checkDateTime() {
        Calendar c = new GregorianCalendar();
        int todayDayNumber, todayHourOfDay;

        todayDayNumber = c.get(Calendar.DAY_OF_WEEK);
        // Only 1 and 7 reach this branch from a Gregorian calendar, so the return of 0 is a
        // fallback that leads to the same column as code 1.
        if (todayDayNumber < 2 || todayDayNumber > 6) {
            if (todayDayNumber == 1) {
                return 4; // Sunday/Public Holidays
            }
            else if (todayDayNumber == 7) {
                return 3; // Saturday
            }
            else {
                return 0;
            }
        } else {
            // HOUR_OF_DAY uses the device's local time zone on a 24-hour scale.
            todayHourOfDay = c.get(Calendar.HOUR_OF_DAY);
            if (todayHourOfDay >= 18) {
                // After 6pm, weekdays
                return 2;
            } else {
                // Before 6pm, weekdays
                return 1;
            }
        }
    }

    /**
     * Picks the rate column from checkDateTime, fills the list the way listMode asks, highlights
     * the matching rate button, and finally sets the static mode flags. The flags are set after
     * the list call, but the rate buttons and map task read them only on later clicks.
     */
    private void setListHighlightCurrentDay(int listMode) {
         int currentTimeStatusNumber = checkDateTime();

        currentMode = listMode;

        switch (currentTimeStatusNumber) {
            // Code 0 is handled exactly like code 1, using the weekday-before-evening column.
            case 0:
                if (listMode == SEARCH_MODE) {
                    setMainListViewWithRates("WeekdaysBefore56pm");
                }
                else if (listMode == NEARBY_MODE) {
                    setMainListViewWithNearbyRates("WeekdaysBefore56pm");
                }
                else if (listMode == LATLNG_MODE) {
                    new SetMainListViewWithLatLngAsyncTask().execute("WeekdaysBefore56pm");
                }
                highlightSelectedBtn(
                        this.beforeEveningButton,
                        this.afterEveningButton,
                        this.satButton,
                        this.sunButton
                );
                break;
            // Before 18:00 on a weekday.
            case 1:
                // Before 6pm, weekdays
                if (listMode == SEARCH_MODE) {
                    setMainListViewWithRates("WeekdaysBefore56pm");
                }
                else if (listMode == NEARBY_MODE) {
                    setMainListViewWithNearbyRates("WeekdaysBefore56pm");
                }
                else if (listMode == LATLNG_MODE) {
                    new SetMainListViewWithLatLngAsyncTask().execute("WeekdaysBefore56pm");
                }

                highlightSelectedBtn(
                        this.beforeEveningButton,
                        this.afterEveningButton,
                        this.satButton,
                        this.sunButton
                );
                break;
            case 2:
                // After 6pm, weekdays
                if (listMode == SEARCH_MODE) {
                    setMainListViewWithRates("WeekdaysAfter56pm");
                }
                else if (listMode == NEARBY_MODE) {
                    setMainListViewWithNearbyRates("WeekdaysAfter56pm");
                }
                else if (listMode == LATLNG_MODE) {
                    new SetMainListViewWithLatLngAsyncTask().execute("WeekdaysAfter56pm");
                }
                highlightSelectedBtn(
                        this.afterEveningButton,
                        this.beforeEveningButton,
                        this.satButton,
                        this.sunButton
                );
                break;
            // Saturday uses the Sat column and highlights satButton.
            case 3:
                if (listMode == SEARCH_MODE) {
                    // Sat
                    setMainListViewWithRates("Sat");
                }
                else if (listMode == NEARBY_MODE) {
                    setMainListViewWithNearbyRates("Sat");
                }
                else if (listMode == LATLNG_MODE) {
                    new SetMainListViewWithLatLngAsyncTask().execute("Sat");
                }
                highlightSelectedBtn(
                        this.satButton,
                        this.beforeEveningButton,
                        this.afterEveningButton,
                        this.sunButton
                );
                break;
            case 4:
                // Sunday/Public Holidays
                if (listMode == SEARCH_MODE) {
                    setMainListViewWithRates("SunPublicHols");
                }
                else if (listMode == NEARBY_MODE) {
                    setMainListViewWithNearbyRates("SunPublicHols");
                }
                else if (listMode == LATLNG_MODE) {
                    new SetMainListViewWithLatLngAsyncTask().execute("SunPublicHols");
                }
                highlightSelectedBtn(
                        this.sunButton,
                        this.beforeEveningButton,
                        this.afterEveningButton,
                        this.satButton
                );
                break;
            // checkDateTime returns only 0 to 4, so this branch changes nothing and the mode flags
            // below are still set.
            default:
                break;
        }
        // NEARBY_MODE asks the map to draw the user's position; LATLNG_MODE lists nearby carparks
        // but marks no user position; SEARCH_MODE clears both flags so the rate buttons query by
        // text again.
        if (listMode == NEARBY_MODE) {
            isListNearBy = true;
            drawyouarehere = true;
        }
        else if (listMode == LATLNG_MODE) {
            isListNearBy = true;
            drawyouarehere = false;
        }
        else if (listMode == SEARCH_MODE) {
            isListNearBy = false;
            drawyouarehere = false;
        }
    }

    /**
     * Uses the search box's window token, which works whichever view in this window has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) SgSytaLor.this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                this.autoCompleteCarParkTextView.getWindowToken(), 0);
    }

    private void showTnC(){
        // The try-with-resources block closes the raw resource stream even when reading or showing
        // the dialog fails.
        try (InputStream inputStream = this.getResources().openRawResource(R.raw.tnc_text)) {
            // The buffer is sized from available() and filled with a single read call, so the
            // whole text is expected to arrive in one read.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            // new String(byte[]) decodes with the platform's default charset.
            DialogFragment newFragment = TnCsDialogFragment.newInstance(new String(b));
            newFragment.show(getSupportFragmentManager(), "TNC_DIALOG_FRAG");
        } catch (Exception e) {
            // On any error the exception is only logged and no dialog appears.
            Log.e("TEST", "Error reading tnc_text message", e);
        }
    }

}
