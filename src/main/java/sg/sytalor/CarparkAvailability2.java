/*
 * Displays car park lot availability for four areas and opens a details screen for a tapped car
 * park. `onCreate` starts a fetch through `GovServices` behind a progress dialog, and the refresh
 * button starts another. Each result arrives in `onFinishRunningGovService`, is kept in `results`
 * and is redrawn by `showLotsOfArea` for the current `selectedArea`. That redraw filters the
 * response's "value" array by "Area", sorts the rows by name and binds them to the list. A row tap
 * maps the shown name to a database search term or id, queries `DataBaseHelper` and passes the
 * row's columns to `CarparkDetails` as extras.
 */
package sg.sytalor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elviLix.R;

public class CarparkAvailability2 extends AppCompatActivity implements GovServices.OnEventListener{
	/**
	 * These codes are compared exactly with each entry's "Area" field, and `showLotsOfArea` reacts
	 * only to these four.
	 */
	public final String ORCHARD_CODE = "Orchard";
	public final String HFRONT_CODE = "Harbfront";
	public final String MARINA_CODE = "Marina";
	public final String JURONG_LAKE_CODE = "JurongLakeDistrict";

	private Dialog progressDialog;
	/**
	 * Holds the last fetch response; it stays null until the first callback, or after a callback
	 * that delivers null, and then filtering yields no rows.
	 */
	private JSONObject results;

	private SimpleAdapter simpleAdapter;
	/**
	 * Rebuilt on every filter; the row click reads it by position, so an index matches the list
	 * only while the adapter was built from this same list.
	 */
	private ArrayList<HashMap<String, String>> mylist;

	/**
	 * Starts as Orchard, so the first response shows Orchard rows; only the area buttons change
	 * it.
	 */
	private String selectedArea = ORCHARD_CODE;
	private Button orchardButton, hFrontButton, marinaButton, jurongLakeButton, refreshButton;
	private ListView carparklist;

	private Resources res;
	protected DataBaseHelper myDbHelper;
	protected Toolbar toolbar;
	
	private GovServices govServices;
	private ViewHelper viewHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lotsavailability);
		toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		viewHelper = new ViewHelper(this);

		// ads
		AdView myAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		myAdView.loadAd(adRequest);

		// get API data and display it
		govServices = new GovServices(this, this);

		// Ids
		orchardButton = findViewById(R.id.orchardbtn);
		hFrontButton = findViewById(R.id.hfrontbtn);
		marinaButton = findViewById(R.id.marinabtn);
		jurongLakeButton = findViewById(R.id.juronglakebtn);
		refreshButton = findViewById(R.id.refreshLotsAvail);
		carparklist = findViewById(R.id.carparklist);
		res = getResources();
		final TextView milleniasentosaexplanation = findViewById(R.id.MilleniaSentosaExplanation);
		milleniasentosaexplanation.setVisibility(View.INVISIBLE);

		carparklist.setClickable(true);
		// give the list a component listener
		carparklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// A fresh helper is opened on each click and closed on every return path below;
				// `onDestroy` closes the one from the last click.
				myDbHelper = new DataBaseHelper(CarparkAvailability2.this);
				try {
					myDbHelper.openDataBase();
				} catch (SQLException sqle) {
					throw sqle;
				} catch (Exception ex) {
				}
				// The intent is prepared up front but started only when a cursor comes back.
				Intent intent = new Intent(CarparkAvailability2.this,
						CarparkDetails.class);
				// need to push the carpark details and then switch activity
				if (mylist == null) {
					myDbHelper.close();
					return;
				}
				if (mylist.size() <= 0) {
					myDbHelper.close();
					return;
				}
				// The "carpark" value is the response's "Development" name, which may not match
				// the database's names.
				String carparkCode = mylist.get(index).get("carpark");

				Cursor cursor;
				String sql = "";
				int currID = -1;
				// Each branch rewrites a response name into a term found in the database name; for
				// example, any name containing "VivoCity" becomes "Vivocity", and "Sentosa" only
				// shows a toast because no detail row is looked up for it.
				if (carparkCode.compareTo("The Esplanade") == 0) {
					// special handling for esplanade
					carparkCode = "Esplanade";
				} else if (carparkCode.compareTo("The Atrium@Orchard") == 0) {
					carparkCode = "The Atrium";
				} else if (carparkCode.indexOf("VivoCity") != -1) {
					// special handling for vivocity
					carparkCode = "Vivocity";
				} else if (carparkCode.compareTo("Sentosa") == 0) {
					// no information provided
					Toast toast = Toast.makeText(CarparkAvailability2.this,
							"Please use search bar to find a carpark in Sentosa", Toast.LENGTH_LONG);
					toast.show();
					myDbHelper.close();
					return;
				} else if (carparkCode.compareTo("Mandarin Hotel") == 0) {
					// special handling for the mandarin hotel
					carparkCode = "Mandarin Orchard Singapore";
				} else if (carparkCode.compareTo("The Heeren") == 0) {
					// special handling for this carpark, looked up by id
					currID = 296;
					// An empty code selects the id lookup below instead of the name search.
					carparkCode = "";
				}
				
				if (!carparkCode.equals("")) {
						// quotes in the name are escaped for the query
						sql = "name LIKE '%" + carparkCode.replace("'", "''") + "%'";
						cursor = myDbHelper.getCursorByQuery(sql);
				} else {
					sql = "_id = " + currID;
					cursor = myDbHelper.getCursorByQuery(sql);
				}
				// Columns 1 to 11 are read in table order: name, address, four rate fields,
				// remarks, latitude and longitude as doubles, motorcycle, then height limit.
				if (cursor != null) {
					cursor.moveToFirst();

					intent.putExtra("name", cursor.getString(1));
					intent.putExtra("address", cursor.getString(2));
					intent.putExtra("ratesB4Evening", cursor.getString(3));
					intent.putExtra("ratesAfterEvening", cursor.getString(4));
					intent.putExtra("ratesSat", cursor.getString(5));
					intent.putExtra("ratesSunHol", cursor.getString(6));
					intent.putExtra("remarks", cursor.getString(7));
					intent.putExtra("latitude", cursor.getDouble(8));
					intent.putExtra("longitude", cursor.getDouble(9));
					intent.putExtra("motorcycle", cursor.getString(10));
					intent.putExtra("heightLimit", cursor.getString(11));
					startActivity(intent);
					// The cursor is closed only after its values are copied into the intent.
					cursor.close();
				}
				myDbHelper.close();
			}
		});

		orchardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLotsOfArea(ORCHARD_CODE);
				setSelectedArea(ORCHARD_CODE);
				milleniasentosaexplanation.setVisibility(View.INVISIBLE);
			}
		});
		hFrontButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLotsOfArea(HFRONT_CODE);
				setSelectedArea(HFRONT_CODE);
				milleniasentosaexplanation.setVisibility(View.VISIBLE);
				milleniasentosaexplanation
						.setText("\n* Sentosa carparks consist of:\n"
								+ "1. Tanjong Beach\n" + "2. Palawan\n"
								+ "3. Imbiah\n" + "4. Beach\n");
			}
		});
		marinaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLotsOfArea(MARINA_CODE);
				setSelectedArea(MARINA_CODE);
				milleniasentosaexplanation.setVisibility(View.VISIBLE);
				milleniasentosaexplanation
						.setText("\n* Millenia Singapore carparks consist of:\n"
								+ "1. Centennial Tower\n"
								+ "2. Conrad Centennial\n"
								+ "3. Millenia Walk\n"
								+ "4. Millenia Tower\n"
								+ "5. Ritz Carlton Hotel\n");
			}
		});
		jurongLakeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLotsOfArea(JURONG_LAKE_CODE);
				setSelectedArea(JURONG_LAKE_CODE);
				milleniasentosaexplanation.setVisibility(View.INVISIBLE);
			}
		});
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog shown here is dismissed by the result callback, which also redraws
				// the selected area.
				showProgressDialog();
				govServices.getLotsAvailabilityFromLTA();
			}
		});

		// running the first time
		showProgressDialog();
		// The list stays empty until this first response arrives in `onFinishRunningGovService`.
		govServices.getLotsAvailabilityFromLTA();
	}

	public String getSelectedArea() {
		return selectedArea;
	}

	public void setSelectedArea(String selectedArea) {
		this.selectedArea = selectedArea;
	}

	/**
	 * A name outside the four codes changes neither the buttons nor the list.
	 */
	private void showLotsOfArea(String name) {
		if (name.equals(ORCHARD_CODE)) {
			highlightSelectedBtn(orchardButton, hFrontButton, marinaButton,
					jurongLakeButton);
			filterLotsAvailabilityResults(ORCHARD_CODE);

		} else if (name.equals(MARINA_CODE)) {
			highlightSelectedBtn(marinaButton, orchardButton, hFrontButton,
					jurongLakeButton);
			filterLotsAvailabilityResults(MARINA_CODE);

		} else if (name.equals(HFRONT_CODE)) {
			highlightSelectedBtn(hFrontButton, orchardButton, marinaButton,
					jurongLakeButton);
			filterLotsAvailabilityResults(HFRONT_CODE);

		} else if (name.equals(JURONG_LAKE_CODE)) {
			highlightSelectedBtn(jurongLakeButton, orchardButton, marinaButton,
					hFrontButton);
			filterLotsAvailabilityResults(JURONG_LAKE_CODE);
		}
	}

	/**
	 * For example, an entry with Area "Marina", Development "Marina Square" and AvailableLots 120
	 * becomes the row {carpark: "Marina Square", numlot: "120"} when the code is Marina. When
	 * `results` is null, `mylist` is emptied but the adapter is kept, so earlier rows stay visible
	 * and a click on them stops at the size check.
	 */
	private void filterLotsAvailabilityResults(String code) {
		// arraylist <hashmap<key,value>
		mylist = new ArrayList<HashMap<String, String>>();
		// nothing fetched yet
		if (results == null) {
			return;
		}
		try {
			// A missing field in any entry throws `JSONException`, which skips the sort and
			// adapter update and leaves `mylist` holding only the rows added before it.
			JSONArray objs = results.getJSONArray("value");
			for (int i = 0; i < objs.length(); i++) {
				JSONObject object = objs.getJSONObject(i);
				String area = object.getString("Area");
				String devName = object.getString("Development");
				int availLots = object.getInt("AvailableLots");
				if (area.equals(code)) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("carpark", devName);
					hashMap.put("numlot", String.valueOf(availLots));
					mylist.add(hashMap);
				}
			}

			// Rows are ordered by the "carpark" value so the list reads by car park name.
			HashMapComparator hmComparator = new HashMapComparator("carpark");
			Collections.sort(mylist, hmComparator);
			
			// The "carpark" key fills `col1` and "numlot" fills `col2` of each `rowlayout` row.
			simpleAdapter = new SimpleAdapter(this, mylist, R.layout.rowlayout,
					new String[] { "carpark", "numlot" }, new int[] { R.id.col1,
							R.id.col2 });
			carparklist.setAdapter(simpleAdapter);
		} catch (JSONException e) {
			Log.e("TEST", "Error reading lots availability response", e);
		}
	}

	/**
	 * The chosen button gets `button_shape2` and the other three get `button_shape`, so exactly
	 * one area looks selected.
	 */
	private void highlightSelectedBtn(Button selectedBtn, Button unselected1, Button unselected2,
			Button unselected3) {
		selectedBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_shape2));
		unselected1.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_shape));
		unselected2.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_shape));
		unselected3.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_shape));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// Without a parent activity intent, up acts like back; otherwise it navigates to the
			// parent in the same task.
			if (getSupportParentActivityIntent() == null) {
				onBackPressed();
			} else {
				NavUtils.navigateUpFromSameTask(this);
			}
			return true;
		case R.id.search:
			viewHelper.gotoSearch();
			return true;
		case R.id.trafficcameras:
			viewHelper.gotoTrafficCameras();
			return true;
		case R.id.feedback:
			viewHelper.startMail();
			return true;			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper left by the last row click, if one was made.
		if (myDbHelper != null)
			myDbHelper.close();
	}

	// utility operations
	private void showProgressDialog() {
		// (context, title, message, indeterminate, cancelable)
		progressDialog = ProgressDialog.show(this, "Please wait...",
				"Fetching lots availability...", false, false);
		// The dialog is created non-cancelable and then made cancelable, so the back key can
		// dismiss it; the field keeps only the most recently shown dialog.
		progressDialog.setCancelable(true);
	}

	private void hideProgressDialog() {
		// Relies on `showProgressDialog` having run first, which each fetch path does before
		// calling `GovServices`.
		progressDialog.dismiss();
	}

	@Override
	public void onFinishRunningGovService(JSONObject res) {
		//hide the progress dialog (important)
		hideProgressDialog();
		
		// store result and update the content area
		results = res;
		// The selected area is redrawn from the new response; a null response leaves an empty
		// `mylist`.
		showLotsOfArea(getSelectedArea());
		if (res != null) {
			Log.i("TEST", res.toString());
		}
	}
}
