package tw.com.gartavan.app.scss12.schapp.models.edumap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import data.FavoriteManager;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/**
 * The education map's shared state and helpers: what getPortalLib gave (the countries and their
 * cities, the categories with their subtypes), the user's favourites, and the look-ups and
 * actions the map's rows use (categories by code, countries and cities by id, navigation, dialling,
 * marker icons and tag views).
 */
public class EduMapHelper {

    /** The category codes of the summer/winter camps and of the clinics (眼科 02006_001, 牙科 02006_002). */
    static final String CAMP_LIBNO = "02999";
    static final String CLINIC_LIBNO = "02006";

    /** Where the map starts when the user's area has no centre in getPortalLib's list. */
    static final LatLng DEFAULT_LATLNG = new LatLng(25.0120, 121.4657);

    public static JSONArray favorites = new JSONArray();
    public static JSONArray genCityList = new JSONArray();
    public static JSONArray cityList = new JSONArray();
    public static List<JSONObject> categories = new ArrayList<>();
    public static String countryName = "";
    public static LatLng currentLatLng;

    /** A place row's detail lines, each with its icon (same order). */
    public static final String[] detailKeys = {"croad", "contact_tel", "main_url"};
    public static final int[] detailIcons = {R.drawable.icon_edumap_address, R.drawable.icon_phone, R.drawable.icon_link2};

    /** The camps are offered where the server lists the camp category for the user's area. */
    public static boolean canUseCamp() {
        return getLibDetail(CAMP_LIBNO, null).length() > 0;
    }

    public static boolean isCampLibrary(String libno) {
        return CAMP_LIBNO.equals(libno);
    }

    public static boolean isClinicLibrary(String libno) {
        return CLINIC_LIBNO.equals(libno);
    }

    /** A rounded tag with text in colour, as the search and filter rows show them. */
    public static AlleTextView createTag(Context context, String text, String color) {
        AlleTextView tag = new AlleTextView(context);
        int margin = (int) context.getResources().getDimension(R.dimen.margin_half);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        tag.setLayoutParams(params);
        tag.setPadding(margin * 2, margin, margin * 2, margin);
        tag.setText(text);
        tag.setTextSize(13);
        tag.setTextColor(Color.parseColor(color));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(2, Color.parseColor(color));
        background.setCornerRadius(margin * 4);
        tag.setBackground(background);
        tag.setElevation(4);
        return tag;
    }

    /**
     * The category libno (libnoSub null), or its subtype libnoSub; an empty object when there is
     * none. The same object is returned each time, so callers can tell repeats apart.
     */
    public static JSONObject getLibDetail(String libno, String libnoSub) {
        for (JSONObject category : categories) {
            if (!category.optString("no").equals(libno)) continue;
            if (libnoSub == null) return category;
            JSONArray subs = category.optJSONArray("sub_list");
            for (int i = 0; subs != null && i < subs.length(); i++) {
                JSONObject sub = subs.optJSONObject(i);
                if (sub != null && sub.optString("no").equals(libnoSub)) return sub;
            }
        }
        return new JSONObject();
    }

    /** The country (縣市) with this countryid; an empty object when there is none. */
    public static JSONObject getCountry(String countryId) {
        for (int i = 0; i < genCityList.length(); i++) {
            JSONObject country = genCityList.optJSONObject(i);
            if (country != null && country.optString("countryid").equals(countryId)) return country;
        }
        return new JSONObject();
    }

    /** The city (鄉鎮市區) whose city_ids hold this id, in any country; an empty object when there is none. */
    public static JSONObject getCity(String cityId) {
        for (int i = 0; i < genCityList.length(); i++) {
            JSONArray cities = genCityList.optJSONObject(i) == null ? null : genCityList.optJSONObject(i).optJSONArray("city_list");
            for (int j = 0; cities != null && j < cities.length(); j++) {
                JSONObject city = cities.optJSONObject(j);
                if (city != null && Arrays.asList(city.optString("city_ids").split(",")).contains(cityId)) return city;
            }
        }
        return new JSONObject();
    }

    /** The user's country's city named name (e.g. a locality "板橋區"); an empty object when there is none. */
    public static JSONObject findCityByName(String name) {
        for (int i = 0; cityList != null && i < cityList.length(); i++) {
            JSONObject city = cityList.optJSONObject(i);
            if (city != null && city.optString("city").equals(name)) return city;
        }
        return new JSONObject();
    }

    /** Where favourites holds the place uuid, or -1. */
    public static int getFavoriteIndex(String uuid) {
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject favorite = favorites.optJSONObject(i);
            if (favorite != null && favorite.optString("uuid").equals(uuid)) return i;
        }
        return -1;
    }

    /** The country's centre ("latitude", "longitude" in getPortalLib's list), else the default city's. */
    public static LatLng getCityLatLng(String countryId) {
        JSONObject country = getCountry(countryId);
        if (country.has("latitude") && country.has("longitude")) {
            return new LatLng(country.optDouble("latitude"), country.optDouble("longitude"));
        }
        return DEFAULT_LATLNG;
    }

    /** The address at the position, or null when the device can't tell. */
    public static Address reverseGeocode(Context context, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.TRADITIONAL_CHINESE).getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps the navigation in the history and opens directions to the place in the maps app. */
    public static void openNavigation(Context context, JSONObject sight) {
        FavoriteManager.getInstance(context).save(sight, DateUtil.getTimestamp(14));
        Uri uri = Uri.parse(String.format(Locale.US, "https://www.google.com/maps/dir/?api=1&destination=%f,%f",
                sight.optDouble("latitude"), sight.optDouble("longitude")));
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void dialPhone(Context context, String tel) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
    }

    /** The marker of the place's category (the icons the rows use), the default marker for others. */
    public static BitmapDescriptor createMarkerIcon(Context context, String libno, String name) {
        switch (getLibDetail(libno, null).optString("marker_imgname")) {
            case "edumap_marker_icon_library": return BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_lib2);
            case "edumap_marker_icon_culture": return BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_cultural2);
            case "edumap_marker_icon_after_school": return BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_after_school2);
            case "edumap_marker_icon_exercise": return BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_exercise2);
            case "edumap_marker_icon_after_tutoring": return BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_cram2);
            case "edumap_marker_icon_camp": return BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_camp2);
            case "edumap_marker_icon_school": return BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_school2);
            case "edumap_marker_icon_clinic": return BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_clinic2);
            default: return BitmapDescriptorFactory.fromResource(R.drawable.icon_map_green);
        }
    }
}
