/*
 * An activity that shows one bag object chosen by id. launchBagObject starts it from the engine
 * activity and passes the id in the intent extras. onCreate looks the object up in the played
 * circuit and shows the view its controller returns, or finishes when no view comes back. If the
 * extras are missing or no object has that id, the activity stays open with no content set.
 */
package com.oblavan.base.components.objects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;

import common.utils.eventLogger.EventLogger;

public class GenericBagObjectAcitivity extends Activity {
    ///////////////////////////////////////////
    // Static methods
    ///////////////////////////////////////////
    public static void launchBagObject(int objectID)
    {
        // An explicit intent is used, with the engine activity as the launching context.
        Intent intent = new Intent();
        intent.setClass(Settings.getInstance().engineActivity, GenericBagObjectAcitivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("objectID",objectID);
        intent.putExtras(bundle);
        
        EventLogger.getInstance().addEvent("Start GenericBagObjectActivity");
        Settings.getInstance().engineActivity.startActivity(intent);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before any content view is set, as requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(getIntent().getExtras() != null)
        {
           int objectID = getIntent().getExtras().getInt("objectID");
           BagObject object = Settings.getInstance().playedCircuit.controller.getXmlObjectWithId(objectID);
           if(object != null)
           {
               View addView = object.controller.launchActivityOrGetViewToPush(Settings.getInstance().engineActivity);
               // When the controller returns no view, the activity closes immediately.
               if(addView != null)
                   setContentView(addView);
               else
                   finish();
           }
        }
    }

}
