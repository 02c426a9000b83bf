package csir.cmore.sync.sos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts SOSFragment, the SOS screen that the SOS notification opens. Opening it starts SOSService,
 * the power-button panic listener, when that is not running yet.
 */
public class SOSActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SOSService.isServiceRunning)
            startService(new Intent(this, SOSService.class));
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, SOSFragment.newInstance()).commit();
    }
}
