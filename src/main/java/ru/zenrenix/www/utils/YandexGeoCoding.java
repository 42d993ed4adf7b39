/*
 * Turns Yandex geocoder JSON responses into addresses and passes them to callers through listener
 * callbacks. forwardGeoCode sends a text query near a point through HTTPSender. It parses every
 * featureMember into GeoInfo entries filtered by precision and kind, sorts them by address
 * ignoring case, and hands the list to the listener, or null on failure. reverseGeoCode asks for
 * the address at a point and passes the first feature's full address, or an empty string, to its
 * listener. Both parsers walk the same AddressDetails path and fall back to the feature's name
 * when that path breaks.
 */
package ru.zenrenix.www.utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import ru.zenrenix.www.RouteManager;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.misc.GeoInfo;

public class YandexGeoCoding {

	/**
	 * allowYandexGeoResult keeps a feature only when its precision is in this list and its kind is
	 * in the list below, ignoring case.
	 */
	private static final String[] ALLOWED_YANDEX_GEO_PRECISIONS = { "street", "exact", "other" };
	private static final String[] ALLOWED_YANDEX_GEO_KINDS = { "house", "street", "metro", "railway", "vegetation", "airport" };
	
	public static void forwardGeoCode(Context context, GeoPoint gp, String qs, final RouteManager.IGeoInfoListener geoInfoListener) {
		// If building the request throws UnsupportedEncodingException, the listener gets null at
		// once and no request callback follows.
		try {
			HTTPSender.getYandexForwardGeoCode(context, qs, gp.getLatitude(), gp.getLongitude(), 0.12, 0.16, new ResultListener() {
				@Override
				public void onResult(int resultCode, Object result) {
					// Only HTTP 200 is parsed, and any other code reports null. On a JSONException
					// the error is logged and null is reported too.
					if (resultCode == 200) {
						try {
							List<GeoInfo> geoInfoList = getGeoInfoListFromYandex((JSONObject) result);
							sortGeoInfoList(geoInfoList);
							geoInfoListener.onResult(geoInfoList);
						} catch (JSONException e) {
							Logger.error("reverseGeoCode" + " code " + resultCode + " result " + result + " JSONException " + e.toString());
							geoInfoListener.onResult(null);
						}
					} else {
						geoInfoListener.onResult(null);
						Logger.error("reverseGeoCode" + " code " + resultCode + " result " + result);
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			geoInfoListener.onResult(null);
		}
	}
	
	/**
	 * Sorts in place by the upper-cased address, so "b street" comes after "A street" and case
	 * alone never decides the order.
	 */
	private static void sortGeoInfoList(List<GeoInfo> geoInfoList) {
		Collections.sort(geoInfoList, new Comparator<GeoInfo>() {
			@Override
			public int compare(GeoInfo lhs, GeoInfo rhs) {
				return lhs.getAddress().toUpperCase().compareTo(rhs.getAddress().toUpperCase());
			}
		});
	}

	/**
	 * The result code is not checked here: a null result gives an empty address, and so does a
	 * JSONException from the parser.
	 */
	public static void reverseGeoCode(Context context, GeoPoint gp, final RouteManager.IAddressListener addressListener) {
		HTTPSender.getYandexReverseGeoCode(context, gp.getLatitude(), gp.getLongitude(), new ResultListener() {
			@Override
			public void onResult(int resultCode, Object result) {
				try {
					String address = getAddressFromYandex((JSONObject) result);
					if (address == null) {
						address = "";
					}
					addressListener.onResult(address);
				} catch (JSONException e) {
					Logger.error(e);
					addressListener.onResult("");
				}
			}
		});
	}
	
	/**
	 * Reads response.GeoObjectCollection.featureMember. No JSON at all, or any missing key outside
	 * the address-details block, aborts the whole list with a JSONException.
	 */
	private static List<GeoInfo> getGeoInfoListFromYandex(JSONObject json) throws JSONException {
		if (json == null) {
			throw new JSONException("not a JSON object");
		}
		JSONObject response = json.getJSONObject("response");
		JSONObject collection = response.getJSONObject("GeoObjectCollection");
		JSONArray features = collection.getJSONArray("featureMember");
		List<GeoInfo> geoInfoList = new ArrayList<>();
		// Filtered-out features are skipped, so the list can be shorter than featureMember, or
		// empty.
		for (int i = 0; i < features.length(); i++) {
			JSONObject feature = features.getJSONObject(i).getJSONObject("GeoObject");
			JSONObject metaData = feature.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData");

			String precision = metaData.getString("precision");
			String kind = metaData.getString("kind");
			if (!allowYandexGeoResult(precision, kind)) {
				continue;
			}

			// These stay null when absent: the house number only comes from a Premise, and the
			// settlement comes from LocalityName or else SubAdministrativeAreaName.
			String settlement = null;
			String streetName = null;
			String housenumber = null;
			// If the chain breaks after the settlement was read, the settlement is kept and only
			// the street is replaced by the feature name.
			try {
				JSONObject addressDetails = metaData.getJSONObject("AddressDetails");
				JSONObject addr = addressDetails.getJSONObject("Country").getJSONObject("AdministrativeArea").
						getJSONObject("SubAdministrativeArea");
				JSONObject locality = addr.getJSONObject("Locality");
				settlement = locality.has("LocalityName") ? locality.getString("LocalityName") :
						addr.has("SubAdministrativeAreaName") ? addr.getString("SubAdministrativeAreaName") : null;
				// When the locality has a DependentLocality, the street is read from inside it;
				// otherwise it is read directly under the locality.
				JSONObject thoroughfare = locality.has("DependentLocality") ?
						locality.getJSONObject("DependentLocality").getJSONObject("Thoroughfare") :
						locality.getJSONObject("Thoroughfare");
				streetName = thoroughfare.getString("ThoroughfareName");
				if (thoroughfare.has("Premise")) {
					JSONObject premise = thoroughfare.getJSONObject("Premise");
					housenumber = premise.getString("PremiseNumber");
				}
			} catch (JSONException ignored) {
				// This read is outside the inner try, so a feature without a name fails the whole
				// list.
				streetName = feature.getString("name");
			}

			// pos holds longitude first, then latitude, separated by a space: "37.6 55.7" gives
			// lon 37.6 and lat 55.7.
			String[] latlon = feature.getJSONObject("Point").getString("pos").split(" ");
			double lon = Double.parseDouble(latlon[0]);
			double lat = Double.parseDouble(latlon[1]);
			geoInfoList.add(new GeoInfo(streetName, housenumber, settlement, new GeoPoint(lat, lon)));
		}
		return geoInfoList;
	}
	
	/**
	 * Reads only the first feature, with no precision or kind filter and no DependentLocality
	 * lookup, so such addresses fall back to the feature name.
	 */
	private static String getAddressFromYandex(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}
		JSONObject response = json.getJSONObject("response");
		JSONObject collection = response.getJSONObject("GeoObjectCollection");
		JSONArray features = collection.getJSONArray("featureMember");

		String settlement = null;
		String streetName = null;
		String housenumber = null;
		// With no features, all three parts stay null and makeFullAddress decides the result.
		if (features.length() > 0) {
			JSONObject feature = features.getJSONObject(0).getJSONObject("GeoObject");
			JSONObject metaData = feature.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData");
			try {
				JSONObject addressDetails = metaData.getJSONObject("AddressDetails");
				JSONObject addr = addressDetails.getJSONObject("Country").getJSONObject("AdministrativeArea").
						getJSONObject("SubAdministrativeArea");
				JSONObject locality = addr.getJSONObject("Locality");
				settlement = locality.has("LocalityName") ? locality.getString("LocalityName") :
						addr.has("SubAdministrativeAreaName") ? addr.getString("SubAdministrativeAreaName") : null;
				JSONObject thoroughfare = locality.getJSONObject("Thoroughfare");
				streetName = thoroughfare.getString("ThoroughfareName");
				if (thoroughfare.has("Premise")) {
					JSONObject premise = thoroughfare.getJSONObject("Premise");
					housenumber = premise.getString("PremiseNumber");
				}
			} catch (JSONException e) {
				streetName = feature.getString("name");
			}
		}
		
		return GeoInfo.makeFullAddress(streetName, housenumber, settlement);
	}
	
	/**
	 * Only the first matching precision is checked against the kinds, and then the outer loop
	 * stops: "exact" with "locality" gives false, "street" with "street" gives true, and a null
	 * precision gives false.
	 */
	private static boolean allowYandexGeoResult(String precision, String kind) {
		boolean result = false;
		for (String p : ALLOWED_YANDEX_GEO_PRECISIONS) {
			if (p.equalsIgnoreCase(precision)) {
				for (String k : ALLOWED_YANDEX_GEO_KINDS) {
					if (k.equalsIgnoreCase(kind)) {
						result = true;
						break;
					}
				}
				break;
			}
		}
		return result;
	}
}
