/*
 * Restores saved preferences into the NetworkState singleton before the layout is inflated, so the
 * fragments created by setContentView see them. It then starts a silent login check and a launch
 * report. Menu items navigate by their ids through the nav controller.
 */
package cz.renvilin.rychlost;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;

import com.google.ads.consent.ConsentInformation;

import app.speedtest.NetworkState;
import report.StatsReporter;

/**
 * Hosts every screen in the nav host. The saved intro answers are loaded into NetworkState the
 * way the fragments write them, so the intro (the graph's start) sends a user who finished it home.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NetworkState settings = NetworkState.getInstance();
        // These keys must match the ones the fragments write.
        SharedPreferences prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        settings.setPrefFormDone(prefs.getBoolean("pref_form_done", false));
        settings.setPrefFormLastPage(prefs.getInt("pref_form_lp", 0));
        settings.setPrefFormGps(prefs.getBoolean("pref_form_gps", false));
        settings.setPrefFormNetworkScanning(prefs.getBoolean("pref_form_networkscanning", false));
        settings.setPrefFormInterestBased(prefs.getBoolean("pref_form_interestbased", false));
        settings.setPrefMobileWarnClosed(prefs.getBoolean("pref_mobile_warn_closed", false));
        settings.setUserLogin(prefs.getString("user_login", ""));
        settings.setUserPassword(prefs.getString("user_passwd", ""));
        settings.setPreferredServer(prefs.getString("selectedServer", ""));
        // The built-in server URL applies only when none has been saved.
        settings.setServerUrl(prefs.getString("server_url", getString(R.string.server_url)));
        settings.adProviders = ConsentInformation.getInstance(this).getAdProviders();
        // A session id is created only when the singleton has none, so it is kept for as long as
        // the singleton lives.
        if (settings.getSessionId().isEmpty()) settings.generateSessionId();
        if (!settings.getUserLogin().isEmpty()) {
            // The stored password is already encoded, which is what checkLogin expects. answer is
            // false, so this check never sets loginAnswered.
            settings.apiClient.checkLogin(settings, settings.getUserLogin(), settings.getUserPassword(), false);
        }

        // Inflated after the restore, because the start fragment reads these values as it is
        // created.
        setContentView(R.layout.activity_main);

        String version = "";
        try {
            // The version is left empty if the package lookup fails.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {}
        new StatsReporter(this, 1).sendReport(this, 0, getString(R.string.app_name), getPackageName(), version, "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Menu item ids double as navigation ids. An id the graph does not know throws, and
            // the item then falls through to the default handling.
            Navigation.findNavController(this, R.id.nav_host_fragment).navigate(item.getItemId());
            return true;
        } catch (Exception e) {
            return super.onOptionsItemSelected(item);
        }
    }
}
