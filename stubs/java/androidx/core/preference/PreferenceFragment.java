/*
 * Stand-in for the PreferenceFragment of the "support-v4 preference fragment" library (a Fragment of
 * the support/AndroidX fragment library that shows an android.preference screen), which no
 * registry serves under this name. Like that library it drives the framework's PreferenceManager
 * through its hidden members and binds the screen to a ListView once the activity is created.
 */
package androidx.core.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment {

	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager mPreferenceManager;
	private ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			constructor.setAccessible(true);
			mPreferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mList = new ListView(getActivity());
		mList.setId(android.R.id.list);
		return mList;
	}

	/**
	 * Binds the screen after the subclass's onViewCreated, as the library does, so that the screen
	 * becomes the list's item click listener.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindPreferences();
	}

	public ListView getListView() {
		return mList;
	}

	public PreferenceScreen getPreferenceScreen() {
		return (PreferenceScreen) call("getPreferenceScreen", new Class<?>[0]);
	}

	public void setPreferenceScreen(PreferenceScreen screen) {
		if ((Boolean) call("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen)) {
			bindPreferences();
		}
	}

	public void addPreferencesFromResource(int resId) {
		setPreferenceScreen((PreferenceScreen) call("inflateFromResource",
				new Class<?>[] { Context.class, int.class, PreferenceScreen.class }, getActivity(), resId, getPreferenceScreen()));
	}

	public Preference findPreference(CharSequence key) {
		return mPreferenceManager.findPreference(key);
	}

	private void bindPreferences() {
		PreferenceScreen screen = getPreferenceScreen();
		if (screen != null && mList != null) {
			screen.bind(mList);
		}
	}

	private Object call(String name, Class<?>[] types, Object... args) {
		try {
			Method method = PreferenceManager.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(mPreferenceManager, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
