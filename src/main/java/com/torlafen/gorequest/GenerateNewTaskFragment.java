/*
 * Runs a GenerateNewCase inside a retained fragment, so the upload keeps going across activity
 * re-creation and its reply can still reach the screen. newInstance packs the photo and video
 * details into arguments. onCreate reads the photo path from those arguments, takes the other
 * values from the NewIssue activity's GORequestApp object, and starts the task with this fragment
 * as its callback. Replies pass through restResponse to whichever activity is attached; onAttach
 * sets that activity and onDetach clears it.
 */
package com.torlafen.gorequest;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.File;

import org.json.JSONObject;

public class GenerateNewTaskFragment extends Fragment
                                     implements RestClientInterface {
    static final String HASPHOTO = "hasPhoto";
    static final String PHOTOLOCATION = "photoLocation";
    static final String PHOTOORGWIDTH = "photoOrgWidth";
    static final String PHOTOORGHEIGHT = "photoOrgHeight";
    static final String PHOTOEXIFORIENTATION = "photoExifOrientation";
    static final String VIDEOFILENAME = "videoFileName";
    
    private GORequestApp ad;
    private GenerateNewCase generateNewCase;
    private RestClientInterface callback;
    
    public static GenerateNewTaskFragment newInstance(boolean photoIn, String locationIn, int widthIn, int heightIn, int orientationIn, String videoNameIn) {
        GenerateNewTaskFragment f = new GenerateNewTaskFragment();
        
        Bundle bdl = new Bundle(5);
        bdl.putBoolean(HASPHOTO, photoIn);
        bdl.putString(PHOTOLOCATION, locationIn);
        bdl.putInt(PHOTOORGWIDTH, widthIn);
        bdl.putInt(PHOTOORGHEIGHT, heightIn);
        bdl.putInt(PHOTOEXIFORIENTATION, orientationIn);
        bdl.putString(VIDEOFILENAME, videoNameIn);

        f.setArguments(bdl);
        return (f);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement RestClientInterface, or this cast throws
        // ClassCastException.
        callback = (RestClientInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance, and the task it started, through configuration changes.
        // onCreate therefore runs once, and the upload is not started again.
        setRetainInstance(true);

        String photoLocation = getArguments().getString(PHOTOLOCATION);
        
        // The host must be a NewIssue, whose ad field supplies every value except the photo path.
        ad = ((NewIssue)getActivity()).ad;
        
        File f = new File(photoLocation);
        generateNewCase = new GenerateNewCase(ad,
                                              ad.isHasPhoto(),
                                              f,
                                              ad.getPhotoOrgWidth(),
                                              ad.getPhotoOrgHeight(),
                                              ad.getPhotoExifOrientation(),
                                              ad.getVideoFileName(),
                                              this);
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // A reply that arrives while no activity is attached is logged in restResponse and then
        // dropped.
        callback = null;
    }
    
    @Override
    public void GOLog(String msg) {
        ad.GOLog(msg);
    }
    
    @Override
    public void restResponse(JSONObject ret) {
        if (callback != null) {
            callback.restResponse(ret);
        } else {
            ad.GOLog("GenerateNewCaseFragment: restResponse: NO CALLBACK DEFINED");
        }

    }
}
