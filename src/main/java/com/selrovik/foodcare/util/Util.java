package com.selrovik.foodcare.util;

import com.google.android.gms.maps.model.LatLng;
import com.selrovik.foodcare.model.Coordinate;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: date parsing and formatting, distances in miles and address geocoding.
 */
public class Util {

    /**
     * Geocoder the encoded address is appended to. The system property foodcare.geocoder.url
     * replaces it.
     */
    public static final String GEOCODER_URL = "https://maps.googleapis.com/maps/api/geocode/json?address=";

    public static final double EARTH_RADIUS_MILES = 3958.8;

    /**
     * Display formats for event strings in yyyy-MM-dd HH:mm:ss; a time of 00:00:00 means the
     * event has no time of day.
     */
    static final String EVENT_DATE_ONLY_FORMAT = "MMMM dd, yyyy";
    static final String EVENT_DATE_TIME_FORMAT = "MMMM dd, yyyy hh:mm a";

    /**
     * Returns null for a null string or one that does not start with a date in the format.
     */
    public static Date dateFromString(String date, String format) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(format, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Returns "" for a null date, so a failed parse shows as empty text.
     */
    public static String stringFromDate(Date date, String format) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    /**
     * Display format for an event date string in yyyy-MM-dd HH:mm:ss: the date alone when the
     * time is 00:00:00, else the date with the time.
     */
    public static String getDateFormatForEvent(String date) {
        if (date != null && date.trim().endsWith(" 00:00:00")) {
            return EVENT_DATE_ONLY_FORMAT;
        }
        return EVENT_DATE_TIME_FORMAT;
    }

    /**
     * Great-circle distance in miles.
     */
    public static double getDistance(LatLng from, LatLng to) {
        return haversineMiles(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    /**
     * Great-circle distance in miles.
     */
    public static float distanceBetweenTwoCoordinates(double lat1, double lng1, double lat2, double lng2) {
        return (float) haversineMiles(lat1, lng1, lat2, lng2);
    }

    static double haversineMiles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_RADIUS_MILES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Looks the URL-encoded address up with the geocoder, with a blocking HTTP GET, so it must run
     * off the UI thread. Returns the first result's location, or null when the request fails or
     * the geocoder finds nothing.
     */
    public static Coordinate getLatLongFromAddress(String encodedAddress) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(System.getProperty("foodcare.geocoder.url", GEOCODER_URL) + encodedAddress);
            connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();

            JSONObject response = new JSONObject(new String(out.toByteArray(), "UTF-8"));
            if (!"OK".equals(response.optString("status"))) {
                return null;
            }
            JSONObject location = response.getJSONArray("results").getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location");
            Coordinate coordinate = new Coordinate();
            coordinate.latitude = location.getDouble("lat");
            coordinate.longitude = location.getDouble("lng");
            return coordinate;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
