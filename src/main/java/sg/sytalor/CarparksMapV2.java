/*
 * Shows a Google Map of car parks handed over by the launching intent, then loads HDB car parks
 * lying within 2000 m of a centre point and draws them as clusters. onCreate asks for the map, and
 * onMapReady builds two cluster managers (HDB and PTE) that share one MarkerManager, draws the
 * intent's points and starts the HDB load. The load first downloads a last-update stamp
 * (DownloadTask mode 1), then either reuses the cached compressed data or downloads fresh data
 * (mode 0); both paths end in mapOutHDBCarparkClusters, which needs hdbCarparksCenter to be set
 * already. onFinishDownloadKeyTask collects two byte arrays in either order, RSA-decrypts one with
 * the other and stores the result, and onFinishRunningGovService appends availability lines to
 * existing item snippets.
 */
package sg.sytalor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.ui.IconGenerator;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elviLix.R;

public class CarparksMapV2 extends AppCompatActivity implements OnMapReadyCallback, DownloadTask.OnEventListener, KeyDownloadTask.OnEventListener, GovServices.OnEventListener{
    protected Toolbar toolbar;
    protected SwitchCompat switch_show_hdb;

    /**
     * Set only in onMapReady; stays null until the map is ready.
     */
    private GoogleMap myMap;
    /**
     * Shared by the map click listener and both cluster managers, so marker clicks reach whichever
     * manager owns the marker.
     */
    MarkerManager markerManager;
    /**
     * Flat coordinate pairs (lat, lng, lat, lng, ...); in list-nearby mode the last pair is the
     * user's current location, not a car park.
     */
    private double[] nearbyLatLngArr;
    /**
     * Indexed by pair number, so the name for the coordinates at index i is at i / 2.
     */
    private String[] nearbyNameArray;
    /**
     * Parallel to nearbyNameArray; each entry is a marker snippet whose rates are separated by
     * "<br>".
     */
    private String[] nearbyRatesArray;
    private boolean drawyouarehere;
    private ClusterManager<CarparkMapItem> hdbClusterManager;
    /**
     * Kept in a field so getAllHDBCarparkMapItems can read back the items added to the manager.
     */
    private Algorithm hdbClusterManagerAlgorithm;
    /**
     * Reference point for the 2000 m HDB filter; set in onMapReady from the single car park or
     * from the current-location pair.
     */
    private LatLng hdbCarparksCenter;
    private static final String HDB_LASTUPDATE_URL =
            "https://drive.google.com/uc?export=download&id=YOUR_HDB_LASTUPDATE_FILE_ID";
    private static final String ENCRYPTED_HDB_CARPARKS_URL =
            "https://drive.google.com/uc?export=download&id=YOUR_ENCRYPTED_HDB_CARPARKS_FILE_ID";
    private static final String COMPRESSED_HDB_CARPARKS_URL =
            "https://drive.google.com/uc?export=download&id=YOUR_COMPRESSED_HDB_CARPARKS_FILE_ID";
    private static final String PTE_KEY_URL =
            "https://drive.google.com/uc?export=download&id=YOUR_PTE_KEY_FILE_ID";
    private static final String ENCRYPTED_SECRETKEY_URL =
            "https://drive.google.com/uc?export=download&id=YOUR_ENCRYPTED_SECRETKEY_FILE_ID";
    /**
     * Private key bytes from KeyDownloadTask mode 0; decryption runs only once this and
     * encryptedSecretKeyBytes are both non-null.
     */
    private byte[] pteKeyBytes;
    private byte[] encryptedSecretKeyBytes;
    /**
     * Filled either by RSA decryption in onFinishDownloadKeyTask or by parsing the string stored
     * in preferences in the cached branch of onFinishDownloadTask.
     */
    private byte[] secretKeyBytes;
    private IconGenerator mIconGenerator;
    private ViewHelper viewHelper;
    private boolean enableClustering = true; // option for developer to turn off clustering
    /**
     * Prefixed to every HDB item title; availability matching strips it to compare against
     * CarParkID, and the info window adapter tests titles for this prefix without its trailing
     * space.
     */
    private final String HDBCARPARKID_LBL = "HDB Car Park No: ";
    private ClusterManager<CarparkMapItem> pteClusterManager;
    /**
     * Kept so getAllPteCarparkMapItems can read back the PTE items.
     */
    private Algorithm pteClusterManagerAlgorithm;
    private boolean enableCarparkAvailability = false; // option for developer to turn on car park availability for PTE carparks and HDB carparks

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carpark_map_v2);
        viewHelper = new ViewHelper(this);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        switch_show_hdb = toolbar.findViewById(R.id.switch_show_hdb);
        mIconGenerator = new IconGenerator(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The rest of the setup waits for onMapReady, because markers and cluster managers need a
        // GoogleMap instance.
        mapFragment.getMapAsync(this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu3, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // do nothing since on car parks map
                return true;

            case R.id.search:
                Intent intent = new Intent(this, SgSytaLor.class);
                startActivity(intent);
                return true;

            case R.id.feedback:
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setData(Uri.parse("mailto:" + "feedback@mail.example?" +
                        "subject=Feedback on SG Parking Ver2&body="));
                startActivity(intent1);
                return true;

            case R.id.lotsAvailability:
                viewHelper.gotoLotsAvailability();
                return true;

            case R.id.trafficcameras:
                viewHelper.gotoTrafficCameras();
                return true;

            // With no parent activity declared this behaves like Back; otherwise it navigates up
            // to the declared parent.
            case android.R.id.home:
                if (getSupportParentActivityIntent() == null) {
                    onBackPressed();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;
        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Without a map nothing below can be set up, so the method exits early.
        if (map == null) return;
        myMap = map;

        // The map accepts only one marker click listener, so the MarkerManager is installed here
        // and then handed to both cluster managers.
        myMap.setOnMarkerClickListener(markerManager = new MarkerManager(myMap));

        hdbClusterManager = new ClusterManager<>(this, myMap, markerManager);
        // Consuming the click stops the default behaviour of centring the camera and opening an
        // info window for the cluster marker.
        hdbClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<CarparkMapItem>() {
            @Override
            public boolean onClusterClick(Cluster<CarparkMapItem> cluster) {
                return true; // return true so event is consumed and default action is not invoked
            }
        });
        hdbClusterManager.setRenderer(new CustomClusterRenderer(this, myMap,
                hdbClusterManager, CustomClusterRenderer.HDB_CP_MODE));
        // A non-hierarchical distance-based algorithm groups nearby items into a cluster at each
        // zoom level.
        hdbClusterManagerAlgorithm = new NonHierarchicalDistanceBasedAlgorithm<CarparkMapItem>();
        hdbClusterManager.setAlgorithm(hdbClusterManagerAlgorithm);

        pteClusterManager = new ClusterManager<>(this, myMap, markerManager);
        pteClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<CarparkMapItem>() {
            @Override
            public boolean onClusterClick(Cluster<CarparkMapItem> cluster) {
                return true; // return true so event is consumed and default action is not invoked
            }
        });
        pteClusterManager.setRenderer(new CustomClusterRenderer(this,
                myMap, pteClusterManager, CustomClusterRenderer.PTE_CP_MODE));
        pteClusterManagerAlgorithm =
                new NonHierarchicalDistanceBasedAlgorithm<CarparkMapItem>();
        pteClusterManager.setAlgorithm(pteClusterManagerAlgorithm);

        // The map takes only one idle listener, so both managers are told here, which lets each
        // re-cluster after zooming or panning.
        myMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                hdbClusterManager.onCameraIdle();
                pteClusterManager.onCameraIdle();
            }
        });

        // Chooses the info window contents by marker title: cluster markers have no title, the
        // current-location marker has an empty one, HDB items start with the HDB label, and
        // everything else gets the PTE rates layout.
        myMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            public View getInfoContents(Marker marker) {
                // A null return from getInfoContents, with getInfoWindow also returning null,
                // makes the map draw its default info window.
                if (marker != null && marker.getTitle() == null) {
                    Log.i("TEST", "Cluster clicked");
                    return null;
                }

                // The current-location marker is drawn with title "" in the list-nearby branch
                // below.
                if(marker != null && marker.getTitle() != null &&
                        marker.getTitle().equals("")) {
                    Log.i("TEST", "Current location marker clicked");
                    return null;
                }

                // HDB snippets hold address and parking details joined by newlines, so they go
                // into a single snippet view rather than the rate fields.
                if (marker != null && marker.getTitle() != null &&
                        marker.getTitle().startsWith("HDB Car Park No:")) {
                    // Getting view from the layout file for HDB carparks info window
                    View v = getLayoutInflater().inflate(R.layout.hdb_infowindow, null);

                    // Getting reference to the TextView to set carparkNoSystem
                    TextView titleUi = v.findViewById(R.id.title);
                    titleUi.setText(marker.getTitle());

                    // Getting reference to the TextView to set snippet
                    TextView snippetUi = v.findViewById(R.id.snippet);
                    snippetUi.setText(marker.getSnippet());

                    return v;
                }

                // Getting view from the layout file for info window
                View v = getLayoutInflater().inflate(R.layout.custom_mapv2infowindow, null);

                // Getting reference to the TextView to set carparkNoSystem
                TextView titleUi = v.findViewById(R.id.title);
                titleUi.setText(marker.getTitle());

                // Rates are stored in the snippet, separated by <br>
                String ratesFromSnippet = marker.getSnippet();

                // The snippet must split into at least five parts, for example
                // "a<br>b<br>c<br>d<br>e" fills the weekday-before-evening, weekday-after-evening,
                // Saturday, Sunday and motorcycle fields in that order; fewer parts would throw
                // ArrayIndexOutOfBoundsException.
                if(ratesFromSnippet != null) {
                    String[] ratesArr = ratesFromSnippet.split("<br>");
                    TextView wkDayBeforeEveningRateTxt = v.findViewById(R.id.wkDayBeforeEveningRateTxt);
                    TextView wkDayAfterEveningRateTxt = v.findViewById(R.id.wkDayAfterEveningRateTxt);
                    TextView satRateTxt = v.findViewById(R.id.satRateTxt);
                    TextView sunRateTxt = v.findViewById(R.id.sunRateTxt);
                    TextView motorcycleRateTxt = v.findViewById(R.id.motorcycleRateTxt);
                    wkDayBeforeEveningRateTxt.setText(ratesArr[0]);
                    wkDayAfterEveningRateTxt.setText(ratesArr[1]);
                    satRateTxt.setText(ratesArr[2]);
                    sunRateTxt.setText(ratesArr[3]);
                    motorcycleRateTxt.setText(ratesArr[4]);
                } else {
                    // Without a snippet the rate headers and fields are hidden, so only the title
                    // shows.
                    hideHeadersInfoWindow(v);
                }

                // Returning the view containing info window contents
                return v;
            }

            // Returning null keeps the default window frame and puts getInfoContents' view inside
            // it.
            public View getInfoWindow(Marker marker) {
                return null;
            }

        });

        // Making the Window clickable
        // Setting an info window click listener for Google Map
        myMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            // Passes the full marker title; for HDB items this includes the HDB label prefix, and
            // for the current-location marker it is "".
            public void onInfoWindowClick(Marker marker){
                viewHelper.goToCarparkDetails(marker.getTitle());
            }
        });

        // Get the latlng of the nearby carparks and draw on the map
        nearbyLatLngArr = getIntent().getDoubleArrayExtra("nearbyLatLngArr");
        nearbyNameArray = getIntent().getStringArrayExtra("nearbyNameArray");
        drawyouarehere = getIntent().getBooleanExtra("drawyouarehere", false);
        nearbyRatesArray = getIntent().getStringArrayExtra("nearbyRatesArray");

        // Show carpark in details view
        if (nearbyLatLngArr.length == 2 && nearbyNameArray.length == 1) {
            double carparkLat = nearbyLatLngArr[0];
            double carparkLng = nearbyLatLngArr[1];
            LatLng carparkLatLng = new LatLng(carparkLat, carparkLng);
            hdbCarparksCenter = carparkLatLng;
            Bitmap carparkIcon = mIconGenerator.makeIcon(nearbyNameArray[0]);
            map.addMarker(new MarkerOptions().position(carparkLatLng)
                    .title(nearbyNameArray[0]).snippet(nearbyRatesArray[0]).draggable(false)
                    .icon(BitmapDescriptorFactory.fromBitmap(carparkIcon)));
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(carparkLatLng, 15.0f);
            map.moveCamera(update);
        } else if (SgSytaLor.isListNearBy || CarparkDetails.isListNearBy) {
            // Zoom to the location of the carpark or current location
            for(int i = 0; i < nearbyLatLngArr.length; i+=2) {
                double lat = nearbyLatLngArr[i];
                double lng = nearbyLatLngArr[i+1];
                int nameIndex = i/2;
                // Only the last pair takes this branch; it sets the HDB search centre and the
                // camera.
                if (i == nearbyLatLngArr.length - 2) {
                    LatLng currentLocLatLng = new LatLng(lat, lng);
                    hdbCarparksCenter = currentLocLatLng;
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(currentLocLatLng, 15.0f);
                    map.moveCamera(update);
                    // The empty title is what the info window adapter uses to recognise this
                    // marker.
                    map.addMarker(new MarkerOptions().position(currentLocLatLng).title("")
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                }
                else {
                    // With clustering on, items go to the PTE cluster manager and are drawn by its
                    // renderer; otherwise each gets its own marker with a text icon made from the
                    // name.
                    if (enableClustering) {
                        // Show PTE carparks with clustering
                        CarparkMapItem pteClusterItem = new CarparkMapItem(lat, lng, nearbyNameArray[nameIndex],
                                nearbyRatesArray[nameIndex], "PTE");
                        pteClusterManager.addItem(pteClusterItem);
                    } else {
                        // Show PTE carparks without clustering
                        LatLng pteLatLng = new LatLng(lat, lng);
                        Bitmap carparkIcon = mIconGenerator.makeIcon(nearbyNameArray[nameIndex]);
                        map.addMarker(new MarkerOptions().position(pteLatLng)
                                .title(nearbyNameArray[nameIndex]).snippet(nearbyRatesArray[nameIndex])
                                .icon(BitmapDescriptorFactory.fromBitmap(carparkIcon)));
                    }
                }
            }
        }

        // Runs after the branches above so that hdbCarparksCenter is already set when the HDB data
        // is mapped.
        startCheckGetHDBCarparks();
    }

    @Override
    public void onFinishRunningGovService(JSONObject res) {
        // Items are read from the algorithms once, before the loop, and matching items have their
        // snippets changed in place.
        Collection<CarparkMapItem> hdbCollection = getAllHDBCarparkMapItems();
        Collection<CarparkMapItem> pteCollection = getAllPteCarparkMapItems();

        try {
            JSONArray carParkDetailsArray = res.getJSONArray("value");
            for (int i = 0; i < carParkDetailsArray.length(); i++) {
                JSONObject carParkDetails = carParkDetailsArray.getJSONObject(i);
                String carParkId = carParkDetails.getString("CarParkID");
                String area = carParkDetails.getString("Area");
                String development = carParkDetails.getString("Development");

                if (area.equals("")) {
                    // HDB carpark
                    for (CarparkMapItem hdbCarpark : hdbCollection) {
                        // For example, an item titled "HDB Car Park No: A1" matches CarParkID "A1"
                        // once the label is stripped.
                        if (carParkId.equals(hdbCarpark.getTitle().replace(HDBCARPARKID_LBL, ""))) {
                            String currentSnippet = hdbCarpark.getSnippet();
                            // Appends a new line, so a repeated response for the same car park
                            // adds another availability line instead of replacing the first.
                            String newSnippet = currentSnippet.concat("\n").concat("Availability: " +
                                    carParkDetails.getInt("AvailableLots"));
                            hdbCarpark.setmSnippet(newSnippet);
                        }
                    }
                } else {
                    // PTE carpark
                    for (CarparkMapItem pteCarpark : pteCollection) {
                        if (development.equals(pteCarpark.getTitle())) {
                            String currentSnippet = pteCarpark.getSnippet();
                            String newSnippet = currentSnippet.concat("\n").concat("Availability: " +
                                    carParkDetails.getInt("AvailableLots"));
                            pteCarpark.setmSnippet(newSnippet);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("TEST", "", e);
        }
    }

    /**
     * Hides every header and rate field of the PTE info window layout, used when a marker has no
     * rates snippet.
     */
    private void hideHeadersInfoWindow(View v) {
        TextView beforeEveningHeader = v.findViewById(R.id.beforeEveningHeader);
        TextView afterEveningHeader = v.findViewById(R.id.afterEveningHeader);
        TextView satHeader = v.findViewById(R.id.satHeader);
        TextView sunHeader = v.findViewById(R.id.sunHeader);
        TextView motorcycleHeader = v.findViewById(R.id.motorcycleHeader);
        beforeEveningHeader.setVisibility(View.GONE); afterEveningHeader.setVisibility(View.GONE);
        satHeader.setVisibility(View.GONE); sunHeader.setVisibility(View.GONE);
        motorcycleHeader.setVisibility(View.GONE);
        TextView wkDayBeforeEveningRateTxt = v.findViewById(R.id.wkDayBeforeEveningRateTxt);
        TextView wkDayAfterEveningRateTxt = v.findViewById(R.id.wkDayAfterEveningRateTxt);
        TextView satRateTxt = v.findViewById(R.id.satRateTxt);
        TextView sunRateTxt = v.findViewById(R.id.sunRateTxt);
        TextView motorcycleRateTxt = v.findViewById(R.id.motorcycleRateTxt);
        wkDayBeforeEveningRateTxt.setVisibility(View.GONE); wkDayAfterEveningRateTxt.setVisibility(View.GONE);
        satRateTxt.setVisibility(View.GONE); sunRateTxt.setVisibility(View.GONE);
        motorcycleRateTxt.setVisibility(View.GONE);
    }

    /**
     * Turns the stored or downloaded payload into HDB cluster items: Base64 decode, gunzip to
     * JSON, then Gson into an HDBCarpark array.
     */
    private void mapOutHDBCarparkClusters(String compressedCarparksData) {
        try {
            byte[] compressedBytes = Base64.decode(compressedCarparksData, Base64.DEFAULT);
            String json_carparks = Utils.decompressgzip(compressedBytes);
            Gson gson = new Gson();
            HDBCarpark[] carparksFromGson = gson.fromJson(json_carparks, HDBCarpark[].class);

            for (int i = 0; i < carparksFromGson.length; i++) {
                float[] result = new float[3];
                // result[0] receives the distance in metres between the car park and
                // hdbCarparksCenter.
                Location.distanceBetween(carparksFromGson[i].getLatitude(), carparksFromGson[i].getLongitude(), hdbCarparksCenter.latitude, hdbCarparksCenter.longitude, result);

                // Draw carparks on map within 2000 meters radius
                if (result[0] <= 2000) {
                    String snippet = carparksFromGson[i].getAddress() + "\n" +
                            carparksFromGson[i].getCar_park_type() + "\n" +
                            carparksFromGson[i].getType_of_parking_system() + "\nFree Parking: "  +
                            carparksFromGson[i].getFree_parking() + "\nNight Parking after 10.30pm: " +
                            carparksFromGson[i].getNight_parking();
                    // The title is the HDB label plus the car park number, which is what the info
                    // window adapter and availability matching look for.
                    CarparkMapItem hdbClusterItem = new CarparkMapItem(carparksFromGson[i].getLatitude(),
                            carparksFromGson[i].getLongitude(), HDBCARPARKID_LBL + carparksFromGson[i].getCar_park_no(),
                            snippet, "HDB");
                    hdbClusterManager.addItem(hdbClusterItem);
                }
            }
            // Clustering runs once after all items are added rather than after each one.
            hdbClusterManager.cluster();

            // Show car park availability
            if (enableCarparkAvailability) {
                GovServices govServices = new GovServices(this, this);
                govServices.getLotsAvailabilityFromLTA();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error showing HDB carparks", Toast.LENGTH_LONG).show();
            SharedPreferenceHelper.setHDBLastUpdatePref(this, "");
            e.printStackTrace();
        }
    }

    private void startCheckGetHDBCarparks() {
        // Mode 1 routes the downloaded last-update stamp to the mode 1 case of
        // onFinishDownloadTask.
        DownloadTask hdbCarparksLastUpdateDownloadTask = new DownloadTask(CarparksMapV2.this, 1);
        hdbCarparksLastUpdateDownloadTask.execute(HDB_LASTUPDATE_URL);
    }

    @Override
    public void onFinishDownloadTask(String downloadedString, int mode) {
        switch (mode) {
            case 0:
                // downloadedString contains compressed HDB carparks JSON data
                SharedPreferenceHelper.setHDBParkingPref(this, downloadedString);
                mapOutHDBCarparkClusters(downloadedString);
                break;
            case 1:
                // Check if HDB carpark lastupdate the same as stored in local pref
                int checkDateFromRemote = Utils.checkIfDate1LaterThanDate2(downloadedString,
                        SharedPreferenceHelper.getMyHDBLastUpdateDatePref(this), "yyyy-MM-dd HH:mm:ss");
                // The cached data is used unless the comparison returns -1 or 1; those two results
                // start a fresh download instead.
                if (checkDateFromRemote != -1 && checkDateFromRemote != 1) {
                    Log.i("TEST", "Use cached HDB carparks");
                    // Populate secret key from local pref
                    String secretKeyLocal = SharedPreferenceHelper.getSecretKeyPref(this);
                    if(secretKeyLocal != null && !secretKeyLocal.equals("")) {
                        // Convert array string back to bytes
                        String byteValues = secretKeyLocal.substring(1, secretKeyLocal.length() - 1);
                        String[] byteStrings = byteValues.split(", ");
                        secretKeyBytes = new byte[byteStrings.length];
                        for (int i = 0; i < byteStrings.length; i++) {
                            secretKeyBytes[i] = Byte.parseByte(byteStrings[i]);
                        }
                    }
                    // Use locally stored HDB carparks data
                    String compressedCarparksData = SharedPreferenceHelper.getHDBParkingPref(this);
                    mapOutHDBCarparkClusters(compressedCarparksData);
                } else {
                    // Update local pref with latest HDB last update date
                    SharedPreferenceHelper.setHDBLastUpdatePref(this, downloadedString);
                    Toast.makeText(this , "Start downloading HDB carparks", Toast.LENGTH_LONG).show();
                    // Download the latest HDB carparks
                    DownloadTask downloadDataTask = new DownloadTask(CarparksMapV2.this, 0);
                    downloadDataTask.execute(COMPRESSED_HDB_CARPARKS_URL);
                }

                break;
        }
    }

    @Override
    public void onFinishDownloadKeyTask(byte[] downloadedBytes, int mode) {
        switch(mode) {
            case 0:
                pteKeyBytes = downloadedBytes;
                break;
            case 1:
                encryptedSecretKeyBytes = downloadedBytes;
                break;
        }

        // Only when both arrays have arrived does decryption run; since the fields are never
        // cleared, any later call repeats it.
        if(pteKeyBytes != null && encryptedSecretKeyBytes != null) {
            try {
                // Decrypt encrypted secret key
                // PTE carpark key to pkcs8 key spec.
                PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(pteKeyBytes);

                // generate private key
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PrivateKey privKey = keyFactory.generatePrivate(privKeySpec);

                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privKey);
                secretKeyBytes = cipher.doFinal(encryptedSecretKeyBytes);

                // Store secret key in shared preferences
                SharedPreferenceHelper.setSecretKeyPref(this, Arrays.toString(secretKeyBytes));

                Log.i("TEST", "Start downloading HDB carparks");
                Toast.makeText(this , "Start downloading HDB carparks", Toast.LENGTH_LONG).show();

                // Start downloading encrypted HDB carparks
                DownloadTask downloadCarparksTask = new DownloadTask(CarparksMapV2.this, 0);
                downloadCarparksTask.execute(ENCRYPTED_HDB_CARPARKS_URL);
            } catch(Exception ex) {
                Log.e("TEST", "", ex);
            }
        }
    }

    /**
     * Reads items from the algorithm set on the HDB manager, so only items added through
     * hdbClusterManager are returned.
     */
    private Collection<CarparkMapItem> getAllHDBCarparkMapItems() {
        return hdbClusterManagerAlgorithm.getItems();
    }

    /**
     * Same as the HDB getter, but for items added through pteClusterManager.
     */
    private Collection<CarparkMapItem> getAllPteCarparkMapItems() {
        return pteClusterManagerAlgorithm.getItems();
    }
}
