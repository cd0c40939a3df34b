package com.melririx.hearts_toshiba;

import android.widget.AbsoluteLayout;

import com.melririx.rogue.RogueActivity;

import java.lang.ref.WeakReference;

/**
 * Activity for this package; the fields set in the constructor configure the shared RogueActivity
 * base.
 */
public class HardwoodHearts
extends RogueActivity
{
    static {
        // Loaded in a static block so the native library is present before any instance is
        // created.
        System.loadLibrary("HardwoodHearts");
    }
    
    public HardwoodHearts()
    {
        m_sLogTag = "HardwoodHearts";           // replace with App Name. This is used for Log_d, etc.
        m_sPackageName = "com.melririx.hearts_toshiba";      // replace with Package Name of the apk.
        m_bCheckAndroidLicense = false;         // change to true if we need to perform the Google Play licence check.
        
        // optional: change the salt
        LICENSING_SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0
        };
    }

    @Override
    protected boolean systemInit()
    {
        RogueActivity.Log_d("systemInit");
        // Must come before findViewById, or mainLayout is not yet in the view tree and the lookup
        // finds nothing.
        setContentView(R.layout.main);      // sets the view to the xml file we created
        m_AbsLayoutViewRef = new WeakReference<AbsoluteLayout>(findViewById(R.id.mainLayout));   // get a reference to the AbsoluteLayout.

        return super.systemInit();   // must do this last
    }
}
