package csir.cmore.sync.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service through which the system's account manager reaches the Authenticator of the
 * csir.cmore.sync account type.
 */
public class AuthenticationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Authenticator(this).getIBinder();
    }
}
