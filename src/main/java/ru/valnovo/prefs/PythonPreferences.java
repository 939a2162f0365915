/*
 * Shows the app's preference screen from an XML resource and adjusts two food-related entries.
 * When GameSettings.getPythonKaa() is false, the simple-food entry is disabled; otherwise the
 * food-colour entry is made dependent on it. A static helper lets other code turn the simple-food
 * option off in the default shared preferences without opening the screen. Resume and pause open
 * and close a FlurryAgent analytics session.
 */
package ru.valnovo.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

import ru.valnovo.R;
import ru.valnovo.snake.GameSettings;

public class PythonPreferences extends PreferenceActivity
{
    //---------------------------------------------------------------------------------------------------------------
    public static void disableSimpleFood( Context _context )
    {
        if ( _context == null ) return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( _context );
        if ( sharedPref == null ) return;

        SharedPreferences.Editor ed = sharedPref.edit();
        if ( ed == null ) return;

        ed.putBoolean( "LP_simple_food", false );
        ed.commit();
    }

    //-----------------------------------------------------------------------------
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource( R.xml.preferences );

        PreferenceManager preferenceManager = getPreferenceManager();
        if ( preferenceManager == null ) return;

        Preference prefLP_simple_food = preferenceManager.findPreference( "LP_simple_food" );
        Preference prefLP_food_color = preferenceManager.findPreference( "LP_food_color" );
        // If either key is absent from the inflated XML, neither adjustment below is made.
        if ( prefLP_simple_food == null || prefLP_food_color == null )
        {
            return;
        }

        if ( !GameSettings.getPythonKaa() )
        {
            prefLP_simple_food.setEnabled( false );
            return;
        }
        // The food-colour entry now follows the state of LP_simple_food. This is set only on the
        // path where simple food stays enabled.
        prefLP_food_color.setDependency( "LP_simple_food" );
    }
    
    //-----------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();
        // Closes the session opened in onResume, so each visible period of the screen gets one
        // session.
        FlurryAgent.onEndSession( this );
    }
    
    //-----------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
        FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
    }
}
