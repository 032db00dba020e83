/*
 * Builds a typed view of a nested map that holds a query result, following the path query →
 * results → place. The constructor turns on logging for the class tag and then calls load. Each
 * nested class (Place, PlaceName, Centroid, BoundingBox) has a constructor that calls its own load
 * on its slice of the map. Each load returns early, or skips a sub-object, when its input is null
 * or not a Map. Any field that is skipped this way keeps its Java default: null, 0 or 0.0.
 */
package app.health.model;

import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.Map;

public class PlaceQuery {

	// query
	public int count;
	public String created;
	public String lang;

	// results -> place
	public Place place;

	/**
	 * Per-instance logging tag taken from the simple class name, passed to both LogUtil calls.
	 */
	private final String tag = PlaceQuery.class.getSimpleName();

	/**
	 * enableTag runs before load, so it is already called when load reaches its logInfo call.
	 */
	public PlaceQuery(Map map) {
		LogUtil.enableTag(tag);
		load(map);
	}

	/**
	 * Fills fields step by step and stops at the first missing level. For example, a map whose
	 * "query" has count, created and lang but no "results" map sets those three and leaves place
	 * alone. On a repeated call without a place map, the place from an earlier call is kept.
	 */
	public void load(Map map) {
		if (map == null)
			return;
		LogUtil.logInfo(tag, "setup from map: " + map);
		// Unlike "results" and "place", this value is cast without an instanceof check, so a
		// non-Map "query" throws ClassCastException.
		Map queryMap = (Map)map.get("query");
		if (queryMap == null)
			return;
		count = DisplayUtils.getInt(queryMap, "count");
		created = DisplayUtils.getString(queryMap, "created");
		lang = DisplayUtils.getString(queryMap, "lang");
		Object resultsMap = queryMap.get("results");
		if (!(resultsMap instanceof Map))
			return;
		Object placeMap = ((Map)resultsMap).get("place");
		if (!(placeMap instanceof Map))
			return;
		place = new Place((Map)placeMap);
	}

	/**
	 * Inner, non-static class, so each Place needs an enclosing PlaceQuery; here it is only built
	 * inside PlaceQuery.load.
	 */
	public class Place {
		// place
		public String woeid;
		public String name;
		public PlaceName placeType;
		public PlaceName country;
		public PlaceName admin1;
		public PlaceName admin2;
		public PlaceName admin3;
		public PlaceName locality1;
		public PlaceName postal;
		public PlaceName timezone;
		public int areaRank;
		public int popRank;
		public Centroid centroid;
		public BoundingBox boundingBox;

		/**
		 * One shape shared by the eight named sub-entries of a place, from placeType to timezone.
		 */
		public class PlaceName {
			// placeType, country, admin1, admin2, admin3, locality1, postal, timezone
			public String code;
			public String content;
			public String type;
			public String woeid;

			public PlaceName (Map map) {
				load(map);
			}

			public void load(Map map) {
				if (map == null)
					return;
				code = DisplayUtils.getString(map, "code");
				content = DisplayUtils.getString(map, "content");
				type = DisplayUtils.getString(map, "type");
				woeid = DisplayUtils.getString(map, "woeid");
			}
		}

		/**
		 * Also used for the two corners of BoundingBox.
		 */
		public class Centroid {
			public double latitude;
			public double longitude;

			public Centroid (Map map) {
				load(map);
			}

			public void load(Map map) {
				if (map == null)
					return;
				// The float from getFloat is widened to double on assignment.
				latitude = DisplayUtils.getFloat(map, "latitude");
				longitude = DisplayUtils.getFloat(map, "longitude");
			}
		}

		public class BoundingBox {
			public Centroid southWest;
			public Centroid northEast;

			public BoundingBox (Map map) {
				load(map);
			}

			/**
			 * Each corner is read on its own: a box with only "southWest" gets that corner and
			 * leaves northEast null.
			 */
			public void load(Map map) {
				if (map == null)
					return;
				Object southWestMap = map.get("southWest");
				if (southWestMap instanceof Map)
					southWest = new Centroid((Map)southWestMap);
				Object northEastMap = map.get("northEast");
				if (northEastMap instanceof Map)
					northEast = new Centroid((Map)northEastMap);
			}
		}

		public Place (Map map) {
			load(map);
		}

		public void load(Map map) {
			if (map == null)
				return;
			woeid = DisplayUtils.getString(map, "woeid");
			name = DisplayUtils.getString(map, "name");
			// The map key is "placeTypeName", but it fills the placeType field.
			Object placeTypeMap = map.get("placeTypeName");
			if (placeTypeMap instanceof Map)
				placeType = new PlaceName((Map)placeTypeMap);
			Object countryMap = map.get("country");
			if (countryMap instanceof Map)
				country = new PlaceName((Map)countryMap);
			Object admin1Map = map.get("admin1");
			if (admin1Map instanceof Map)
				admin1 = new PlaceName((Map)admin1Map);
			Object admin2Map = map.get("admin2");
			if (admin2Map instanceof Map)
				admin2 = new PlaceName((Map)admin2Map);
			Object admin3Map = map.get("admin3");
			if (admin3Map instanceof Map)
				admin3 = new PlaceName((Map)admin3Map);
			Object locality1Map = map.get("locality1");
			if (locality1Map instanceof Map)
				locality1 = new PlaceName((Map)locality1Map);
			Object postalMap = map.get("postal");
			if (postalMap instanceof Map)
				postal = new PlaceName((Map)postalMap);
			Object timezoneMap = map.get("timezone");
			if (timezoneMap instanceof Map)
				timezone = new PlaceName((Map)timezoneMap);
			// The two ranks are read as plain ints, with no presence check, unlike the sub-object
			// entries around them.
			areaRank = DisplayUtils.getInt(map, "areaRank");
			popRank = DisplayUtils.getInt(map, "popRank");
			Object centroidMap = map.get("centroid");
			if (centroidMap instanceof Map)
				centroid = new Centroid((Map)centroidMap);
			Object boundingBoxMap = map.get("boundingBox");
			if (boundingBoxMap instanceof Map)
				boundingBox = new BoundingBox((Map)boundingBoxMap);
		}
	}



}
