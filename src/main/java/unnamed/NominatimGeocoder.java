/*
 * Forward geocoding against a Nominatim search service. A place name, an optional bounding box and
 * a result limit become a search URL, the response body is fetched over HttpConnection, and each
 * element of the returned JSON array becomes an android.location.Address. Three fields hold the
 * settings: locale sets accept-language and the Address locale, polygonEnabled adds polygon
 * output, and baseUrl prefixes every request. Network and JSON failures reach the caller as
 * IOException.
 */
package unnamed;

import android.location.Address;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class NominatimGeocoder {
   public Locale locale;
   public boolean polygonEnabled;
   public String baseUrl;

   public NominatimGeocoder() {
      // setLocale also resets polygonEnabled and baseUrl, so setBaseUrl or setPolygonEnabled must
      // be called after it for their values to stick.
      setLocale(Locale.getDefault());
   }

   public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
      // Zero coordinates mean no viewbox is added, so this search is not limited to an area.
      return searchAddresses(locationName, maxResults, 0, 0, 0, 0);
   }

   public static String getResponseBody(HttpConnection connection) {
      return connection.getContentAsString();
   }

   public final List<Address> searchAddresses(String locationName, int maxResults, double lowerLeftLatitude,
                                         double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) throws IOException {
      String url = baseUrl
              + "search?format=json&accept-language="
              + locale.getLanguage()
              + "&addressdetails=1" + "&limit=" + maxResults + "&q="
              + URLEncoder.encode(locationName);

      // The box is added when both lower-left values are nonzero. It is written left, top, right,
      // bottom, as longitude then latitude: lower-left (48.1, 11.5) and upper-right (48.2, 11.7)
      // give viewbox=11.5,48.2,11.7,48.1. bounded=1 keeps the results inside the box.
      if (lowerLeftLatitude != 0.0 && lowerLeftLongitude != 0.0) {
         url += "&viewbox=" + lowerLeftLongitude + "," + upperRightLatitude
                 + "," + upperRightLongitude + "," + lowerLeftLatitude + "&bounded=1";
      }

      if (polygonEnabled) {
         url += "&polygon=1";
      }

      Log.d("LOG_TAG", "GeocoderNominatim::getFromLocationName:" + url);
      String result = requestUrl(url);
      // A null body from requestUrl is reported as IOException.
      if (result == null) {
         throw new IOException();
      }
      try {
         JSONArray array = new JSONArray(result);
         List<Address> addresses = new ArrayList<>();
         for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);

            Address address = parseAddress(json);
            addresses.add(address);
         }
         return addresses;
      } catch (JSONException e) {
         // Malformed JSON, or an element missing lat, lon or address, surfaces as an IOException
         // that carries no JSON cause.
         throw new IOException();
      }
   }

   public final Address parseAddress(JSONObject json) throws JSONException {
      Address address = new Address(locale);

      address.setLatitude(json.getDouble("lat"));
      address.setLongitude(json.getDouble("lon"));

      int addressLineIndex = 0;
      JSONObject addressSubJson = json.getJSONObject("address");

      if (addressSubJson.has("road")) {
         address.setAddressLine(addressLineIndex++, addressSubJson.getString("road"));
         address.setThoroughfare(addressSubJson.getString("road"));
      }
      if (addressSubJson.has("suburb")) {
         address.setSubLocality(addressSubJson.getString("suburb"));
      }
      if (addressSubJson.has("postcode")) {
         address.setAddressLine(addressLineIndex++, addressSubJson.getString("postcode"));
         address.setPostalCode(addressSubJson.getString("postcode"));
      }

      // Only the first of city, town or village that is present becomes the locality.
      if (addressSubJson.has("city")) {
         address.setAddressLine(addressLineIndex++, addressSubJson.getString("city"));
         address.setLocality(addressSubJson.getString("city"));
      } else if (addressSubJson.has("town")) {
         address.setAddressLine(addressLineIndex++, addressSubJson.getString("town"));
         address.setLocality(addressSubJson.getString("town"));
      } else if (addressSubJson.has("village")) {
         address.setAddressLine(addressLineIndex++, addressSubJson.getString("village"));
         address.setLocality(addressSubJson.getString("village"));
      }

      if (addressSubJson.has("county")) {
         address.setSubAdminArea(addressSubJson.getString("county"));
      }
      if (addressSubJson.has("state")) {
         address.setAdminArea(addressSubJson.getString("state"));
      }

      if (addressSubJson.has("country")) {
         address.setAddressLine(addressLineIndex++, addressSubJson.getString("country"));
         address.setCountryName(addressSubJson.getString("country"));
      }

      if (addressSubJson.has("country_code")) {
         address.setCountryCode(addressSubJson.getString("country_code"));
      }

      Bundle extras = new Bundle();
      if (json.has("polygonpoints")) {
         JSONArray polygonJsons = json.getJSONArray("polygonpoints");

         ArrayList<GeoPoint> geoPoints = new ArrayList<>(polygonJsons.length());
         for (int i = 0; i < polygonJsons.length(); i++) {
            JSONArray pointsJson = polygonJsons.getJSONArray(i);
            // Each point arrives as [lon, lat] and is swapped into GeoPoint's latitude-first
            // order.
            double lon = pointsJson.getDouble(0);
            double lat = pointsJson.getDouble(1);
            geoPoints.add(new GeoPoint(lat, lon));
         }

         extras.putParcelableArrayList("polygonpoints", geoPoints);
      }

      if (json.has("boundingbox")) {
         JSONArray boundingboxJson = json.getJSONArray("boundingbox");

         // Nominatim lists the box as [minLat, maxLat, minLon, maxLon]. Indexes 1, 3, 0, 2 reorder
         // it into BoundingBoxE6's north, east, south, west.
         extras.putParcelable(
                 "boundingbox",
                 new BoundingBoxE6(
                         (boundingboxJson.getDouble(1)),
                         (boundingboxJson.getDouble(3)),
                         (boundingboxJson.getDouble(0)),
                         (boundingboxJson.getDouble(2))));
      }

      if (json.has("osm_id")) {
         extras.putLong("osm_id", json.getLong("osm_id"));
      }

      if (json.has("osm_type")) {
         extras.putString("osm_type", json.getString("osm_type"));
      }

      address.setExtras(extras);
      return address;
   }

   public final String requestUrl(String url) {
      String result = null;

      HttpConnection urlConnection = new HttpConnection();

      try {
         // A failure to read or set the agent is ignored, so the request still goes out.
         urlConnection.setUserAgent(System.getProperty("http.agent"));
      } catch (Exception e) {
      }
      urlConnection.doGet(url);

      result = getResponseBody(urlConnection);
      urlConnection.close();

      return result;
   }

   public void setLocale(Locale locale) {
      this.locale = locale;
      setPolygonEnabled(false);
      // The system property can override the service root. It needs a trailing slash because the
      // search path is appended directly.
      setBaseUrl(System.getProperty("bluehour.nominatim.url", "https://nominatim.openstreetmap.org/"));
   }

   public final void setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
   }

   public final void setPolygonEnabled(boolean polygonEnabled) {
      this.polygonEnabled = polygonEnabled;
   }
}
