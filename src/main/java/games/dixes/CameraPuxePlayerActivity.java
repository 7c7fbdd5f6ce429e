/*
 * Shows the camera player fragment in a screen kept awake, attaching the fragment only on a fresh
 * start.
 */
package games.dixes;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

public class CameraPuxePlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
Log.d("CameraPuxePlayerA","dans onCreate");
        setContentView(R.layout.activity_camera_puxe_player);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A restored instance already has its fragment back, so replacing it again would discard
        // that state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CameraPuxePlayerFragment.newInstance())
                    .commit();
        }
    }

}
