package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' map fragment: a plain view holding a {@link GoogleMap}; the
 * callbacks given to getMapAsync are told once its view exists.
 */
public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        // Kept in a field rather than in the fragment's arguments, as the library does, so a
        // fragment recreated by the system starts with default options.
        fragment.options = options;
        return fragment;
    }

    private GoogleMapOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(inflater.getContext(), view, options);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.post(this::deliver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
        map = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null && getView() != null) {
            getView().post(this::deliver);
        }
    }

    private void deliver() {
        if (map == null) {
            return;
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }
}
