/*
 * Checks media previews on home timeline rows. After sign-in, a test waits for a tweet's row and
 * taps its image view. It then searches the fragment tree for PicturePreviewDialogFragment and
 * polls the preview fragment it holds under preview_fragment. Media site lookups go to the stub
 * through a system property set before each test and cleared after it, together with signing out
 * every account. Tweets added to the stub before flow.signIn are already there for the first load.
 */
package com.bridavik.fragments;

import static com.bridavik.TweetRows.listHolding;
import static com.bridavik.TweetRows.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bridavik.AppFlow;
import com.bridavik.R;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.bridavik.fragments.preview.GalleryPreviewFragment;
import com.bridavik.fragments.preview.ImageInlinePreviewFragment;
import com.bridavik.fragments.preview.VideoPreviewFragment;
import com.bridavik.helper.ImagePreviewHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Media in the home timeline: photo thumbnails, the picture viewer, a gallery and a media site's video. */
@RunWith(RobolectricTestRunner.class)
public class MediaPreviewTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	/**
	 * JUnit makes a new instance per test, so each test gets its own flow.
	 */
	private final AppFlow flow = new AppFlow();

	@Before
	public void mediaSites() {
		// Set before any sign-in, so lookups made during the first load already see the stub's
		// url.
		System.setProperty("bridavik.mediasites.url", twitter.stub.baseUrl());
	}

	@After
	public void signOut() {
		System.clearProperty("bridavik.mediasites.url");
		TestAccounts.signOutEveryone();
	}

	@Test
	public void aTweetWithAPhotoShowsItsThumbnailAndOpensItInThePictureViewer() {
		Activity main = flow.signIn(twitter.stub, true);
		// Tweet 2002 has one photo, so its image view is visible.
		View image = thumbnail(main, 2002);
		assertEquals(View.VISIBLE, image.getVisibility());

		image.performClick();
		PicturePreviewDialogFragment viewer = viewer(main);
		// The viewer picks its preview fragment after opening, so the kind shown is polled for.
		AppFlow.idleUntil(() -> shown(viewer) instanceof ImageInlinePreviewFragment);
		assertTrue(((ImageInlinePreviewFragment) shown(viewer)).getUrl().contains("/img/media/6001"));
	}

	@Test
	public void aTweetWithTwoPhotosOpensAGalleryThatSwipesToTheSecond() {
		// Added before sign-in with two photos, so the first load holds it and its tap opens a
		// gallery.
		long id = twitter.stub.addPhotoTweet("dana_photo", "Two from the pier", 2);
		Activity main = flow.signIn(twitter.stub, true);
		thumbnail(main, id).performClick();
		PicturePreviewDialogFragment viewer = viewer(main);
		// The gallery's pages load after the fragment appears, so the wait also asks for a current
		// url.
		AppFlow.idleUntil(() -> shown(viewer) instanceof GalleryPreviewFragment && ((GalleryPreviewFragment) shown(viewer)).geCurrenttUrl() != null);
		GalleryPreviewFragment gallery = (GalleryPreviewFragment) shown(viewer);
		String first = gallery.geCurrenttUrl();

		((ViewPager) gallery.getView().findViewById(R.id.view_pager)).setCurrentItem(1);
		// setCurrentItem moves to the second page; the current page is polled until the gallery
		// reports it.
		AppFlow.idleUntil(() -> gallery.getCurrentPage() == 1);

		String second = gallery.geCurrenttUrl();
		assertTrue(first.contains("/img/media/") && second.contains("/img/media/"));
		// Different urls show the swipe changed the picture, not just the page number.
		assertTrue(!first.equals(second));
	}

	@Test
	public void aPeriscopeLinkFindsTheVideoInTheSitesApiAndHandsItToTheVideoPreview() {
		// The viewer resolves the link through the site API served by the stub, which gives the
		// mp4 url checked below.
		long id = twitter.stub.addTweet("dana_photo", "Live from the harbour https://www.periscope.tv/w/1harbourLive");
		Activity main = flow.signIn(twitter.stub, true);
		thumbnail(main, id).performClick();

		PicturePreviewDialogFragment viewer = viewer(main);
		AppFlow.idleUntil(() -> shown(viewer) instanceof VideoPreviewFragment);
		assertEquals(twitter.stub.baseUrl() + "/sites/video/1harbourLive.mp4", ((VideoPreviewFragment) shown(viewer)).getUrl());
	}

	@Test
	public void aLinkToAnUnknownSiteShowsNoPreview() {
		Activity main = flow.signIn(twitter.stub, true);
		// 2001 links to a site with no preview, so its image view is GONE, and getPreviewImage
		// returns the EMPTY_REMOTE_IMAGE object itself, as assertSame checks by identity.
		assertEquals(View.GONE, thumbnail(main, 2001).getVisibility());
		assertSame(ImagePreviewHelper.EMPTY_REMOTE_IMAGE, ImagePreviewHelper.getPreviewImage("https://citynews.example/roadworks/main-street", 200));
	}

	// ---- helpers ----

	/** The picture view of the tweet's row in the home timeline, once the row is there. */
	private static View thumbnail(Activity main, long id) {
		// listHolding is null until a list holds the row, so it is polled before the row is read.
		AppFlow.idleUntil(() -> listHolding(main.getWindow().getDecorView(), id) != null);
		return row(listHolding(main.getWindow().getDecorView(), id), id).findViewById(R.id.tweet_image);
	}

	private static PicturePreviewDialogFragment viewer(Activity main) {
		// The dialog fragment is added after the tap and may sit under a child fragment manager,
		// so the recursive search is polled.
		AppFlow.idleUntil(() -> find(((FragmentActivity) main).getSupportFragmentManager()) != null);
		return find(((FragmentActivity) main).getSupportFragmentManager());
	}

	/** The preview the viewer shows now. */
	private static Fragment shown(PicturePreviewDialogFragment viewer) {
		// Null until the viewer has put a preview into its container.
		return viewer.getChildFragmentManager().findFragmentById(R.id.preview_fragment);
	}

	/**
	 * Depth-first over each fragment and then its children, returning the first viewer found, or
	 * null if none is.
	 */
	private static PicturePreviewDialogFragment find(FragmentManager fm) {
		for (Fragment f : fm.getFragments()) {
			if (f instanceof PicturePreviewDialogFragment) {
				return (PicturePreviewDialogFragment) f;
			}
			PicturePreviewDialogFragment inner = find(f.getChildFragmentManager());
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}
}
