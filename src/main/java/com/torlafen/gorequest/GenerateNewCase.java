/*
 * Builds and posts a "newcase" request in the background from data gathered in the GORequestApp
 * object, then relays the server reply to a replaceable callback. Constructing an instance starts
 * the task at once, so it must be created on the UI thread, as AsyncTask requires. doInBackground
 * fills a ClientHttpRequest with text fields, an optional photo shrunk to fit 640×480 and an
 * optional video of at most 8,000,000 bytes. It then hands the posted stream to a RestClient with
 * this object as the listener. Any failure sets returnError, which onPostExecute turns into an
 * empty JSONObject for the callback.
 */
package com.torlafen.gorequest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

class GenerateNewCase extends AsyncTask<Void, Void, Void>
                             implements RestClientInterface {
    private ClientHttpRequest post;
    private InputStream iStream;
    private RestClient restClient;
    private boolean hasPhoto;
    private File photoLocation;
    private int photoOrgWidth;
    private int photoOrgHeight;
    private int photoExifOrientation;
    private String videoFileName;
    private GORequestApp ad;
    private RestClientInterface callback;
    private boolean returnError;
    
    /**
     * Width, height and orientation describe the photo file as stored, before EXIF rotation.
     * videoNameIn must not be null, since doInBackground reads its length, and an empty name means
     * there is no video.
     */
    GenerateNewCase(GORequestApp adIn, boolean photoIn, File locationIn, int widthIn, int heightIn, int orientationIn, String videoNameIn, RestClientInterface callbackIn) {
        ad = adIn;
        hasPhoto = photoIn;
        photoLocation = locationIn;
        photoOrgWidth = widthIn;
        photoOrgHeight = heightIn;
        photoExifOrientation = orientationIn;
        videoFileName = videoNameIn;
        callback = callbackIn;
        returnError = false;
        ad.GOLog("GenerateNewCase: Starting new Async");
        execute();
    }
    
    /**
     * Lets a new owner take over the results. Passing null makes restResponse log the reply and
     * drop it.
     */
    public void setCallback(RestClientInterface callbackIn) {
        ad.GOLog("GenerateNewCase: Resetting callback");
        callback = callbackIn;
    }
    
    /**
     * Receives the server reply through RestClientInterface, or an empty object from onPostExecute
     * on failure, and passes it to whichever callback is current.
     */
    @Override
    public void restResponse(JSONObject ret) {
        ad.GOLog("GenerateNewCase: returned from rest, call interface");
        if (callback != null) {
            callback.restResponse(ret);
        } else {
            ad.GOLog("GenerateNewCase: restResponse: NO CALLBACK DEFINED");
        }
    }
    
    @Override
    protected void onProgressUpdate(Void... progress) {
    }
    
    @Override
    public void GOLog(String msg) {
        ad.GOLog(msg);
    }
    
    @Override
    protected void onPostExecute(Void result) {
        // Only a failed build or post sets returnError. The caller then receives an empty
        // JSONObject on the UI thread as the failure signal.
        if (returnError) {
            restResponse (new JSONObject());
        }
    }
    
    @Override
    protected Void doInBackground(Void... parameter) {
        try {
            post = new ClientHttpRequest(ad.getBaseURL());
            
            // Add in all the parameters
            post.setParameter("cmd", "newcase");
            post.setParameter("ver", ad.getAppVersion());
            if(ad.isSendLogs()) {
                String logText = ad.getLogStr();
                post.setParameter("mobileLog", logText);
            }
            // Sends "1" when getOnlySite() is empty and "5" otherwise.
            post.setParameter("mobileType", ad.getOnlySite().equals("") ? "1" : "5");
            post.setParameter("mobileToken", ad.getRegistrationId());
            post.setParameter("mobileCityName", ad.getCityName());
            post.setParameter("howEntered", "Android");
            post.setParameter("deviceId", ad.getDeviceIdentifier());
            post.setParameter("currentProcess", "Android");
            post.setParameter("classificationText", ad.getTopic());
  
            // An empty description is replaced with "Photo submitted", so the field is never
            // blank.
            if (ad.getDescription().length() == 0) {
                post.setParameter("description", "Photo submitted");
            } else {
                post.setParameter("description", ad.getDescription());
            }

            // The contact fields that Contact stores are sent only when non-empty, and each under
            // its own name.
            if (ad.getLastEmail().length() > 0) {
                post.setParameter("email", ad.getLastEmail());
            }

            if (ad.getLastPhone().length() > 0) {
                post.setParameter("phone", ad.getLastPhone());
            }

            if (ad.getLastName().length() > 0) {
                post.setParameter("fullName", ad.getLastName());
            }
            
            if (ad.getIssueAddress().length() > 0) {
                post.setParameter("location", ad.getIssueAddress());
            }

            if (ad.getIssueLocation() != null) {
                // Sent as "longitude,latitude,accuracy,1". For example, longitude -122.4, latitude
                // 37.8 and accuracy 12.0 give "-122.4,37.8,12.0,1".
                post.setParameter("locationCoord", new StringBuilder(String.valueOf(ad.getIssueLocation().getLongitude())).append(",")
                                               .append(ad.getIssueLocation().getLatitude()).append(",")
                                               .append(ad.getIssueLocation().getAccuracy()).append(",1").toString()); 
            }

            // Each additional field is posted with its map key as the field name.
            for(Map.Entry<String, String> entry : ad.getAllAdditionalFields().entrySet()) {
                post.setParameter(entry.getKey(), entry.getValue());
            }

            if (ad.getGpsCity() != null) {
                post.setParameter("mobileCity", ad.getGpsCity());
            }

            if (ad.getGpsCounty() != null) {
                post.setParameter("mobileCounty", ad.getGpsCounty());
            }

            if (ad.getGpsState() != null) {
                post.setParameter("mobileState", ad.getGpsState());
            }

            if (ad.isLocationOverridden()) {
                post.setParameter("mobileLocationManual", "1");
            }
            // Formatted with %d, so getDebugVersion must return an integer type.
            post.setParameter("mobileDebugVersion", String.format("%d", ad.getDebugVersion()));
            
            if (hasPhoto) {
                // The photo uses attachment slot 100 and the video uses slot 101.
                post.setParameter("attachments[100][note]", "");
                post.setParameter("attachments[100][attachmentType]", "");
                
                int oW = photoOrgWidth;
                int oH = photoOrgHeight;
                
                // For a 90 or 270 degree EXIF rotation, the stored width and height are swapped so
                // the limits apply to the upright image. A 3264×2448 file rotated 90 degrees
                // counts as 2448 wide and 3264 high.
                if ((photoExifOrientation == ExifInterface.ORIENTATION_ROTATE_90) ||
                    (photoExifOrientation == ExifInterface.ORIENTATION_ROTATE_270)) {
                    oW = photoOrgHeight;
                    oH = photoOrgWidth;
                }
                // Integer division gives how many whole times each side exceeds 640×480, and the
                // smaller count becomes the decode sample size. In the example, 2448/640 = 3 and
                // 3264/480 = 6, so sampleSize is 3. A photo below the limit gives 0, which
                // BitmapFactory treats as 1.
                int wFactor = oW / 640;
                int hFactor = oH / 480;
                int sampleSize = Math.min (wFactor,hFactor);
                
                BitmapFactory.Options opt;

                opt = new BitmapFactory.Options();
                opt.inSampleSize = sampleSize;
                Bitmap bm = BitmapFactory.decodeFile(photoLocation.toString(), opt);
                bm.setDensity(Bitmap.DENSITY_NONE);
                bm = ad.rotateBitmap (bm, photoExifOrientation);
                // Sampling shrinks only by whole steps, so the rotated bitmap may still exceed
                // 640×480. It is then scaled by the smaller of the two ratios, which keeps the
                // aspect ratio. For example, 816×1088 gives ratios 0.784 and 0.441, so it is
                // scaled by 0.441 to about 360×480.
                if ((bm.getWidth() > 640) || (bm.getHeight() > 480)) {
                    // extra scale needed
                    double wfactor = 640.0 / bm.getWidth();
                    double hfactor = 480.0 / bm.getHeight();
                    double factor = Math.min(wfactor,hfactor);
                    double newHeight = bm.getHeight() * factor;
                    double newWidth = bm.getWidth() * factor;
                    bm = Bitmap.createScaledBitmap(bm, (int)newWidth, (int)newHeight, false);
                }
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
                // The JPEG is built in memory at quality 60 and attached as photo.jpg.
                bm.compress(Bitmap.CompressFormat.JPEG, 60, baos); //bm is the bitmap object   
                byte[] b = baos.toByteArray(); 

                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                post.setParameter("attachments[100][name]", "photo.jpg", bais);
            }

            if (videoFileName.length() > 0) {
                post.setParameter("attachments[101][note]", "");
                post.setParameter("attachments[101][attachmentType]", "");

                File imgFile = new  File(videoFileName);
                // Only the first 8,000,000 bytes of the file are read and attached, so a larger
                // video is cut to that length.
                int size = (int)imgFile.length();
                if (size > 8000000) {
                    size = 8000000;
                }
                byte[] b = new byte[size];
                // A read error here is only logged, and the case is still posted without the
                // video.
                try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imgFile))) {
                    buf.read(b, 0, b.length);

                    ByteArrayInputStream bais = new ByteArrayInputStream(b);
                    post.setParameter("attachments[101][name]", "video.mp4", bais);
                } catch (IOException e) {
                    ad.GOLog("GenerateNewCase: read video file exception: " + e.toString());
                }
                }
        } catch (IOException e) {
            // An error while building posts nothing and reports the failure.
            ad.GOLog("GenerateNewCase: doInbackground exception: " + e.toString());
            returnError = true;
            return (null);
        }

        // Reached only when every field and attachment was added without an IOException.
        ad.GOLog("GenerateNewCaseAsync: doInBackground, invoke RestClient");
        try {
            restClient = new RestClient();
            // The stream from post.post() goes to restClient.connect together with this object as
            // the listener. An IOException here sets returnError, so onPostExecute reports the
            // failure.
            iStream = post.post();
            restClient.connect(iStream, this);
        } catch (IOException e) {
            e.printStackTrace();
            ad.GOLog("GenerateNewCase: onPostExecute, restClient exception: " + e.toString());
            returnError = true;
        }
        return (null);
    }
}
