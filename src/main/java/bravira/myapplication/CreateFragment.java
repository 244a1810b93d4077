/*
 * Three buttons in the inflated layout each call createPost with their category name. createPost
 * attaches the newest location fix across the enabled providers and then starts
 * CreatePostActivity. No location request is made, so only fixes the system already holds are
 * used, and without either location permission the coordinates are left out.
 */
package bravira.myapplication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Create tab of the legacy home: the user picks the category (#FEELING, #FUN or #SOCIAL) of the
 * new post, and CreatePostActivity opens with that "category" and, when location access is
 * already granted, the last known "latitude" and "longitude".
 */
public class CreateFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feeds_fragment_create, container, false);
        rootView.findViewById(R.id.feeds_create_feeling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPost("FEELING");
            }
        });
        rootView.findViewById(R.id.feeds_create_fun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPost("FUN");
            }
        });
        rootView.findViewById(R.id.feeds_create_social).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPost("SOCIAL");
            }
        });
        return rootView;
    }

    void createPost(String category) {
        Intent intent = new Intent(getActivity(), CreatePostActivity.class);
        // The category is sent without '#', for example "FUN".
        intent.putExtra("category", category);
        Location location = lastKnownLocation();
        // With no known fix, the latitude and longitude extras are absent rather than zero.
        if (location != null) {
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
        }
        startActivity(intent);
    }

    /**
     * Newest location the device already knows, or null without location access.
     */
    private Location lastKnownLocation() {
        Context context = getActivity();
        // Either permission is enough; null is returned only when both coarse and fine are denied.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers, and any of them may have no cached fix,
        // which gives null.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // Keeps the fix with the largest timestamp. For example, gps at time 1000 and network
            // at 5000 gives the network fix, whatever its accuracy.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
