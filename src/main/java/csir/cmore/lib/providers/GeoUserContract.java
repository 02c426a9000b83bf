/*
 * Defines the GeoUsers table of eight columns after the base three, with the shared
 * GEO_USER_CONTRACT instance built at class load.
 */
package csir.cmore.lib.providers;

public class GeoUserContract extends BaseContract {

	public static final GeoUserContract GEO_USER_CONTRACT = new GeoUserContract();

	public static final String COLUMN_USERNAME = "username";
	public static final int NUM_USERNAME = 3;

	public static final String COLUMN_AFFILIATION = "affiliation";
	public static final int NUM_AFFILIATION = 4;

	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final int NUM_TIMESTAMP = 5;

	public static final String COLUMN_LOCATION = "geometry";
	public static final int NUM_LOCATION = 6;

	public static final String COLUMN_LATITUDE = "latitude";
	public static final int NUM_LATITUDE = 7;

	public static final String COLUMN_LONGITUDE = "longitude";
	public static final int NUM_LONGITUDE = 8;

	public static final String COLUMN_ALTITUDE = "altitude";
	public static final int NUM_ALTITUDE = 9;

	public static final String COLUMN_CLIENTTYPE = "clienttype";
	public static final int NUM_CLIENTTYPE = 10;

	/**
	 * PROJECTION ends with clienttype at 10, as NUM_CLIENTTYPE states; latitude and longitude are
	 * real while altitude and affiliation are declared integer, and the location is stored under
	 * the column name geometry.
	 */
	public GeoUserContract() {
		LIST_NAME = "GeoUsers";
		ITEM_NAME = "GeoUser";

		addColumn(COLUMN_USERNAME, dataTypes.text);
		addColumn(COLUMN_AFFILIATION, dataTypes.integer);
		addColumn(COLUMN_TIMESTAMP, dataTypes.text);
		addColumn(COLUMN_LOCATION, dataTypes.text);
		addColumn(COLUMN_LATITUDE, dataTypes.real);
		addColumn(COLUMN_LONGITUDE, dataTypes.real);
		addColumn(COLUMN_ALTITUDE, dataTypes.integer);
		addColumn(COLUMN_CLIENTTYPE, dataTypes.text);

		init();

	}

}
