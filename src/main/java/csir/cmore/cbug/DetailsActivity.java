/*
 * Shows the static details layout only. No data is loaded or bound to the views here.
 */
package csir.cmore.cbug;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import csir.cmore.sync.R;

public class DetailsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbug_activity_details);

    }
}
