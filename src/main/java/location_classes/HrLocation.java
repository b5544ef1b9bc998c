package location_classes;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * One location result handed to LocationService(V2).Listener: either a fix (error code 0, with
 * coordinates and an address) or an error code (1 no permission, 2 GPS off, 4 timeout or failure,
 * 5 mock location). Coordinates travel as "lat,lng" text, the form the result sets and
 * UserInformation.checkLocationOutsideOrg use. An empty instance reads "-1" for coordinates and
 * name, the app's value for "none". Serializable, so it can go into an Intent extra.
 */
public class HrLocation implements Serializable {

    int errorCode = 0;
    double latitude;
    double longitude;
    boolean hasLatLng = false;
    String locationName = "-1";

    /**
     * The raw fix, when the location came from the fused provider. Not serialized.
     */
    public transient Location location;

    public HrLocation() {
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Stores the point and resolves its address with the Geocoder. The lookup blocks; if it fails
     * or finds nothing, the coordinates themselves become the name. Addresses already looked up
     * by LocationServiceV2.setAddressToTextview are taken from its cache.
     */
    public void setLatLng(LatLng latLng, Context context) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.hasLatLng = true;
        this.errorCode = 0;
        this.locationName = getCoordinates();

        String key = latitude + "," + longitude;
        String cached = LocationServiceV2.cachedAddress(key);
        if (cached != null) {
            this.locationName = cached;
            return;
        }
        if (context == null) {
            return;
        }
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0 && addresses.get(0).getAddressLine(0) != null) {
                this.locationName = addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * null when no point is set.
     */
    public LatLng getLatLng() {
        if (!hasLatLng) {
            return null;
        }
        return new LatLng(latitude, longitude);
    }

    /**
     * "lat,lng", or "-1" when no point is set.
     */
    public String getCoordinates() {
        if (!hasLatLng) {
            return "-1";
        }
        return latitude + "," + longitude;
    }

    /**
     * The address line, the coordinates when no address was found, or "-1" when no point is set.
     */
    public String getLocationName() {
        return locationName;
    }

    /**
     * A maps link for the point, or "-1" when no point is set.
     */
    public String getLocationUrl() {
        if (!hasLatLng) {
            return "-1";
        }
        return LocationServiceV2.getLocationUrl(getCoordinates());
    }
}
