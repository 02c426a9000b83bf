/*
 * Defines the Interests table of eight columns after the base three, reached through the shared
 * INTEREST_CONTRACT instance.
 */
package csir.cmore.lib.providers;

public class InterestContract extends BaseContract {

	public static final InterestContract INTEREST_CONTRACT = new InterestContract();

	public static final String COLUMN_DESCRIPTION = "description";
	public static final int NUM_DESCRIPTION = 3;

	public static final String COLUMN_COLOR = "color";
	public static final int NUM_COLOR = 4;

	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final int NUM_TIMESTAMP = 5;

	public static final String COLUMN_GEOMETRY = "geometry";
	public static final int NUM_GEOMETRY = 6;

	public static final String COLUMN_LATITUDE = "latitude";
	public static final int NUM_LATITUDE = 7;

	public static final String COLUMN_LONGITUDE = "longitude";
	public static final int NUM_LONGITUDE = 8;

	public static final String COLUMN_ALTITUDE = "altitude";
	public static final int NUM_ALTITUDE = 9;

	public static final String COLUMN_ACCURACY = "accuracy";
	public static final int NUM_ACCURACY = 10;

	public InterestContract() {
		LIST_NAME = "Interests";
		ITEM_NAME = "Interest";

		// description of interest
		addColumn(COLUMN_DESCRIPTION, dataTypes.text);
		// The color of the interest
		addColumn(COLUMN_COLOR, dataTypes.integer);
		// The timestamp when the interest was created
		addColumn(COLUMN_TIMESTAMP, dataTypes.text);
		// A geometry string
		addColumn(COLUMN_GEOMETRY, dataTypes.text);

		// Latitude
		addColumn(COLUMN_LATITUDE, dataTypes.real);
		// Longitude
		addColumn(COLUMN_LONGITUDE, dataTypes.real);
		// Altitude
		addColumn(COLUMN_ALTITUDE, dataTypes.integer);

		//accuracy
		addColumn(COLUMN_ACCURACY, dataTypes.real);


		// init runs after all eight addColumn calls, so PROJECTION has eleven entries with
		// accuracy at 10 as NUM_ACCURACY states; color is stored as integer, and latitude,
		// longitude and accuracy as real.
		init();

	}

}
