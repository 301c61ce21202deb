/*
 * Lets the user pick an expressway and one of its cameras, fetches the current camera list through
 * GovServices and shows the chosen expressway's cameras in a list. Choosing an expressway starts a
 * new fetch behind a progress dialog, refills the camera spinner from a per-expressway name
 * resource and filters whatever camera list is already held. When onFinishRunningGovService
 * receives the JSON, it rebuilds ltatrafficcameras and filters again. Filtering pairs two parallel
 * resource arrays, camera IDs and camera names, both chosen by the expressway position 0 to 12.
 */
package sg.sytalor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elviLix.R;

/**
 * The activity passes itself to GovServices as the listener, so fetched data comes back to this
 * instance through onFinishRunningGovService.
 */
public class ViewTrafficCameras extends AppCompatActivity implements GovServices.OnEventListener {
    
    protected Toolbar toolbar;
    private GovServices govServices;
    /**
     * Expressway spinner position, meaningful from 0 to 12. It selects both resource arrays in
     * getCamsIndexArray and getCamsNameArray, and the label text in setTxtSelectedExpressway.
     */
    private int selectedExpresswayIndex = 0;
    /**
     * Camera spinner position. It indexes both the ID array and the name array of the current
     * expressway, so it must stay below their length.
     */
    private int selectedCamIndex = 0;
    private ListView listview_expresswaycams;
    /**
     * Cameras parsed from the latest response. It is null until the first response arrives, and
     * while it is null filtering and camera loading return early.
     */
    private ArrayList<TrafficCamera> ltatrafficcameras;
    private Spinner spinnerExpressways;
    private Spinner spinnerSelectedExpresswayCams;
    private Button btnShowSelectedCamera;
    private TextView txtSelectedExpressway;
    private TextView txtSelectedCamera;
    private TextView txtTimeFetched;
    private String asofDate;
    /**
     * Names currently shown in the camera spinner; setTxtSelectedCamera reads it at
     * selectedCamIndex.
     */
    private String[] selectedExpresswayCamsArray;
    private ViewHelper viewHelper;
    /**
     * Created by each reloadTrafficCamerasInfo call and dismissed when a response is handled.
     */
    private ProgressDialog myProgressDialog;
    private int triesCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checktrafficcameras);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewHelper = new ViewHelper(this);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        // Must exist before the listeners below are set, because the first expressway selection
        // calls it.
        govServices = new GovServices(this, this);
                
        listview_expresswaycams = findViewById(R.id.listview_expresswaycams);
        spinnerExpressways = findViewById(R.id.spinnerExpressways);
        spinnerSelectedExpresswayCams = findViewById(R.id.spinnerSelectedExpresswayCams);
        btnShowSelectedCamera = findViewById(R.id.btnShowSelectedCamera);
        txtSelectedExpressway = findViewById(R.id.txtSelectedExpressway);
        txtSelectedCamera = findViewById(R.id.txtSelectedCamera);
        txtTimeFetched = findViewById(R.id.txtTimeFetched);

        spinnerExpressways.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedExpresswayIndex = 0;
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Order matters here. The fetch starts first, then the camera spinner is refilled
                // for pos. The field is set before filtering because onFinishRunningGovService
                // later filters by the field, not by pos. This immediate filter works on the
                // previous response, if any, and runs again when the new response arrives.
                reloadTrafficCamerasInfo();
                addItemsOnSelectedExpresswayCams(pos);
                selectedExpresswayIndex = pos;
                getFilterCamsListAndSetAdapter(selectedExpresswayIndex);
                
            }
            
        });

        spinnerSelectedExpresswayCams.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedCamIndex = 0;
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Stored before loading because loadSelectedTrafficCamera reads the field rather
                // than pos.
                selectedCamIndex = pos;
                loadSelectedTrafficCamera();
            }

        });

        btnShowSelectedCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSelectedTrafficCamera();
            }
        });
    }

    /**
     * The parameter is an expressway position. Outside 0 to 12 the name array is null, and the
     * spinner keeps its previous adapter.
     */
    private void addItemsOnSelectedExpresswayCams(int selectedCamsIndex) {
        selectedExpresswayCamsArray = getCamsNameArray(selectedCamsIndex);
        if(selectedExpresswayCamsArray == null){
            return;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, selectedExpresswayCamsArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectedExpresswayCams.setAdapter(dataAdapter);
    }

    private void reloadTrafficCamerasInfo(){
        // The request starts before the dialog is shown. show is called with cancelable false, and
        // setCancelable(true) then overrides it so the back key can close the dialog. Any
        // exception while showing the dialog is ignored, and the fetch still goes ahead.
        govServices.getTrafficImagesFromLTA();
        try{
            myProgressDialog = new ProgressDialog(ViewTrafficCameras.this);
            myProgressDialog = ProgressDialog.show(ViewTrafficCameras.this,
                    "Please wait...", "Fetching traffic cameras..." , false, false);
            myProgressDialog.setCancelable(true);
        }catch(Exception ex){
        }
    }

    private void setTxtSelectedExpressway(){
        // Relies on the expressways string array having the same order as the spinner positions
        // and the 0 to 12 switches below.
        txtSelectedExpressway.setText(
                getResources().getStringArray(R.array.expressways)[selectedExpresswayIndex]);
    }

    private void setTxtSelectedCamera(){
        // Skips an empty or null name list; otherwise selectedCamIndex is used directly as the
        // index.
        if (selectedExpresswayCamsArray != null && selectedExpresswayCamsArray.length > 0) {
            txtSelectedCamera.setText(selectedExpresswayCamsArray[selectedCamIndex]);
        }
    }

    private void loadSelectedTrafficCamera(){
        int[] filteredCamsIndex = getCamsIndexArray(selectedExpresswayIndex);
        if (filteredCamsIndex == null || ltatrafficcameras == null) {
            return;
        }

        // Scans every fetched camera for the ID at the chosen spinner position. The labels change
        // only when such a camera exists. Duplicate IDs just set the same text again.
        for(int i=0; i < ltatrafficcameras.size(); i++){
            TrafficCamera tCam = ltatrafficcameras.get(i);
            int tCamId = tCam.getTrafficCameraID();
            int tID = filteredCamsIndex[selectedCamIndex];
            if (tCamId == tID) {
                setTxtSelectedExpressway();
                setTxtSelectedCamera();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu4, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // With no parent activity declared, up behaves like back; otherwise it returns to
                // the parent within the same task.
                if (getSupportParentActivityIntent() == null) {
                    onBackPressed();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;
            case R.id.feedback:
                viewHelper.startMail();
                return true;
            case R.id.search:
                viewHelper.gotoSearch();
                return true;
            case R.id.lotsAvailability:
                viewHelper.gotoLotsAvailability();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setCamListAdapter(TrafficCamera[] ltaTCams){
        CamListAdapter adap = new CamListAdapter(this, ltaTCams);
        listview_expresswaycams.setAdapter(adap);
    }

    private void getFilterCamsListAndSetAdapter(int selectedExpresswayID){
        // Nothing to filter before the first response has been parsed.
        if(ltatrafficcameras == null){
            return;
        }

        // Both arrays come from the same expressway position and are read as parallel arrays:
        // entry i of the IDs belongs to entry i of the names.
        int[] filteredCamsIndex = getCamsIndexArray(selectedExpresswayID);
        String[] filteredCamsName = getCamsNameArray(selectedExpresswayID);

        // On a length mismatch the list view keeps its previous adapter.
        if(filteredCamsIndex.length != filteredCamsName.length){
            Log.e("TEST", "Cameras index array length not equal to camera names array length");
            return;
        }
        
        ArrayList<TrafficCamera> lTrafficCameras = new ArrayList<>();
        // The outer loop walks the resource order, so rows follow the resource rather than the
        // response. For example, with IDs {20, 10} and names {"A", "B"}, the fetched camera 10 is
        // copied with name "B" into the second row. IDs missing from the response produce no row,
        // and a repeated camera in the response produces repeated rows.
        for (int i=0; i<filteredCamsIndex.length; i++){
            for (TrafficCamera tCam : ltatrafficcameras){
                int tCamIndex = tCam.getTrafficCameraID();
                if (tCamIndex == filteredCamsIndex[i]){
                    lTrafficCameras.add(new TrafficCamera(tCam.getCameraImgID(), tCam.getTrafficCameraID(), 
                                        tCam.getLatitude(), tCam.getLongitude(), tCam.getImgURL(), filteredCamsName[i], tCam.getTimeFetched()));
                }
            }
        }
        TrafficCamera[] trafficCamArray = new TrafficCamera[lTrafficCameras.size()];
        trafficCamArray = lTrafficCameras.toArray(trafficCamArray);
        setCamListAdapter(trafficCamArray);
    }

    private int[] getCamsIndexArray(int selectedExpresswayID){
        int[] camIndexArray;
        // For example, position 0 yields the ayecamsid array, while position 13 or -1 yields null.
        switch(selectedExpresswayID){
            case 0: camIndexArray = getResources().getIntArray(R.array.ayecamsid); break;
            case 1: camIndexArray = getResources().getIntArray(R.array.bkecamsid); break;
            case 2: camIndexArray = getResources().getIntArray(R.array.ctecamsid); break;
            case 3: camIndexArray = getResources().getIntArray(R.array.ecpcamsid); break;
            case 4: camIndexArray = getResources().getIntArray(R.array.kpecamsid); break;
            case 5: camIndexArray = getResources().getIntArray(R.array.kjecamsid); break;
            case 6: camIndexArray = getResources().getIntArray(R.array.mcecamsid); break;
            case 7: camIndexArray = getResources().getIntArray(R.array.piecamsid); break;
            case 8: camIndexArray = getResources().getIntArray(R.array.slecamsid); break;
            case 9: camIndexArray = getResources().getIntArray(R.array.sentosacamsid); break;
            case 10: camIndexArray = getResources().getIntArray(R.array.tpecamsid); break;
            case 11: camIndexArray = getResources().getIntArray(R.array.tuascamsid); break;
            case 12: camIndexArray = getResources().getIntArray(R.array.woodlandscamsid); break;
            default: camIndexArray = null;
        }
        return camIndexArray;
    }

    private String[] getCamsNameArray(int selectedExpresswayID){
        String[] camNameArray;
        switch(selectedExpresswayID){
            case 0: camNameArray = getResources().getStringArray(R.array.ayecams); break;
            case 1: camNameArray = getResources().getStringArray(R.array.bkecams); break;
            case 2: camNameArray = getResources().getStringArray(R.array.ctecams); break;
            case 3: camNameArray = getResources().getStringArray(R.array.ecpcams); break;
            case 4: camNameArray = getResources().getStringArray(R.array.kpecams); break;
            case 5: camNameArray = getResources().getStringArray(R.array.kjecams); break;
            case 6: camNameArray = getResources().getStringArray(R.array.mcecams); break;
            case 7: camNameArray = getResources().getStringArray(R.array.piecams); break;
            case 8: camNameArray = getResources().getStringArray(R.array.slecams); break;
            case 9: camNameArray = getResources().getStringArray(R.array.sentosacams); break;
            case 10: camNameArray = getResources().getStringArray(R.array.tpecams); break;
            case 11: camNameArray = getResources().getStringArray(R.array.tuascams); break;
            case 12: camNameArray = getResources().getStringArray(R.array.woodlandscams); break;
            default: camNameArray = null;
        }
        return camNameArray;
    }

    @Override
    public void onFinishRunningGovService(JSONObject res){
        Log.i("TEST", res.toString());

        // The dialog is closed before parsing, so a parse error cannot leave it on screen.
        myProgressDialog.dismiss();
        // A fresh list on every response, so cameras from an earlier fetch are not kept.
        ltatrafficcameras = new ArrayList<>();
        
        try {
            JSONArray value = res.getJSONArray("value");
            for (int index=0; index<value.length(); index++) {
                JSONObject currentObj = value.getJSONObject(index);
    
                // CameraID fills both the image ID and the camera ID. If a field is missing, the
                // JSONException stops the loop, but cameras parsed up to that point stay in the
                // list.
                int cameraID = currentObj.getInt("CameraID");
                String img = currentObj.getString("ImageLink");
    
                TrafficCamera tCamera = new TrafficCamera();
                tCamera.setCameraImgID(cameraID);
                tCamera.setTrafficCameraID(cameraID);
                tCamera.setImgURL(img);
    
                ltatrafficcameras.add(tCamera);
            }
        } catch (JSONException e){
            Log.e("TEST", "Error processing traffic images data", e);
        }

        // Re-applies the current expressway filter so the list shows the new data.
        getFilterCamsListAndSetAdapter(selectedExpresswayIndex);
    }

}
