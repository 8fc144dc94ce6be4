/*
 * Base fragment that logs every lifecycle step through DebugLog, tagged with a type label, and
 * tracks in resumed whether the fragment sits between onResume and onPause. onCreate fetches the
 * shared NetworkState singleton. setFragmentType stores the label, forwards it to NetworkState and
 * saves it as "lastFragment" in the private "PREFERENCE" preferences. It therefore needs onCreate
 * to have run and an attached activity. navigateTo tries the activity's nav host first and falls
 * back to a controller found from rootView, which subclasses must assign after inflating.
 */
package cz.renvilin.rychlost.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import cz.renvilin.rychlost.R;
import cz.renvilin.rychlost.DebugLog;

import app.speedtest.NetworkState;

/**
 * Common methods for all application fragments
 */

public class MyFragment extends Fragment
{
    /**
     * Null until onCreate runs, so any call to setFragmentType made before then fails.
     */
    NetworkState settings;

    public View rootView;

    /**
     * Used in every log line; it stays "not specified" until a subclass calls setFragmentType.
     */
    private String fragmentType = "not specified";

    /**
     * Subclasses read this flag to decide whether periodic work should react to state changes.
     */
    public boolean resumed = false;

    public String getFragmentType()
    {
        return fragmentType;
    }

    public void setFragmentType(String fragmentType)
    {
        this.fragmentType = fragmentType;

        // Needs settings set by onCreate and getActivity() non-null; otherwise these calls throw a
        // NullPointerException.
        settings.setFragmentType(fragmentType);
        // apply() writes the preference asynchronously, so the label is readable in memory at once
        // but may reach disk later.
        getActivity()
                .getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("lastFragment", fragmentType)
                .apply();

        DebugLog.log("MyFragment ("+this.fragmentType+") setFragmentType");
    }

    public void navigateTo(int idFragment)
    {
        // Returns after the first successful navigation. Any failure, such as no nav host in the
        // activity or an unknown destination id, is swallowed, and the rootView controller is
        // tried next.
        try {
            // For parent view
            NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
            navController.navigate(idFragment);
            return;
        }
        catch (Exception ex)
        {
        }

        // Fallback for fragments hosted in a nested NavHost. If this also fails, for example
        // because rootView is still null, navigation is silently skipped.
        try {
            // for embedded controlers
            NavController navController = Navigation.findNavController(rootView);
            navController.navigate(idFragment);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DebugLog.log("MyFragment (--) onCreate");

        settings = NetworkState.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DebugLog.log("MyFragment ("+this.fragmentType+") onCreateView");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        DebugLog.log("MyFragment ("+this.fragmentType+") onDestroy");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        resumed = false;

        DebugLog.log("MyFragment ("+this.fragmentType+") onPause");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        resumed = true;

        DebugLog.log("MyFragment ("+this.fragmentType+") onResume");
    }

    @Override
    public void onStart()
    {
        super.onStart();

        DebugLog.log("MyFragment ("+this.fragmentType+") onStart");
    }

    @Override
    public void onStop()
    {
        super.onStop();

        DebugLog.log("MyFragment ("+this.fragmentType+") onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        DebugLog.log("MyFragment ("+this.fragmentType+") onViewCreated");
    }
}
