/*
 * Shows a camera preview, repeatedly photographs what is in front of it and asks the server to
 * recognise the picture. startCamera opens the camera and schedules captureImageRunnable.
 * takePicture then delivers a JPEG to jpegCallback, which restarts the preview and calls
 * uploadImage on a new thread. uploadImage crops, mirrors and shrinks the image, POSTs it and
 * reads back matching ids. The first id opens PlayActivity; no match or an error schedules another
 * capture, so the loop continues until an id is found or the camera stops. The camera follows both
 * the surface and the activity lifecycle: mSurfaceCreated lets onResume reopen it only when a
 * surface exists.
 */
package cn.belvolix.dxx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.acra.ACRA;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends Activity implements SurfaceHolder.Callback {

    private final String tag = "DuXiaoXian";
    /**
     * Delay in milliseconds before each capture; 0 means the next capture runs as soon as the main
     * looper gets to it.
     */
    private int CAPTURE_INTERVAL = 0;
    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;
    Camera camera;
    Handler handler = new Handler();
    int currentAudioId = 0;
    /**
     * On first launch the surface does not exist yet in onResume, so surfaceCreated opens the
     * camera instead.
     */
    boolean mSurfaceCreated = false;
    /**
     * Width of the chosen preview size; preProcessImage uses it to decide whether to downscale.
     */
    int preview_w;
    int preview_h;
    ImageView ivPreview;
    Camera.PictureCallback jpegCallback;
    Camera.PictureCallback rawCallback;
    Camera.ShutterCallback shutterCallback;
    /**
     * Removing pending copies of itself first keeps at most one capture queued; the null check
     * covers captures that fire after stopCamera.
     */
    private Runnable captureImageRunnable = new Runnable() {
        public void run()  {
            handler.removeCallbacks(this);
            if (camera != null) {
                camera.takePicture(shutterCallback, rawCallback, jpegCallback);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        //setup SurfaceView & SurfaceHolder
        ivPreview = findViewById(R.id.imageView);
        surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(ScanActivity.this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        rawCallback = null;
        shutterCallback = null;
        jpegCallback = new Camera.PictureCallback(){
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d("Log", "onPictureTaken - jpeg");
                // The preview stops after takePicture and must be restarted before the next
                // capture.
                camera.startPreview();
                uploadImage(data);
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mSurfaceCreated) {
            startCamera();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stopCamera();
    }

    private void startCamera(){
        try{
            // Camera.open throws a RuntimeException if the camera is busy or unavailable, which
            // the first catch below handles.
            camera=Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            Camera.Parameters param;
            param=camera.getParameters();
            param.setPreviewFrameRate(20);
            List<Camera.Size> sizeList = param.getSupportedPreviewSizes();
            // Keeps the size with the largest area; from 640x480 (307200) and 1280x720 (921600) it
            // picks 1280x720, so preview_w becomes 1280.
            Camera.Size bestSize=sizeList.get(0);

            // Pick the largest supported preview size
            for(int i=1;i<sizeList.size();i++){
                if((sizeList.get(i).width*sizeList.get(i).height)>(bestSize.width*bestSize.height)){
                    bestSize=sizeList.get(i);
                }
            }
            preview_h = bestSize.height;
            preview_w = bestSize.width;

            //Set parameters
            param.setPreviewSize(bestSize.width, bestSize.height);
            camera.setParameters(param);

            //Set Preview
            camera.setPreviewDisplay(surfaceHolder);

            //Set portrait
            camera.setDisplayOrientation(90);

            camera.startPreview();

            // Starts the capture loop; later captures are scheduled only from uploadImage.
            handler.postDelayed(captureImageRunnable, CAPTURE_INTERVAL);
        }
        catch(RuntimeException ex){
            Log.e(tag, "init_camera: " + ex);
            // Failures are reported to ACRA without crashing, and no capture is scheduled.
            ACRA.getErrorReporter().handleSilentException(ex);
        }
        catch(Exception e){
            Log.e(tag, "init_camera: " + e);
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    /**
     * The null check lets this run twice, from onPause and surfaceDestroyed; removing the runnable
     * stops any queued capture.
     */
    private void stopCamera(){
        if(camera != null){
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            handler.removeCallbacks(captureImageRunnable);
        }
    }

    /**
     * Runs on its own thread because the HTTP call blocks, and reposts captures through the
     * main-thread handler.
     */
    private void uploadImage(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sending side
                byte[] processedImageData = preProcessImage(data);

                HttpClient httpclient = new DefaultHttpClient();
                // The raw JPEG bytes go as the POST body to port 4212 on the base host.
                HttpPost httppost = new HttpPost("http://" + Constants.URL_BASE + ":4212/index/searcher");

                try {
                    httppost.setEntity(new ByteArrayEntity(processedImageData));

                    // Making server call
                    HttpResponse response = httpclient.execute(httppost);
                    BufferedReader r = new BufferedReader(new InputStreamReader((response.getEntity().getContent()), "UTF-8"));

                    // Only the first line of the reply is read and parsed as a JSON object.
                    String json = r.readLine();
                    Log.v(tag, json);

                    // For {"image_ids":[42,7]} the first id, 42, is played; a missing key throws
                    // JSONException and takes the retry path.
                    JSONArray image_ids = (new JSONObject(json)).getJSONArray("image_ids");
                    if (image_ids != null && image_ids.length() > 0) {
                        int theId = image_ids.getInt(0);
                        playAudioId(theId);
                    } else {
                        Log.v(tag, "Got Nothing!");
                        handler.postDelayed(captureImageRunnable, CAPTURE_INTERVAL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ACRA.getErrorReporter().handleSilentException(e);
                    handler.postDelayed(captureImageRunnable, CAPTURE_INTERVAL);
                } catch (UnsupportedEncodingException e) {
                    ACRA.getErrorReporter().handleSilentException(e);
                    e.printStackTrace();
                    handler.postDelayed(captureImageRunnable, CAPTURE_INTERVAL);
                } catch (IOException e) {
                    e.printStackTrace();
                    ACRA.getErrorReporter().handleSilentException(e);
                    handler.postDelayed(captureImageRunnable, CAPTURE_INTERVAL);
                } finally {
                    // Runs on every path, freeing the client's connections after each upload.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Keeps a vertical strip from 20% to 90% of the width, mirrors it and re-encodes it. For a
     * 1280x720 picture the crop starts at x=256 and is 896 wide; with preview_w 1280 it is then
     * scaled to 627x504.
     */
    private byte[] preProcessImage(byte[] data) {
        double crop_min = 0.20;
        double crop_max = 0.70;
        // Decompress data[] into a Bitmap object
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        // Crop and flip horizontally
        Matrix m = new Matrix();
        // A negative x scale mirrors the image; createBitmap shifts the result back into positive
        // coordinates.
        m.postScale(-1, 1);

        Bitmap cropped = Bitmap.createBitmap(bitmap,
                (int)(bitmap.getWidth() * crop_min), 0, (int)(bitmap.getWidth() * crop_max),
                bitmap.getHeight(), m ,false);

        int resizeWidth = cropped.getWidth();
        int resizeHeight = cropped.getHeight();
        // Compares the preview width, not the decoded picture width, against 1000.
        if (preview_w > 1000) {
            resizeWidth = (int)(cropped.getWidth() * 0.7);
            resizeHeight = (int)(cropped.getHeight() * 0.7);
        }

        Bitmap resized = Bitmap.createScaledBitmap(cropped, resizeWidth, resizeHeight, false);

        Log.v("preProcessImage", "processed width=" + cropped.getWidth() + ", height=" + cropped.getHeight());
        Log.v("preProcessImage", "width=" + resized.getWidth() + ", height=" + resized.getHeight());

        // Recompress into JPEG format
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the least compression loss before upload.
        resized.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(tag, "surfaceCreated");
        // The camera opens before the flag is set, so onResume never opens it a second time for
        // the same surface.
        startCamera();
        mSurfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes onResume wait for a new surface.
        stopCamera();
        mSurfaceCreated = false;
    }

    void showToast(final String message) {
        // Posting to the main-thread handler lets background code show toasts.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ScanActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    void playAudioId(int audio_id) {
        Intent intent = new Intent(this, PlayActivity.class);
        // "AudioId" is the key PlayActivity reads; finishing triggers onPause, which releases the
        // camera.
        intent.putExtra("AudioId", audio_id);
        startActivity(intent);
        this.finish();
    }

    public void onScanStore(View view) {
        Utils.ShowStore(this);
    }

    public void onScanMain(View view) {
        startActivity(new Intent(this, MainMenuActivity.class));
        this.finish();
    }

    public void onScanHelp(View view) {
        // Each navigation button finishes this activity, which releases the camera through
        // onPause.
        startActivity(new Intent(this, HelpActivity.class));
        this.finish();
    }
}
