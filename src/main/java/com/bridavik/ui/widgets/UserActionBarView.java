/*
 * Custom action bar that lays out item views in a main row and an additional row, puts the items
 * not shown in the bar into a separate chooser, and acts as a ViewPager page indicator.
 * Long-clicking a configurable bar item records it as the current item, expands it and opens the
 * chooser beside it. Picking an entry in the chooser swaps it with that item, and the owner hears
 * of this through OnActionListener. Page changes from a bound ViewPager move the selected
 * highlight, which is the item whose list index equals the current page. Theme and tabs mode
 * should be set before items are added, because addItem reads both while styling each view.
 */
package com.bridavik.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bridavik.R;
import com.bridavik.async.LoadAvatarImageTask;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.BridavikPreferences.ThemeName;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.widgets.UserActionBarItemView.UserActionBarItemState;
import com.bridavik.ui.widgets.UserActionBarItemView.ViewContentAligmentType;
import com.bridavik.ui.widgets.UserActionBarItemView.ViewModeType;
import com.solronex.helper.UCLogger;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitleProviderWithMark;

import java.util.ArrayList;

/**
 * Clicks, long clicks and page events are all handled on the UI thread, and they share
 * mCurrentItem and mCurrentPage.
 */
public class UserActionBarView extends LinearLayout implements PageIndicator {
	private final ArrayList<UserActionBarItemView> mItems = new ArrayList<UserActionBarItemView>();
	private final ArrayList<UserActionBarItemView> mAdditionalItems = new ArrayList<UserActionBarItemView>();
	private TwitterAccount mAccount;
	private UserActionBarItemChooser mActionBarSlideView;
	private RelativeLayout.LayoutParams mActionBarSlideViewLayoutParamas;
	/**
	 * Bar item whose chooser is open. onLongClick sets it and the chooser's pick callback reads
	 * it, so it links the expand step to the swap step.
	 */
	private UserActionBarItemView mCurrentItem;

	private LinearLayout mItemsHolder;
	private LinearLayout mAdditionalItemsHolder;
	private View mTopLine;
	private View mBottomLine;

	private BridavikPreferences.ThemeName mItemsTheme;
	private boolean mIsTabsMode;
	private View mAccountView;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerListener;
	/**
	 * Index into mItems of the highlighted item. Both ViewPager callbacks and setCurrentItem write
	 * it.
	 */
	private int mCurrentPage;
	private final ButtonActionHandler mActionHandler = new ButtonActionHandler();
	private final SecondaryButtonHandler mSecondaryActionHandler = new SecondaryButtonHandler();
	private int mScrollState;
	private int mCurrentOffset;
	public interface OnActionListener {
		public void itemSelected(UserActionBarItemView v, int position);

		public void additionalItemSelected(UserActionBarItemView v, int position);

		public void itemConfigured(UserActionBarItemView v, UserActionBarItemView d, int position);
		
		public void accountViewClick();
	}

	private boolean mShowCustomizibleItemsMark;
	private OnActionListener mActionListener;
	/**
	 * Read by init() during construction. Nothing else assigns it, so the dialog chooser is the
	 * one built.
	 */
	private ItemsChooser mItemsChooser = ItemsChooser.DIALOG;

	public static enum ItemsChooser {
		SLIDING_VIEW, DIALOG
	}

	private UserActionBarItemView.ViewModeType mSliderItemsViewMode = UserActionBarItemView.ViewModeType.TEXT;
	private boolean showItemText = false;
	private boolean showingPrimaryItems = false;

	public UserActionBarView(Context context) {
		super(context);
		init();
	}

	@SuppressLint("NewApi")
	public UserActionBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttrs(context, attrs);
		init();
	}

	public UserActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttrs(context, attrs);
		init();
	}

	public boolean isShowItemText() {
		return showItemText;
	}

	public void setShowItemText(boolean showItemText) {
		this.showItemText = showItemText;
	}

	/**
	 * Index 0 of the UserActionBar styleable is read as the show-text flag, defaulting to false.
	 * The two attribute-taking constructors call this before init() so the flag can affect how the
	 * account view and the slider mode are set up.
	 */
	private void initFromAttrs(Context context, AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.UserActionBar, 0, 0);

		showItemText = a.getBoolean(0, false);

		a.recycle();
	}

	private void init() {
		// The chooser must exist before any addItem or removeItem call, because both use it
		// without a null check.
		switch (mItemsChooser) {
			case SLIDING_VIEW:
				mActionBarSlideView = new UserActionBarSlideView(getContext());
				break;
			case DIALOG:
				mActionBarSlideView = new UserActionBarDialogView(getContext());
				break;
		}

		// On a pick while an item is expanded, the two views trade places. Say the current bar
		// item sits at bar index 2 and the picked view at chooser index 0: the old item leaves the
		// bar (r=2), the picked view leaves the chooser (s=0), the picked view goes into the bar
		// at 2, and the old item goes into the chooser at 0.
		mActionBarSlideView.setOnActionListener(new UserActionBarItemChooser.OnActionListener() {

			@Override
			public void itemSelected(UserActionBarItemView v) {
				closeMenu();
				if (mCurrentItem != null) {
					if (v != null) {
						int removedIndex = removeItem(mCurrentItem);
						int removedFromSliderIndex = mActionBarSlideView.removeItem(v);
						addItem(v, removedIndex, true);
						addItem(mCurrentItem, removedFromSliderIndex, false);
						if (mActionListener != null) {
							// The listener receives the displaced item, the new item and the new
							// item's bar index.
							mActionListener.itemConfigured(mCurrentItem, v, getItemPosition(v));
						}
					}
				}
			}
		});

		// account view
		View accountView = LayoutInflater.from(getContext()).inflate(R.layout.partial_accounts_dropdown_item, this, false);
		addView(accountView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mAccountView = accountView;
		accountView.setVisibility(GONE);
		accountView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mActionListener!=null){
					mActionListener.accountViewClick();
				}
			}
		});
		// Hides the account text only when item text is off, so the account row shows just its
		// image in that case.
		if(!showItemText) {
			accountView.findViewById(R.id.textHolder).setVisibility(View.GONE);
		}
		// Top line
		mTopLine = new View(getContext());
		mTopLine.setVisibility(GONE);
		mTopLine.setBackgroundColor(getResources().getColor(R.color.user_ab_selector_color));
		// Child order inside this layout is account view, top line, main holder, additional
		// holder, bottom line. Each addView appends, so this order is the visual order.
		int height = getResources().getDimensionPixelSize(R.dimen.user_ab_top_line_width);
		addView(mTopLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

		// main items
		mItemsHolder = new LinearLayout(getContext());
		mItemsHolder.setOrientation(getOrientation());
		addView(mItemsHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// additional items
		mAdditionalItemsHolder = new LinearLayout(getContext());
		mAdditionalItemsHolder.setOrientation(getOrientation());
		mAdditionalItemsHolder.setVisibility(VISIBLE);
		addView(mAdditionalItemsHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Bottom line
		mBottomLine = new View(getContext());
		mBottomLine.setVisibility(GONE);
		mBottomLine.setBackgroundColor(Color.rgb(90, 90, 90));
		height = getResources().getDimensionPixelSize(R.dimen.user_ab_bottom_line_width);
		addView(mBottomLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

		// Tabs mode is still false during construction, so here only showItemText decides whether
		// chooser entries show icon and text.
		if (showItemText && !isTabsMode()) {
			setSliderItemsViewMode(ViewModeType.ICON_AND_TEXT);
		}
	}

	public ThemeName getItemsTheme() {
		return mItemsTheme;
	}

	public boolean isTabsMode() {
		return mIsTabsMode;
	}

	public TwitterAccount getAccount() {
		return mAccount;
	}

	/**
	 * Returns the chooser only while the current item reports EXPANDED, and null otherwise.
	 * isExpanded and closeMenu rely on this.
	 */
	private UserActionBarItemChooser getExpandedBar() {
		if (mCurrentItem != null && mCurrentItem.getUserActionBarItemState() == UserActionBarItemState.EXPANDED)
			return mActionBarSlideView;
		return null;
	}

	public boolean isExpanded() {
		return getExpandedBar() != null;
	}

	/**
	 * The chooser is always emptied. The two bar lists and their holders are cleared only when the
	 * main list has entries.
	 */
	public void removeAllItems() {
		mActionBarSlideView.removeAllItems();
		if (mItems != null && mItems.size() != 0) {
			this.mItemsHolder.removeAllViews();
			mItems.clear();
			this.mAdditionalItemsHolder.removeAllViews();
			mAdditionalItems.clear();
		}
	}

	public UserActionBarItemView addItem(UserActionBarItemView view, boolean showInBar) {
		return addItem(view, null, showInBar);
	}
	public UserActionBarItemView addItem(UserActionBarItemView view, boolean showInBar, boolean additional) {
		return addItem(view, null, showInBar, additional);
	}
	public UserActionBarItemView addItem(UserActionBarItemView view, Integer position, boolean showInBar) {
		return addItem(view, position, showInBar, false);
	}
	/**
	 * Toggles which row is shown by switching visibility. Both rows start VISIBLE, so the first
	 * call hides the main row and leaves the additional row shown. INVISIBLE keeps each row's
	 * space in the layout.
	 */
	public void swapItemsSet (){
		if (this.mItemsHolder.getVisibility() == VISIBLE) {
			this.mItemsHolder.setVisibility(View.INVISIBLE);			
			this.mAdditionalItemsHolder.setVisibility(View.VISIBLE);
		}
		else {
			this.mItemsHolder.setVisibility(View.VISIBLE);
			this.mAdditionalItemsHolder.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The switch on the theme throws NullPointerException while mItemsTheme is unset, so
	 * setItemsTheme must run before items are added. Landscape is flagged only for a vertical bar
	 * outside tabs mode.
	 */
	private void themingItem(UserActionBarItemView view) {
		if (view != null) {
			Drawable bg = ThemeHelper.getBottomBarDrawable(getItemsTheme(), getContext());
			view.setBackgroundDrawable(bg);
			switch (getItemsTheme()) {
				case DARK:
					view.setArrowResource(R.drawable.ic_spinnerup_dark);
					break;
				case LIGHT:
					view.setArrowResource(R.drawable.ic_spinnerup_light);
					break;
			}
			view.setLandscape(getOrientation() == VERTICAL && !isTabsMode());
		}
	}

	/**
	 * Marks exactly the item at index mCurrentPage as selected. For example, with three items and
	 * page 2, only the third item is selected. If the page is past the end of the list, no item is
	 * selected.
	 */
	private void highlightSelectedItem() {
		int i = 0;
		for (UserActionBarItemView item : mItems) {
			item.setSelected(i == mCurrentPage);
			i++;
		}
	}

	/**
	 * showInBar=false sends the view to the chooser with slider styling and no long-click handler.
	 * Otherwise the view joins the main or additional list and its holder, but only if it is not
	 * already in that list, so adding the same view twice is a no-op.
	 */
	public UserActionBarItemView addItem(UserActionBarItemView view, Integer position, boolean showInBar, boolean additional) {
		if (view != null) {
			ArrayList<UserActionBarItemView> mItems2 = (!additional) ? mItems : mAdditionalItems;
			LinearLayout mItemsHolder2 = (!additional) ? mItemsHolder : mAdditionalItemsHolder;

			themingItem(view);

			if (!showInBar) {
				view.setOnLongClickListener(null);
				if (mShowCustomizibleItemsMark)
					view.hideArrows();
				view.setSelected(false);
				view.setViewMode(mSliderItemsViewMode);
				switch (mSliderItemsViewMode) {
					case ICON:
						view.setViewContentAligment(ViewContentAligmentType.CENTER);
						break;
					case ICON_AND_TEXT:
					case TEXT:
						view.setViewContentAligment(ViewContentAligmentType.LEFT);
						break;
				}
				mActionBarSlideView.addItem(view, position);
			} else {
				// Tabs mode gives text-only items and icon mode otherwise. The next check
				// overrides this with icon-and-text, left-aligned, when item text is on outside
				// tabs mode.
				if (isTabsMode()) {
					view.setViewMode(ViewModeType.TEXT);
				} else {
					view.setViewMode(ViewModeType.ICON);
				}
				if (showItemText && !isTabsMode()) {
					view.setViewMode(ViewModeType.ICON_AND_TEXT);
					view.setViewContentAligment(ViewContentAligmentType.LEFT);
				} else {
					view.setViewContentAligment(ViewContentAligmentType.CENTER);
				}

				if (!mItems2.contains(view)) {
					// A null position or -1 appends to the list. Passing -1 on to
					// ViewGroup.addView below also appends, so list and holder stay in step for
					// that case.
					if (position != null && position != -1) {
						mItems2.add(position, view);
					} else {
						mItems2.add(view);
					}
					highlightSelectedItem();
					if (additional) {
						view.setOnClickListener(mSecondaryActionHandler);
					} else {
						view.setOnClickListener(mActionHandler);

						// Only configurable main items get the long-click handler that opens the
						// chooser. Additional items use the secondary handler, whose long click
						// does nothing.
						if (view.isConfigurable()) {
							view.setOnLongClickListener(mActionHandler);
							if (mShowCustomizibleItemsMark) {
								view.showArrows();
							}
						}
					}
					LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					// The separator is added before the item, so in tabs mode the holder
					// alternates item, separator, item.
					addSeparator();

					if (position != null) {
						mItemsHolder2.addView(view, position, pa);
					} else {
						mItemsHolder2.addView(view, pa);
					}
				}
			}
		}
		return view;
	}

	private void addSeparator() {
		// Only acts in tabs mode and only once the main holder already has a child, so the first
		// item gets no leading separator. The separator is always placed in the main holder and is
		// half the item height tall.
		if (isTabsMode() && mItemsHolder.getChildCount() > 0) {
			Drawable bg = ThemeHelper.getVerticalDividerDrawable(getItemsTheme(), getContext());
			ImageView separatorView = new ImageView(getContext());
			separatorView.setScaleType(ScaleType.FIT_XY);
			ThemeHelper.applyIcon(separatorView, bg);

			int separatorWidth = getResources().getDimensionPixelSize(R.dimen.user_ab_separator_width);
			int height = getResources().getDimensionPixelSize(R.dimen.user_ab_item_height);

			LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(separatorWidth, height / 2);
			pa.gravity = Gravity.CENTER_VERTICAL;
			mItemsHolder.addView(separatorView, pa);
		}
	}

	/**
	 * A non-null account fills the account row with its username, starts an async avatar load into
	 * the image view, and shows the row. A null account hides the row.
	 */
	public void setAccount(TwitterAccount account) {
		this.mAccount = account;
		if (this.mAccount != null) {
			TextView accountNameView = (TextView) mAccountView.findViewById(R.id.acc_dropdown_display_name);
			TextView usernameView = (TextView) mAccountView.findViewById(R.id.acc_dropdown_username);
			CachedImageView accountImage = (CachedImageView) mAccountView.findViewById(R.id.acc_dropdown_image);
			accountNameView.setText(this.mAccount.getUsername());
			LoadAvatarImageTask avatarTask = new LoadAvatarImageTask(accountImage, this.mAccount);
			avatarTask.execute();

			mAccountView.setVisibility(View.VISIBLE);
		} else {
			mAccountView.setVisibility(View.GONE);
		}
	}

	/**
	 * Rethemes only the main items. Additional items keep the styling they got when they were
	 * added.
	 */
	public void setItemsTheme(ThemeName itemsTheme) {
		mItemsTheme = itemsTheme;
		for (UserActionBarItemView view : mItems) {
			themingItem(view);
		}
		mItemsHolder.setBackgroundDrawable(ThemeHelper.getBottomBarDrawable(itemsTheme, getContext()));
		setBackgroundDrawable(ThemeHelper.getBottomBarDrawable(itemsTheme, getContext()));

	}

	/**
	 * Finds the view by identity. If it is not in mItems, the position ends up equal to
	 * mItems.size(), so no item is highlighted. Unlike setCurrentItem(int), this does not move the
	 * ViewPager.
	 */
	public void setCurrentItem(UserActionBarItemView view) {
		int position = 0;
		for (UserActionBarItemView item : mItems) {
			if (item == view) {
				break;
			}
			position++;
		}
		mCurrentPage = position;
		highlightSelectedItem();
	}

	/**
	 * Turning tabs mode on also makes the bar vertical. The mode is read by addItem and
	 * themingItem, so items added earlier keep their previous view mode.
	 */
	public void setTabsMode(boolean isTabs) {
		mIsTabsMode = isTabs;
		if (isTabs) {
			mTopLine.setVisibility(View.VISIBLE);
			mBottomLine.setVisibility(View.VISIBLE);
			setOrientation(LinearLayout.VERTICAL);
		} else {
			mTopLine.setVisibility(View.GONE);
			mBottomLine.setVisibility(View.GONE);
		}
	}

	@Override
	public void notifyDataSetChanged() {
	}

	@Override
	public void setViewPager(ViewPager view) {
		PagerAdapter adapter = view.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}

		if (!(adapter instanceof TitleProviderWithMark)) {
			throw new IllegalStateException("ViewPager adapter must implement TitleProvider to be used with TitlePageIndicator.");
		}

		mViewPager = view;
		view.setOnPageChangeListener(this);
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		highlightSelectedItem();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerListener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;

		if (mViewPagerListener != null) {
			mViewPagerListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		highlightSelectedItem();
		mCurrentOffset = positionOffsetPixels;

		if (mViewPagerListener != null) {
			mViewPagerListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Only updates the highlight when no scroll is in progress, as with a jump without
		// animation. During a drag, onPageScrolled already moves it.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			highlightSelectedItem();
		}

		if (mViewPagerListener != null) {
			mViewPagerListener.onPageSelected(position);
		}
	}

	public void setOnActionListener(OnActionListener listener) {
		mActionListener = listener;
	}

	/**
	 * Returns true only when the chooser was open. The collapsed item gets its customize arrows
	 * back if marks are enabled.
	 */
	public boolean closeMenu() {
		UserActionBarItemChooser slider = getExpandedBar();
		if (slider != null) {
			if (mCurrentItem != null) {
				mCurrentItem.onCollapsed();
				if (mShowCustomizibleItemsMark) {
					mCurrentItem.showArrows();
				}
			}
			slider.hide();
			return true;
		}
		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A chooser that is itself a View is added to the parent, anchored bottom-right. The
		// stored layout params are later given margins in onLongClick so the chooser sits at the
		// pressed item. Any other parent type only logs an error, and the chooser then has no
		// position params.
		if (mActionBarSlideView.isView()) {
			if (getParent() instanceof RelativeLayout) {
				mActionBarSlideViewLayoutParamas = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				mActionBarSlideViewLayoutParamas.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mActionBarSlideViewLayoutParamas.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				((ViewGroup) getParent()).addView((View) mActionBarSlideView, mActionBarSlideViewLayoutParamas);
			} else {
				UCLogger.e("ERROR", "UserActionBarView can leave only inside RelativeLayout at the moment");
			}
		}
	}

	/**
	 * Returns -1 for null, for an empty list, or when the view is not a main item.
	 */
	public int getItemPosition(UserActionBarItemView v) {
		if (v != null && mItems != null && mItems.size() != 0) {
			return mItems.indexOf(v);
		}
		return -1;
	}

	public int getAdditionalItemPosition(UserActionBarItemView v) {
		if (v != null && mAdditionalItems != null && mAdditionalItems.size() != 0) {
			return mAdditionalItems.indexOf(v);
		}
		return -1;
	}

	/**
	 * The chooser is checked first, and the bar list is used only when the chooser returns -1.
	 */
	public int removeItem(UserActionBarItemView view) {
		int result = mActionBarSlideView.removeItem(view);
		// only the position within the bar is reported; removal from the slider yields -1
		int position = -1;
		// The bar index is read before removal so the caller can put a replacement at the same
		// slot, as the chooser pick callback does.
		if (result == -1) {
			if (view != null && mItems != null && mItems.size() != 0 && mItems.contains(view)) {
				position = mItems.indexOf(view);
				mItemsHolder.removeView(view);
				mItems.remove(view);
			}
		}
		return position;
	}

	/**
	 * Affects only views sent to the chooser after this call.
	 */
	public void setSliderItemsViewMode(UserActionBarItemView.ViewModeType sliderItemsViewMode) {
		mSliderItemsViewMode = sliderItemsViewMode;
	}

	private class ButtonActionHandler implements OnLongClickListener, OnClickListener {

		/**
		 * Closes any open chooser first. If the chooser is still animating, the action waits 300
		 * ms so it runs after the hide and does not overlap it.
		 */
		protected void runAfterCloseMenu(final Runnable runnable) {
			closeMenu();
			if (mActionBarSlideView.isAnimating()) {
				postDelayed(runnable, 300);
			} else {
				runnable.run();
			}
		}

		/**
		 * A view tag holding an item takes precedence over the view itself. Any other view gives
		 * null.
		 */
		protected UserActionBarItemView resolveItemView(View v) {
			UserActionBarItemView item = null;
			if (v instanceof UserActionBarItemView || v.getTag() instanceof UserActionBarItemView) {
				item = (UserActionBarItemView) (v.getTag() instanceof UserActionBarItemView ? v.getTag() : v);
				return item;
			}
			return item;
		}
		
		@Override
		public void onClick(final View v) {
			runAfterCloseMenu(new Runnable() {
				@Override
				public void run() {
					UserActionBarItemView item = resolveItemView(v);
					if (item != null && mActionListener != null) {
						mActionListener.itemSelected(item, getItemPosition(item));
					}
				}
			});
		}

		@Override
		public boolean onLongClick(final View v) {
			runAfterCloseMenu(new Runnable() {
				@Override
				public void run() {
					// The long-pressed item becomes the current item, which the chooser callback
					// in init later swaps out.
					mCurrentItem = resolveItemView(v);
					if (mCurrentItem != null) {
						mCurrentItem.onExpanded();
						if (mShowCustomizibleItemsMark) {
							mCurrentItem.hideArrows();
						}

						// Text modes size every chooser entry to the widest entry's content. For
						// example, content widths 120, 200 and 160 give 200 for all. Icon mode
						// copies the pressed item's width, and height always matches the pressed
						// item.
						if (mActionBarSlideView.isView() && mItems != null && mItems.size() > 0) {
							switch (mSliderItemsViewMode) {
								case TEXT:
								case ICON_AND_TEXT:
									int maxWidth = 0;
									for (UserActionBarItemView item : mActionBarSlideView.getItems()) {
										maxWidth = Math.max(item.getContentWidth(), maxWidth);
									}
									mActionBarSlideView.setItemWidth(maxWidth);
									break;
								case ICON:
									mActionBarSlideView.setItemWidth(mCurrentItem.getWidth());
									break;
							}
							mActionBarSlideView.setItemHeight(mCurrentItem.getHeight());
						}

						if (mActionBarSlideView.isView() && getParent() != null) {
							int totalWidth = ((ViewGroup) getParent()).getWidth();

							if (mActionBarSlideViewLayoutParamas != null) {
								// The right margin aligns the chooser's right edge with the item's
								// right edge. For example, a 720 px parent and an item ending at
								// 480 give a margin of 240. The bottom margin lifts the chooser by
								// one item height from the parent's bottom.
								int marginRight = totalWidth - mCurrentItem.getRight();
								mActionBarSlideViewLayoutParamas.setMargins(0, 0, marginRight, mCurrentItem.getHeight());
								((View) mActionBarSlideView).setLayoutParams(mActionBarSlideViewLayoutParamas);
							}
						}

						mActionBarSlideView.show(mCurrentItem);
					}
				}
			});

			// The long click is consumed even when no item resolves, so no plain click follows it.
			return true;
		}
	}

	/**
	 * Used for additional-row items. A click reports the item's index in the additional list, and
	 * a long click returns false so it is not consumed.
	 */
	private class SecondaryButtonHandler extends ButtonActionHandler {
		@Override
		public void onClick(final View v) {
			runAfterCloseMenu(new Runnable() {
				@Override
				public void run() {
					UserActionBarItemView item = resolveItemView(v);
					if (item != null && mActionListener != null) {
						mActionListener.additionalItemSelected(item, getAdditionalItemPosition(item));
					}
				}
			});
		}

		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	}
}
