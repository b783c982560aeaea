package com.valvonex.sdk.ad.mraid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.valvonex.sdk.ad.AdType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the MRAID ad is told about its position: the renderer's MraidPosition, in pixels, turned
 * into density-independent pixels by MraidFacade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MraidFacadeTest {

	@Test
	public void currentPositionIsTheAdViewsPlaceInTheActivityInDips() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MraidAdRenderer renderer = new MraidAdRenderer(activity, "request", 320, 50, AdType.BANNER, "<div></div>",
				false, "", "", event -> { }, 0);
		FrameLayout content = new FrameLayout(activity);
		content.setPadding(40, 60, 0, 0);
		content.addView(renderer.getView());
		activity.setContentView(content);
		shadowOf(Looper.getMainLooper()).idle();

		MraidFacade facade = new MraidFacade(activity, "request", new WebView(activity), AdType.BANNER, renderer);
		JSONObject position = new JSONObject(facade.getCurrentPosition());

		// At density 2: 40 and 60 pixels of padding, a 640 x 100 pixel view
		assertEquals(20, position.getInt("x"));
		assertEquals(30, position.getInt("y"));
		assertEquals(320, position.getInt("width"));
		assertEquals(50, position.getInt("height"));
	}

	@Test
	public void positionOfADetachedAdIsZero() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MraidAdRenderer renderer = new MraidAdRenderer(activity, "request", 320, 50, AdType.BANNER, "<div></div>",
				false, "", "", event -> { }, 0);

		MraidFacade facade = new MraidFacade(activity, "request", new WebView(activity), AdType.BANNER, renderer);
		JSONObject position = new JSONObject(facade.getCurrentPosition());

		assertEquals(0, position.getInt("x"));
		assertEquals(0, position.getInt("width"));
	}
}
