/*
 * Data holder for one HDB car park. Gson fills the private fields by reflection, matching JSON
 * keys to field names exactly, so the snake_case names must stay as they are; the getters only
 * read the fields. A key missing from the JSON leaves a String field null and a double field 0.0.
 */
package sg.sytalor;

/**
 * One HDB car park of the HDB data, as Gson reads it.
 */
public class HDBCarpark {
    private String car_park_no;
    private String address;
    private double latitude;
    private double longitude;
    private String car_park_type;
    private String type_of_parking_system;
    private String free_parking;
    private String night_parking;

    public String getCar_park_no() {
        return car_park_no;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCar_park_type() {
        return car_park_type;
    }

    public String getType_of_parking_system() {
        return type_of_parking_system;
    }

    public String getFree_parking() {
        return free_parking;
    }

    public String getNight_parking() {
        return night_parking;
    }
}
