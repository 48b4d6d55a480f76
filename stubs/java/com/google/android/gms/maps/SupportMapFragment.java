// Stand-in for Google Maps' SupportMapFragment: shows a plain view and hands out one map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final c map = new c();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank coloured frame with no map tiles, unlike the real fragment, which draws the map.
        View view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4DC);
        return view;
    }

    /** Returns this fragment's map (getMap). */
    public c a() {
        return map;
    }
}
