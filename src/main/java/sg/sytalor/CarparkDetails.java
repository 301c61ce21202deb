/*
 * Shows one carpark's details, taken entirely from extras on the launching intent, and offers
 * three actions below a banner ad. Report-error opens a mail composer, see-on-map sends this
 * single carpark to CarparksMapV2, and nearby-this runs SetUpMapForShow to query carparks around
 * this carpark's position and open the same map with parallel arrays. The DataBaseHelper is opened
 * in onCreate, read by the background task and closed in onDestroy. Menu items other than home and
 * settings are handed to ViewHelper.
 */
package sg.sytalor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import sg.elviLix.R;

public class CarparkDetails extends AppCompatActivity {

	protected Toolbar toolbar;

	protected DataBaseHelper myDbHelper;

	protected TextView NameTextView;
	protected TextView AddressTextView;
	protected TextView BeforeEveningRatesTextView;
	protected TextView AfterEveningRatesTextView;
	protected TextView SatRatesTextView;
	protected TextView SunHolRatesTextView;
	protected TextView RemarksInfoTextView;
	protected TextView MotorcycleInfoTextView;
	protected TextView HeightLimitInfoTextView;

	/**
	 * Set to true when the nearby list is requested and never set back to false in this class;
	 * being static, the value outlives this activity instance.
	 */
	public static boolean isListNearBy = false;
	/**
	 * Radius in kilometres passed to getListOfCarparksWithinPosition.
	 */
	private float nearby_dist = 2f;
	private ViewHelper viewHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carparkdetails);
		// Built with this activity so the menu handlers can start mail and the other screens from
		// it.
		viewHelper = new ViewHelper(this);
		toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		/*Banner at bottom*/
		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// manually open your database here
		myDbHelper = new DataBaseHelper(this);
		// An SQLException from opening is rethrown, so onCreate fails; any other exception is
		// ignored and the screen still loads with the helper as it is.
		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		} catch (Exception e) {}

		// Each view is filled once from intent extras; a missing string extra gives null and the
		// TextView shows nothing.
		NameTextView = findViewById(R.id.txtViewName);
		AddressTextView = findViewById(R.id.txtViewAddress);
		BeforeEveningRatesTextView = findViewById(R.id.BeforeEveningRatesTextView);
		AfterEveningRatesTextView = findViewById(R.id.AfterEveningRatesTextView);
		SatRatesTextView = findViewById(R.id.SatRatesTextView);
		SunHolRatesTextView = findViewById(R.id.SunHolRatesTextView);
		RemarksInfoTextView = findViewById(R.id.RemarksInfoTextView);
		MotorcycleInfoTextView = findViewById(R.id.MotorcycleInfoTextView);
		HeightLimitInfoTextView = findViewById(R.id.HeightLimitInfoTextView);

		// Show Name
		NameTextView.setText(getIntent().getStringExtra("name"));

		// Show Address
		AddressTextView.setText(getIntent().getStringExtra("address"));

		//Show before evening rates
		BeforeEveningRatesTextView.setText(getIntent().getStringExtra("ratesB4Evening"));

		//Show after evening rates
		AfterEveningRatesTextView.setText(getIntent().getStringExtra("ratesAfterEvening"));

		//Show Sat rates
		SatRatesTextView.setText(getIntent().getStringExtra("ratesSat"));

		//Show Sun & Hol rates
		SunHolRatesTextView.setText(getIntent().getStringExtra("ratesSunHol"));

		//Show Remarks
		RemarksInfoTextView.setText(getIntent().getStringExtra("remarks"));

		//Show Motorcycle
		MotorcycleInfoTextView.setText(getIntent().getStringExtra("motorcycle"));

		//Show HeightLimitInfo
		HeightLimitInfoTextView.setText(getIntent().getStringExtra("heightLimit"));

		Button BtnReportError = findViewById(R.id.BtnReportError);
		Button BtnSeeOnMap = findViewById(R.id.BtnSeeOnMap);
		Button BtnNearbyThis = findViewById(R.id.BtnNearbyThis);

		BtnReportError.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The carpark name goes into the mailto subject as is, with an empty body.
				intent.setData(Uri.parse("mailto:developer@mail.example?subject=Wrong parking rate for " + getIntent().getStringExtra("name") +"&body="));
				startActivity(intent);
			}
		});

		BtnSeeOnMap.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarparkDetails.this, CarparksMapV2.class);
				// The map reads flat latitude/longitude pairs; here there is one pair, defaulting
				// to 0 when an extra is missing.
				intent.putExtra("nearbyLatLngArr", new double[]{getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0)});
				String[] nearbyNameArray = {getIntent().getStringExtra("name")};
				intent.putExtra("nearbyNameArray", nearbyNameArray);
				// Rates are joined with "<br>" in the same order the nearby task uses: weekday
				// before evening, after evening, Saturday, Sunday/holiday, motorcycle. Missing
				// values are not replaced with "-" here.
				String[] nearbyRatesArray = {getIntent().getStringExtra("ratesB4Evening") + "<br>"
								+ getIntent().getStringExtra("ratesAfterEvening") + "<br>"
								+ getIntent().getStringExtra("ratesSat") + "<br>"
								+ getIntent().getStringExtra("ratesSunHol") + "<br>"
								+ getIntent().getStringExtra("motorcycle")};
				intent.putExtra("nearbyRatesArray", nearbyRatesArray);
				startActivity(intent);
			}
		});

		BtnNearbyThis.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				isListNearBy = true;
				// This carpark's own position becomes the centre of the radius search, with 0 for
				// any missing coordinate.
				new SetUpMapForShow().execute(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
			}
		});

	}

	//Action bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu3, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Consumed with no action.
		case R.id.action_settings:
			return true;
		case R.id.feedback:
			viewHelper.startMail();
			return true;
		case R.id.trafficcameras:
			viewHelper.gotoTrafficCameras();
			return true;
		case R.id.search:
			viewHelper.gotoSearch();
			return true;
		case R.id.lotsAvailability:
			viewHelper.gotoLotsAvailability();
			return true;
		case android.R.id.home:
			// Without a declared parent activity, up navigation falls back to a normal back press.
			if (getSupportParentActivityIntent() == null) {
				onBackPressed();
			} else {
				// This activity is part of the application's task, so simply
				// navigate up to the hierarchical parent activity.
				NavUtils.navigateUpFromSameTask(this);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs the radius query off the UI thread; the progress dialog, which the user cannot cancel,
	 * stays up from onPreExecute until onPostExecute.
	 */
	private class SetUpMapForShow extends AsyncTask<Double, Void, Void> {
		Dialog myProgressDialog;

		@Override
		protected void onPreExecute() {
			myProgressDialog = ProgressDialog.show(CarparkDetails.this,
					"Please wait...", "Preparing map...", false, false);
		}

		@Override
		protected Void doInBackground(Double... params) {
			// Returns without opening the map only when both coordinates are null.
			if (params[0] == null && params[1] == null)
				return null;
			double centerLatitude = params[0];
			double centerLongitude = params[1];

			// query the carparks around the given position
			Cursor mCursor = myDbHelper.getListOfCarparksWithinPosition
				(centerLatitude, centerLongitude, nearby_dist);
			// A null cursor ends the task without opening the map; onPostExecute still dismisses
			// the dialog.
			if (mCursor == null)
				return null;

			String[] nearbyNameArray = new String[mCursor.getCount()];
			String[] nearbyRatesArray = new String[mCursor.getCount()];
			// Example: 3 rows give a length of 8, with carpark pairs at indexes 0–5 and the centre
			// at 6 and 7. Carpark row k uses indexes 2k and 2k+1 here and index k in the name and
			// rates arrays.
			double[] nearbyLatLngArr = new double[2 * (mCursor.getCount() + 1)]; // +1 to include the point of center map

			// the last slot holds the center point, shifted slightly
			nearbyLatLngArr[nearbyLatLngArr.length - 2] = centerLatitude - 0.00005;
			nearbyLatLngArr[nearbyLatLngArr.length - 1] = centerLongitude - 0.00005;

			// Plot out the other numbers and corresponding names
			int i = 0; // for the normal values of latlngs
			// i and nameIndex always advance together, so they index the same row in all three arrays.
			int nameIndex = 0;	// index into the name and rates arrays
			// With zero rows the name and rates arrays stay empty and the coordinate array holds
			// only the centre pair.
			if (mCursor.getCount() > 0) {
				while (mCursor.moveToNext()) {
					// Coordinates and rates are read by column name, but the name comes from
					// column position 1 of the query result.
					nearbyLatLngArr[i*2] = mCursor.getDouble(mCursor.getColumnIndex("Latitude"));
					nearbyLatLngArr[i*2+1] = mCursor.getDouble(mCursor.getColumnIndex("Longitude"));
					nearbyNameArray[nameIndex] = mCursor.getString(1);
					Log.v("Latitude/Longitude/Name", nearbyLatLngArr[i*2] + "," + nearbyLatLngArr[i*2+1] + "," + nearbyNameArray[nameIndex]);
					String BeforeEveningRatesInfoStr = (mCursor
						.getString(mCursor.getColumnIndex("WeekdaysBefore56pm")));
					String AfterEveningRatesInfoStr = (mCursor
						.getString(mCursor.getColumnIndex("WeekdaysAfter56pm")));
					String SatRatesInfoStr = (mCursor
						.getString(mCursor.getColumnIndex("Sat")));
					String SunHolRatesInfoStr = (mCursor
						.getString(mCursor.getColumnIndex("SunPublicHols")));
					String MotorcycleInfoStr = (mCursor
						.getString(mCursor.getColumnIndex("Motorcycle")));
					// A null or empty rate becomes "-", so each of the five parts always has
					// visible text in the joined string.
					if (BeforeEveningRatesInfoStr == null || BeforeEveningRatesInfoStr
						.equals(""))
						BeforeEveningRatesInfoStr = "-";
					if (AfterEveningRatesInfoStr == null || AfterEveningRatesInfoStr
						.equals(""))
						AfterEveningRatesInfoStr = "-";
					if (SatRatesInfoStr == null || SatRatesInfoStr.equals(""))
						SatRatesInfoStr = "-";
					if (SunHolRatesInfoStr == null || SunHolRatesInfoStr.equals(""))
						SunHolRatesInfoStr = "-";
					if (MotorcycleInfoStr == null || MotorcycleInfoStr.equals(""))
						MotorcycleInfoStr = "-";
					// Same "<br>" order as the see-on-map button, so the map handles both the same
					// way.
					nearbyRatesArray[nameIndex] = BeforeEveningRatesInfoStr + "<br>"
						+ AfterEveningRatesInfoStr + "<br>"
						+ SatRatesInfoStr + "<br>"
						+ SunHolRatesInfoStr + "<br>"
						+ MotorcycleInfoStr;
					i++;
					nameIndex++;
				}
			}
			// Closed after all rows are copied into the arrays, before the map starts.
			mCursor.close();

			Intent myIntent = new Intent(CarparkDetails.this, CarparksMapV2.class);
			myIntent.putExtra("nearbyLatLngArr", nearbyLatLngArr);
			myIntent.putExtra("nearbyNameArray", nearbyNameArray);
			myIntent.putExtra("nearbyRatesArray", nearbyRatesArray);
			// Tells the map not to draw a "you are here" marker for this view.
			myIntent.putExtra("drawyouarehere", false);

			// The map is started from the background thread, before onPostExecute dismisses the
			// dialog.
			startActivity(myIntent);

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				// Any exception thrown while dismissing the dialog is ignored.
				myProgressDialog.dismiss();
				myProgressDialog = null;
			} catch (Exception e) {
				// nothing
			}
		}
	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Closes the helper opened in onCreate; the null check covers the case where it was never
    	// created.
    	if (myDbHelper != null)
			myDbHelper.close();
    }
}
