/*
 * Shows the camera fragment in the layout's container, adding a new CameraPuxeLandFragment only on
 * first creation, since after recreation the fragment manager restores the existing one.
 */
package games.dixes;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PuxeLandActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puxe_land);
        if (null == savedInstanceState) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CameraPuxeLandFragment.newInstance())
                    .commit();
        }
    }
}
