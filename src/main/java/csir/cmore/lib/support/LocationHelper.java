package csir.cmore.lib.support;

import android.location.Location;
import android.text.TextUtils;

/**
 * Chooses between two location fixes by age, accuracy and provider.
 */
public class LocationHelper {
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    /**
     * Whether the candidate should replace the current best fix. A null candidate never does; any
     * candidate beats a null current best.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }

        // A fix more than two minutes newer wins, one more than two minutes older loses.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }

        float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
        boolean isNewer = timeDelta > 0;
        if (accuracyDelta < 0) {
            return true;
        } else if (isNewer && accuracyDelta == 0) {
            return true;
        }
        return isNewer && accuracyDelta <= 200
                && TextUtils.equals(location.getProvider(), currentBestLocation.getProvider());
    }
}
