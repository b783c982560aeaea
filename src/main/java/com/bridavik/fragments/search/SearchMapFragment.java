/*
 * Only inflates the nearby map layout; no parent is passed, so the returned view carries no
 * container layout parameters.
 */
package com.bridavik.fragments.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bridavik.R;

public class SearchMapFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nearby_map, null);
    }

}
