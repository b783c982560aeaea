/*
 * Shows an empty placeholder by inflating fragment_placeholder, keeping the inflated view and the
 * application object in fields.
 */
package com.bridavik.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bridavik.BridavikApplication;
import com.bridavik.R;

public class PlaceHolderFragment extends Fragment {

	View view;
	BridavikApplication application;
	public PlaceHolderFragment() {
		// The instance is not retained, so it is rebuilt with its activity.
		this.setRetainInstance(false);	
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		application = (BridavikApplication) getActivity().getApplication();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view reference is dropped with the view so it is not held after destruction.
		view = null;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		application = (BridavikApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_placeholder, container, false);
		return view;
	}
	
}
