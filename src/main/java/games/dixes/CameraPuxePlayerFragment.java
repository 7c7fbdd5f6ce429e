/*
 * Opens a camera through Camera2 and streams its frames into a texture view that it sizes to the
 * camera's ratio, then tears everything down again on pause. Two separate events must both happen
 * before frames can flow: the view's texture must appear, and the device must finish opening. Both
 * paths call startPreview, which goes ahead only when both exist, so whichever arrives second
 * starts the preview. mCameraDevice and mCaptureSession are shared by the callbacks and
 * closeCamera. All callbacks are given a null handler from the main thread, so they run on its
 * looper and never race the lifecycle methods.
 */
package games.dixes;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * Camera preview of the Puxe camera screen (CameraPuxePlayerActivity), drawn on an
 * AutoFitTextureView through Camera2. The back camera is preferred. The camera is opened in
 * onResume and closed in onPause; the preview starts once both the camera and the view's surface
 * are ready.
 */
public class CameraPuxePlayerFragment extends Fragment {

    /**
     * Built in onCreateView; openCamera and startPreview dereference it, so the view must exist
     * before onResume runs.
     */
    private AutoFitTextureView mTextureView;
    /**
     * Set only in onOpened while the fragment is resumed, and set back to null by closeCamera,
     * onDisconnected and onError; startPreview and onConfigured check it before using the device.
     */
    private CameraDevice mCameraDevice;
    /**
     * Set once the session is configured; closeCamera closes it before the device it was made on.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * Kept when the camera lists no SurfaceTexture sizes; otherwise openCamera replaces it with
     * the first size listed.
     */
    private Size mPreviewSize = new Size(640, 480);

    public static CameraPuxePlayerFragment newInstance() {
        return new CameraPuxePlayerFragment();
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // If the texture arrives first, mCameraDevice is still null and startPreview returns
            // at once; onOpened later starts the preview.
            startPreview();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.d("CameraPuxePlayerF", "camera opened : " + cameraDevice.getId());
            // The screen may have been left while the camera was opening.
            if (!isResumed()) {
                // closeCamera has already run with a null mCameraDevice and could not close this
                // device, so it is closed here or it would stay held.
                cameraDevice.close();
                return;
            }
            mCameraDevice = cameraDevice;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // mCameraDevice becomes null, so a later startPreview or onConfigured does nothing.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.d("CameraPuxePlayerF", "camera error : " + error);
            cameraDevice.close();
            mCameraDevice = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTextureView = new AutoFitTextureView(getActivity());
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        return mTextureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is opened again on each resume because onPause always closes it.
        openCamera();
    }

    @Override
    public void onPause() {
        // The session and device are released before the fragment is paused.
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                Log.d("CameraPuxePlayerF", "no camera");
                return;
            }
            // This is the fallback when no camera reports a back-facing lens. For example, a
            // device with only a front camera uses that camera.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // LENS_FACING can be missing; the null check keeps the unboxing in the comparison
                // from throwing.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null && map.getOutputSizes(SurfaceTexture.class).length > 0) {
                mPreviewSize = map.getOutputSizes(SurfaceTexture.class)[0];
            }
            // Camera sizes are given landscape; in portrait the view takes the ratio the other way.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Example: a 640x480 size gives the view a 640:480 ratio in landscape, and 480:640
                // on the next line in portrait.
                mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            } else {
                mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
            }
            // With a null handler the state callbacks are posted to this thread's looper, here the
            // main thread.
            manager.openCamera(cameraId, mStateCallback, null);
        } catch (CameraAccessException | SecurityException e) {
            // A SecurityException, such as a missing camera permission, is only logged, and no
            // preview appears.
            e.printStackTrace();
        }
    }

    private void startPreview() {
        // This returns when either the device or the texture is missing; the other callback calls
        // back in once it is ready.
        if (mCameraDevice == null || !mTextureView.isAvailable()) {
            return;
        }
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // This makes the frames the camera sends the preview size rather than the size of the
            // view.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            // The session has this single output surface, and the repeating request targets the
            // same surface.
            mCameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera may have been closed while the session was being made.
                    if (mCameraDevice == null) {
                        // This drops a session that finished configuring after onPause or a device
                        // error cleared the device.
                        return;
                    }
                    mCaptureSession = session;
                    try {
                        // The repeating request keeps frames coming until the session or device is
                        // closed.
                        session.setRepeatingRequest(builder.build(), null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.d("CameraPuxePlayerF", "preview failed");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        // The session is closed before the device it belongs to, and both fields are nulled so the
        // next resume starts clean.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }
}
