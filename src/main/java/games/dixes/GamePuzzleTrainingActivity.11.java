package games.dixes;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import java.io.File;
import java.util.Hashtable;

public class GamePuzzleTrainingActivity extends ParentActivity {

    private class ResponseCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     * Loads a figure bitmap off the UI thread, then shows it in the passed ImageView, warped when
     * "symb" is "front" or "first".
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        public ImageCallTask(Context context) {
            mContext = context;
        }
        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            // Hashtable rejects null values, so a missing "imageView", "symb" or "figureId", or an
            // undecodable file, throws inside the try and the returned map keeps only the keys put
            // before that point.
            Hashtable tgroup_data_info = new Hashtable();
            Hashtable inputData = params[0];
            try {
                tgroup_data_info.put("imageView", (ImageView)inputData.get("imageView"));
                tgroup_data_info.put("symb", inputData.get("symb"));

                String image = (String) inputData.get("figureImage");

                // The figure bitmap is read from the app's private "figures_skills" directory
                String figureImgName = (String) inputData.get("figureId");
                File directory = new ContextWrapper(mContext).getDir("figures_skills", Context.MODE_PRIVATE);
                File file = new File(directory, figureImgName);
                // decodeFile gives null when the file is missing or can't be decoded.
                Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
                tgroup_data_info.put("img", bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return tgroup_data_info;
        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {

                ImageView imgView = (ImageView)result.get("imageView");
                Bitmap bitmap = (Bitmap)result.get("img");
                String symb = (String)result.get("symb");
                // A result without "symb" throws here. Without "img" the two warp branches throw,
                // while the last branch clears the view.
                if (symb.equals("front")){
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    // Corners as x,y pairs in the order top-left, bottom-left, bottom-right,
                    // top-right.
                    float[] src = new float[]{0, 0, 0, bitmapHeight, bitmapWidth, bitmapHeight, bitmapWidth, 0};
                    // For a 100x100 bitmap the left edge ends at y 120 and the right edge runs
                    // from y 60 to 180.
                    float[] dst = new float[]{
                            0, 0,
                            0, 1.2F * bitmapHeight,
                            bitmapWidth, 1.8F * bitmapHeight,
                            bitmapWidth, bitmapHeight * 0.6F
                    };
                    Bitmap newBitmap = cornerPin(bitmap, src, dst);


                    imgView.setImageBitmap(newBitmap);
                } else if (symb.equals("first")){
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    float[] src = new float[]{0, 0, 0, bitmapHeight, bitmapWidth, bitmapHeight, bitmapWidth, 0};
                    // For 100x100 the right edge runs from y -65 to 45, starting above the top.
                    float[] dst = new float[]{
                            0, 0,
                            0, bitmapHeight,
                            bitmapWidth, 0.45F * bitmapHeight,
                            bitmapWidth, bitmapHeight * -0.65F
                    };
                    Bitmap newBitmap = cornerPin(bitmap, src, dst);

                    imgView.setImageBitmap(newBitmap);
                } else {
                    imgView.setImageBitmap((Bitmap)result.get("img"));
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        @Override
        protected void onPreExecute() {

        }

        protected void onProgressUpdate(String... progress) {

        }
    }

    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        private Context mContext;
        public NetworkCallTask(Context context) {
            mContext = context;
        }
    }

}
