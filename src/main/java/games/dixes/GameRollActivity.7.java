package games.dixes;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

public class GameRollActivity extends ParentActivity {

    private ImageView ivDixe1, ivDixe2, ivDixe3, ivDixe4, ivDixe5, ivDixe6,
                  ivDixe1Roll, ivDixe2Roll, ivDixe3Roll, ivDixe4Roll, ivDixe5Roll, ivDixe6Roll;

    private WheelFigures wheelFigure1, wheelFigure2, wheelFigure3, wheelFigure4, wheelFigure5, wheelFigure6;


    /**
     * Downloads one figure image, caches it as a PNG and shows it in the given ImageView. It reads
     * the keys figureImage, figureId, type and the optional imageView, and returns imageView, img
     * or network_failure.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask(Context ctx) {
            this.mContext = ctx;
        }

        @Override
        protected void onPreExecute() {
            return;
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable result = new Hashtable();
            try {
                Hashtable paramNavigation = params[0];
                // The view is passed through the result because only onPostExecute runs on the UI
                // thread and may touch it.
                if (paramNavigation.containsKey("imageView")) {
                    result.put("imageView", (ImageView) paramNavigation.get("imageView"));
                }

                String figureImage = (String) paramNavigation.get("figureImage");
                String figureId = (String) paramNavigation.get("figureId");
                String type = (String) paramNavigation.get("type");

                ContextWrapper cw = new ContextWrapper(mContext);
                // getDir gives an app-private directory named after type. The file inside it is
                // named figureId, so a later download with the same id overwrites it.
                File directory = cw.getDir(type, Context.MODE_PRIVATE);
                File imgFile = new File(directory, figureId);

                // figureImage is appended as given, so it must already be a valid URL path.
                String imgUrl = DataHolder.dixeIO + "/dixes-media/" + figureImage;

                try {
                    URL url = new URL(imgUrl);

                    // decodeStream returns null for data it cannot decode. bm.compress then
                    // throws, the outer catch takes it, and the result has neither img nor
                    // network_failure.
                    Bitmap bm = BitmapFactory.decodeStream((InputStream) url.getContent());
                    FileOutputStream out = new FileOutputStream(imgFile);
                    // PNG is lossless, so the quality argument does not change the output.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    result.put("img", bm);

                } catch (IOException e) {
                    e.printStackTrace();
                    result.put("network_failure", "true");
                }
            }
            catch(Exception exc) {
                exc.printStackTrace();
            }

            return result;
        }

        protected void onProgressUpdate(String... values) {
            return;
        }

        protected void onPostExecute(Hashtable result) {
            try {
                // The failure check comes first, so the dialog wins even when imageView is
                // present. Pressing OK leaves through goHistory.
                if (result.containsKey("network_failure")) {
                    new android.support.v7.app.AlertDialog.Builder(GameRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameRollActivity.this);
                                }
                            }
                            )
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }
                else if (result.containsKey("imageView")) {
                    ImageView imageView = (ImageView) result.get("imageView");
                    // With no img key this sets a null bitmap, which clears the view.
                    imageView.setImageBitmap((Bitmap) result.get("img"));
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Same download and cache as ImageCallTask, but the bitmap goes to one of six slots chosen by
     * dixe.
     */
    private class Image2CallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public Image2CallTask(Context ctx) {
            this.mContext = ctx;
        }

        @Override
        protected void onPreExecute() {
            return;
        }


        // Hashtable params : figureId, figureImage, imageView, dixe, type
        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable result = new Hashtable();
            Hashtable paramNavigation = params[0];
            if (paramNavigation.containsKey("imageView")) result.put("imageView", (ImageView) paramNavigation.get("imageView"));

            String figureImage = (String) paramNavigation.get("figureImage");
            String figureId = (String) paramNavigation.get("figureId");
            String type = (String) paramNavigation.get("type");

            // dixe must be an Integer. It is carried through the result so onPostExecute knows
            // which slot to fill.
            result.put("dixe", (Integer) paramNavigation.get("dixe"));

            ContextWrapper cw = new ContextWrapper(mContext);
            File directory = cw.getDir(type, Context.MODE_PRIVATE);
            File imgFile = new File(directory, figureId);

            String imgUrl = DataHolder.dixeIO + "/dixes-media/" + figureImage;

            try {
                URL url = new URL(imgUrl);

                Bitmap bm = BitmapFactory.decodeStream((InputStream) url.getContent());
                FileOutputStream out = new FileOutputStream(imgFile);
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                result.put("img", bm);

            } catch (IOException e) {
                e.printStackTrace();
                result.put("network_failure", "true");
            }

            return result;
        }

        protected void onProgressUpdate(String... values) {
            return;
        }

        protected void onPostExecute(Hashtable result) {
            try {
                if (result.containsKey("network_failure")) { // problème de réseau
                    new android.support.v7.app.AlertDialog.Builder(GameRollActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParentActivity.goHistory(GameRollActivity.this);
                                }
                            }
                            )
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }
                else {
                    // If dixe is missing, unboxing null throws here. The catch below takes it and
                    // no slot changes.
                    int dixe = (Integer) result.get("dixe");

                    Log.d("GameRollActivity", "dixe : "+String.valueOf(dixe));

                    // Only values 1 to 6 map to a slot, and any other value changes nothing. Each
                    // branch follows the same order: stop its wheel, hide the rolling view, then
                    // show the result view in its place.
                    if (dixe == 1) {
                        wheelFigure1.stopWheel();

                        ivDixe1Roll.setVisibility(View.INVISIBLE);
                        ivDixe1.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe1.setVisibility(View.VISIBLE);
                    }
                    else if (dixe == 2) {
                        wheelFigure2.stopWheel();

                        ivDixe2Roll.setVisibility(View.INVISIBLE);

                        ivDixe2.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe2.setVisibility(View.VISIBLE);
                    }
                    else if (dixe == 3) {
                        wheelFigure3.stopWheel();

                        ivDixe3Roll.setVisibility(View.INVISIBLE);
                        ivDixe3.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe3.setVisibility(View.VISIBLE);
                    }
                    else if (dixe == 4) {
                        wheelFigure4.stopWheel();

                        ivDixe4Roll.setVisibility(View.INVISIBLE);
                        ivDixe4.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe4.setVisibility(View.VISIBLE);
                    }
                    else if (dixe == 5) {
                        wheelFigure5.stopWheel();

                        ivDixe5Roll.setVisibility(View.INVISIBLE);
                        ivDixe5.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe5.setVisibility(View.VISIBLE);
                    }
                    else if (dixe == 6) {
                        wheelFigure6.stopWheel();

                        ivDixe6Roll.setVisibility(View.INVISIBLE);
                        ivDixe6.setImageBitmap((Bitmap) result.get("img"));
                        ivDixe6.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

}
