package games.dixes;

/**
 * The Puxe camera preview of PuxeLandActivity: the same as CameraPuxePlayerFragment, whose view
 * takes the camera's ratio the landscape way when the screen is in landscape.
 */
public class CameraPuxeLandFragment extends CameraPuxePlayerFragment {

    public static CameraPuxeLandFragment newInstance() {
        return new CameraPuxeLandFragment();
    }
}
