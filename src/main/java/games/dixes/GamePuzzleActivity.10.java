package games.dixes;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

public class GamePuzzleActivity extends ParentActivity {

    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;
        public ImageCallTask(Context context) { this.mContext = context; }

        @Override
        protected Hashtable doInBackground(Hashtable... maps) {
            Hashtable result = new Hashtable();
            Hashtable map = maps[0];

            try {
                // The view and "symb" travel with the result so onPostExecute, on the UI thread,
                // knows which view to update and how.
                result.put("imageView", (ImageView)map.get("imageView"));
                result.put("symb", map.get("symb"));

                String figureImage = (String) map.get("figureImage");
                String figureId = (String) map.get("figureId");

                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                File figureImageOnPhone = new File(directory, figureId);

                // Use the cached copy if it can be decoded, otherwise download and cache it
                Bitmap bmpImg = null;
                // The first decode only checks that the cached file is a readable bitmap, so an
                // empty or corrupt file falls through to a fresh download.
                if (figureImageOnPhone.exists() && BitmapFactory.decodeFile(figureImageOnPhone.toString()) != null) {
                    bmpImg = BitmapFactory.decodeFile(figureImageOnPhone.toString());
                } else {
                    String imageURL = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                    URL url = null;
                    try {
                        url = new URL(imageURL);
                        bmpImg = BitmapFactory.decodeStream((InputStream) url.getContent());

                        // The bitmap is cached as PNG under the figureId name, whatever the source
                        // format. PNG is lossless, so the quality value 100 has no effect.
                        FileOutputStream fos = new FileOutputStream(figureImageOnPhone);
                        bmpImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Hashtable rejects null values, so if no bitmap was obtained this put throws and
                // the result has no "img" entry.
                result.put("img", bmpImg);
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Hashtable result) {
            try {
                ImageView imageView = (ImageView) result.get("imageView");
                Bitmap bmpImg = (Bitmap) result.get("img");
                String b = (String) result.get("symb");

                // Only "front" and "first" warp the bitmap. Any other value shows it unchanged.
                if (b.equals("front")) {
                    int widthInit = bmpImg.getWidth();
                    int heightInit = bmpImg.getHeight();

                    // Skew the image in perspective by moving its corners to new points
                    float[] pointsOut = {
                            0, 0,
                            0, heightInit,
                            widthInit, heightInit,
                            widthInit, 0
                    };

                    // For a 100x200 bitmap, the bottom-left corner moves to (0,240), the
                    // bottom-right to (100,360) and the top-right to (100,120).
                    float[] pointsIn = {
                            0, 0,
                            0, heightInit * 1.2F,
                            widthInit, heightInit * 1.8F,
                            widthInit, heightInit * 0.6F
                    };

                    // Both arrays list the corners in the same order: top-left, bottom-left,
                    // bottom-right, top-right.
                    Bitmap out = cornerPin(bmpImg, pointsOut, pointsIn);
                    imageView.setImageBitmap(out);

                } else if(b.equals("first")) {
                    int widthInit = bmpImg.getWidth();
                    int heightInit = bmpImg.getHeight();

                    float[] pointsOut = {
                            0, 0,
                            0, heightInit,
                            widthInit, heightInit,
                            widthInit, 0
                    };

                    // For a 100x200 bitmap, the bottom-right corner moves to (100,90) and the
                    // top-right to (100,-130), above the top edge.
                    float[] pointsIn = {
                            0, 0,
                            0, heightInit,
                            widthInit, heightInit * 0.45F,
                            widthInit, heightInit * -0.65F
                    };

                    Bitmap out = cornerPin(bmpImg, pointsOut, pointsIn);
                    imageView.setImageBitmap(out);
                } else {
                    imageView.setImageBitmap((Bitmap) result.get("img"));
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        protected void onProgressUpdate(String... text) {

        }
    }

}
