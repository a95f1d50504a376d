package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/** Stand-in for Google Maps' SupportMapFragment (Play services can't run here): a grey view with one GoogleMap. */
public class SupportMapFragment extends Fragment {
    private static final int MAP_BACKGROUND = 0xFFE5E3DF;

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(MAP_BACKGROUND);
        return view;
    }

    /** Hands this fragment's map to the callback on the main looper, as the real SDK does once it is ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // The map exists from the first request, even before onCreateView, and nothing is ever
        // drawn from it.
        if (map == null) {
            map = new GoogleMap();
        }
        GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(readyMap));
    }
}
