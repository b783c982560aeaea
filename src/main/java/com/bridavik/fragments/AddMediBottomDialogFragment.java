/*
 * Shows a bottom sheet with two media actions, pick an existing item or create a new one, for
 * either images or videos, plus a cancel row. The media type comes from the fragment arguments.
 * onCreate reads it, onCreateView inflates the layout, and onViewCreated sets the labels, icons
 * and theme colors and wires the clicks. Each click dismisses the sheet and then forwards to the
 * listener, which maps pick or create, for image or video, onto one of four callbacks. The
 * listener lives only in a field set through the setter, so when none is set the clicks just
 * dismiss the sheet.
 */
package com.bridavik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class AddMediBottomDialogFragment extends BottomSheetDialogFragment {
    /**
     * Argument key whose int value is a MediaType ordinal, for example 1 selects VIDEO.
     */
    public static final String MEDIA_TYPE = "MEDIA_TYPE";
    protected OnAddVideoItemClicked videoItemListener = null;

    /**
     * Stays IMAGE when the fragment has no arguments.
     */
    private MediaType selectionMediaType = MediaType.IMAGE;

    public enum MediaType {
        IMAGE, VIDEO
    }

    public enum AddVideoSource {
        PICK,
        RECORD
    }

    private void handleArgs(){
        Bundle extras = getArguments();
        if (extras != null) {
            // Maps the stored ordinal back to the enum: 0 gives IMAGE and 1 gives VIDEO, and a
            // missing key falls back to IMAGE's ordinal 0.
            selectionMediaType = MediaType.values()[extras.getInt(MEDIA_TYPE, MediaType.IMAGE.ordinal())];
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs in onCreate so selectionMediaType is settled before onViewCreated reads it.
        handleArgs();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Show the sheet fully expanded and skip the collapsed state
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                // design_bottom_sheet is the Material library's id for the sheet container, and it
                // is looked up in onShow because that view exists once the dialog is showing.
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // With collapsing skipped, dragging the sheet down hides it instead of stopping at
                // the peek height.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Image icons and all colors come from the theme parameters, while the video icons come
        // from fixed app drawables.
        BaseThemeParameters tp = ThemeHelper.getAdditionalThemeParameters();

                TextView pickMedia = view.findViewById(R.id.pick_media);
                TextView createMedia = view.findViewById(R.id.create_media);
                TextView cancelAdd = view.findViewById(R.id.cancel);
                TextView bottomSheetHeading = view.findViewById(R.id.tv_bottom_sheet_heading);

                bottomSheetHeading.setText(selectionMediaType == MediaType.IMAGE ?
                        R.string.chooser_add_image : R.string.chooser_add_video);

                createMedia.setText(selectionMediaType == MediaType.IMAGE ?
                        R.string.plugin_label_takephoto : R.string.plugin_label_videorecorder);

                pickMedia.setText(selectionMediaType == MediaType.IMAGE ?
                        R.string.plugin_label_gallery : R.string.plugin_label_videogallery);

                // The icon goes in the left compound-drawable slot, and the top, right and bottom
                // slots are cleared.
                createMedia.setCompoundDrawablesWithIntrinsicBounds(selectionMediaType == MediaType.IMAGE ?
                        tp.getTakePhotoDrawable() : getResources().getDrawable(R.drawable.tweet_video_take), null, null, null);

                pickMedia.setCompoundDrawablesWithIntrinsicBounds(selectionMediaType == MediaType.IMAGE ?
                        tp.getAttachPhotoDrawable() : getResources().getDrawable(R.drawable.tweet_video_insert), null, null, null);


                // The root and all three rows share the action bar color, so the sheet reads as
                // one surface.
                view.setBackgroundColor(tp.getActionbarBgColor());
                pickMedia.setBackgroundColor(tp.getActionbarBgColor());
                createMedia.setBackgroundColor(tp.getActionbarBgColor());
                cancelAdd.setBackgroundColor(tp.getActionbarBgColor());

                pickMedia.setTextColor(tp.getEditTextColor());
                createMedia.setTextColor(tp.getEditTextColor());
                cancelAdd.setTextColor(tp.getEditTextColor());
                bottomSheetHeading.setTextColor(tp.getEditTextColor());

                // Video and attach image behaviour combined
                pickMedia.setOnClickListener(v -> {
                    // Dismissing first closes the sheet whether or not a listener is registered.
                    dismiss();

                    if (videoItemListener != null) {
                        switch (selectionMediaType) {
                            case IMAGE:
                                videoItemListener.onInsertImageClicked();
                                break;
                            case VIDEO:
                                videoItemListener.onInsertVideoClicked();
                                break;
                        }
                    }
                });

                // The create row maps IMAGE to onTakePhotoClicked and VIDEO to onTakeVideoClicked.
                createMedia.setOnClickListener(v -> {
                    dismiss();

                    if (videoItemListener != null) {
                        switch (selectionMediaType) {
                            case IMAGE:
                                videoItemListener.onTakePhotoClicked();
                                break;
                            case VIDEO:
                                videoItemListener.onTakeVideoClicked();
                                break;
                        }
                    }
                });

                cancelAdd.setOnClickListener(v -> dismiss());

    }

    /**
     * Creates the fragment without arguments, so the type stays IMAGE. Showing the video choices
     * needs a caller to set MEDIA_TYPE in the arguments.
     */
    public static AddMediBottomDialogFragment newInstance() {
        return new AddMediBottomDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.video_source_chooser, container, false);
    }

    public void setOnAddVideoItemClickedListener(OnAddVideoItemClicked videoItemClicked) {
        videoItemListener = videoItemClicked;
    }

    /**
     * One callback for each pairing of action (create or insert) with media type.
     */
    public interface OnAddVideoItemClicked {
        void onTakeVideoClicked();
        void onTakePhotoClicked();
        void onInsertVideoClicked();
        void onInsertImageClicked();
    }
}
