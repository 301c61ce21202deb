/*
 * Plain data holder for one traffic camera: two numeric IDs, its coordinates, the image link, a
 * display name and the fetch time as text. The empty constructor leaves numbers at 0 and strings
 * null. Only the two IDs and the image link have setters; the other fields are fixed by the full
 * constructor.
 */
package sg.sytalor;

/**
 * One LTA traffic camera with its image link; the name comes from the expressway's camera list.
 */
public class TrafficCamera {
    private int cameraImgID;
    private int trafficCameraID;
    private double latitude;
    private double longitude;
    private String imgURL;
    private String camName;
    private String timeFetched;

    public TrafficCamera() {
    }

    /**
     * Every field is stored as given; nothing here checks the coordinates, the link or the time
     * text.
     */
    public TrafficCamera(int cameraImgID, int trafficCameraID, double latitude, double longitude,
                         String imgURL, String camName, String timeFetched) {
        this.cameraImgID = cameraImgID;
        this.trafficCameraID = trafficCameraID;
        this.latitude = latitude;
        this.longitude = longitude;
        this.imgURL = imgURL;
        this.camName = camName;
        this.timeFetched = timeFetched;
    }

    public int getCameraImgID() {
        return cameraImgID;
    }

    public void setCameraImgID(int cameraImgID) {
        this.cameraImgID = cameraImgID;
    }

    public int getTrafficCameraID() {
        return trafficCameraID;
    }

    public void setTrafficCameraID(int trafficCameraID) {
        this.trafficCameraID = trafficCameraID;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getImgURL() {
        return imgURL;
    }

    public void setImgURL(String imgURL) {
        this.imgURL = imgURL;
    }

    public String getCamName() {
        return camName;
    }

    public String getTimeFetched() {
        return timeFetched;
    }
}
