/*
 * Shows the signed-in user's profile photo in a RecyclerView list with rows to add, change or
 * delete it, driven by EventBus messages from the User singleton. Loading is a chain: refreshInfo,
 * then GotUserInfoMessage triggers fetchPhotoInfo, then GotPhotoInfoMessage recomputes mHasPhoto,
 * rebuilds mListItems in place and refreshes the adapter. A camera capture or gallery pick comes
 * back through onActivityResult as a scaled Bitmap, which is shown as a preview and uploaded; a
 * successful upload restarts the same chain. Deleting calls fetchPhotoInfo directly. One view
 * holder per row kind is cached in fragment fields and cleared when the view is destroyed.
 */
package com.peldaria.qummute.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.GraphicUtilities;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on inherited helpers such as matchActivityBackgroundColor, updateMeFragment and
 * dismissFragment, which are not declared here.
 */
public class PhotoFragment extends BaseFragment {

    public static final String          TAG = "QM_PhotoFragment";

    /**
     * Bounds passed to both GraphicUtilities scaling calls, so camera and gallery images are
     * reduced to the same target size before upload.
     */
    private static final int            PHOTO_WIDTH = 480;
    private static final int            PHOTO_HEIGHT = 480;

    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick; they
     * must stay distinct.
     */
    private static final int            REQUEST_TAKE_PHOTO = 21;
    private static final int            REQUEST_SELECT_PHOTO = 22;
    /**
     * Values stored in mListItems, one per row and in row order; any value not matched below is
     * treated as the footer.
     */
    private static final int		    LIST_ITEM_PHOTO = 1;
    private static final int            LIST_ITEM_ADD_PHOTO = 2;
    private static final int            LIST_ITEM_CHANGE_PHOTO = 3;
    private static final int            LIST_ITEM_DELETE_PHOTO = 4;
    private static final int            LIST_ITEM_FOOTER = 6;

    /**
     * View types returned by getItemViewType; each row kind maps to exactly one type, which lets
     * onCreateViewHolder hand back one cached holder per type.
     */
    private static final int            RECYCLER_VIEW_TYPE_PHOTO = 11;
    private static final int            RECYCLER_VIEW_TYPE_ADD_PHOTO = 12;
    private static final int            RECYCLER_VIEW_TYPE_CHANGE_PHOTO = 13;
    private static final int            RECYCLER_VIEW_TYPE_DELETE_PHOTO = 14;
    private static final int            RECYCLER_VIEW_TYPE_FOOTER = 16;

    private ProgressBar                 mRecyclerProgressBar;
    private RecyclerView                mRecyclerView;
    private SwipeRefreshLayout          mSwipeRefreshLayout;
    /**
     * Set by the enter or exit animation listener; while it is true, first-time adapter creation
     * is postponed and mRefreshAdapter records that it is owed.
     */
    private boolean                     mFragmentAnimating;
    private boolean                     mRefreshAdapter;
    private PhotoAdapter                mAdapter;
    /**
     * Cached holders, one per row kind, created on demand by onCreateViewHolder and also reached
     * directly, for example mPhotoView for preview updates; they are nulled in onDestroyView so a
     * recreated view inflates fresh rows.
     */
    private PhotoViewHolder             mPhotoView;
    private TitleIconViewHolder         mAddPhotoView;
    private TitleIconViewHolder         mChangePhotoView;
    private TitleIconViewHolder         mDeletePhotoView;
    private FooterViewHolder            mFooterView;
    /**
     * Error dialogs are built lazily on first use and then reused for later failures of the same
     * kind.
     */
    private AlertDialog		    mErrorUploadingPhotoDialog;
    private AlertDialog                 mErrorDeletingPhotoDialog;
    private AlertDialog                 mErrorAccessingPhotoDialog;
    private BottomSheetDialog           mPhotoOptionsDialog;
    private SystemActivityDialog        mSystemActivityDialog;
    /**
     * Allocated once in onCreate and handed to the adapter by reference, so updateSectionsAndTitle
     * refills the adapter's own list and only a notify or reattach is then needed.
     */
    private List<Integer>               mListItems;
    /**
     * True only when the user has a non-empty photo URL; it decides between the Add row and the
     * Change and Delete rows.
     */
    private boolean                     mHasPhoto;
    /**
     * Target file for camera captures; kept so onActivityResult can read the image back, and
     * rebuilt there if it is null when the result arrives.
     */
    private File                        mPhotoFile;

    public static PhotoFragment newInstance() {
        PhotoFragment fragment = new PhotoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created here rather than in onCreateView so the row list outlives view recreation.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle bundle) {
        // Registration must happen before fetchUsersInfo below so the reply message is received;
        // it is paired with unregister in onDestroyView, which keeps handlers from touching views
        // that no longer exist.
        EventBus.getDefault().register(PhotoFragment.this);
        View view = inflater.inflate(R.layout.fragment_recyclerview, vg, false);
        matchActivityBackgroundColor(view);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts a new fetch only when User is idle, which avoids overlapping requests.
                // While a fetch is already running, the swipe spinner is cleared only if the
                // full-screen progress bar is already showing that load; otherwise it stays up
                // until the running request's message clears it.
                if (!User.get(getActivity()).isGettingInfo() && !User.get(getActivity()).isGettingPhotoInfo()) {
                    fetchUsersInfo();
                }
                else {
                    if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });
        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mRecyclerProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        // Stays visible until the first photo info arrives or user info fails.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);
        fetchUsersInfo();
        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        // A positive nextAnim is a custom animation resource. Its listener tracks whether the
        // transition is running and, at the end, performs any adapter creation that updateAdapter
        // put off while it ran.
        if (nextAnim > 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            return anim;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title and list are refreshed only when the inherited updateMeFragment check allows it.
        if (updateMeFragment()) {
            setTitle();
            updateUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the busy dialog so it is not left over the screen while the fragment is in the
        // background.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPhotoView = null;
        mAddPhotoView = null;
        mChangePhotoView = null;
        mDeletePhotoView = null;
        mFooterView = null;
        // Dismissed here because the dialog belongs to this view's lifetime; it is recreated in
        // the next onCreateView.
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(PhotoFragment.this);
    }

    private void fetchUsersInfo() {
        // Success is reported as GotUserInfoMessage and failure as FailedToGetUserInfoMessage,
        // both handled below.
        User.get(getActivity()).refreshInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserInfoMessage(User.GotUserInfoMessage msg) {
        // Photo info is requested only after user info succeeds, so the photo URL and gender read
        // later come from the refreshed user.
        User.get(getActivity()).fetchPhotoInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserInfoMessage(User.FailedToGetUserInfoMessage msg) {
        // Failure clears both loading indicators and shows an error whose OK button closes the
        // fragment.
        mSwipeRefreshLayout.setRefreshing(false);
        hideProgressBar();
        showErrorGettingPhotoInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPhotoInfoMessage(User.GotPhotoInfoMessage msg) {
        // For example, a null or "" URL gives false, so the list becomes Photo, Add and Footer.
        mHasPhoto = User.get(getActivity()).getPhotoURL() != null && User.get(getActivity()).getPhotoURL().length() > 0;
        // Rows are rebuilt before updateUI so the adapter sees the new set.
        updateSectionsAndTitle();
        hideProgressBar();
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
        if (mPhotoView != null) {
            // Null makes the holder reload from the URL or fall back to a placeholder, which also
            // replaces any local preview shown during an upload.
            mPhotoView.updatePhoto(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetPhotoInfoMessage(User.FailedToGetPhotoInfoMessage msg) {
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        showErrorGettingPhotoInfo();
    }

    /**
     * Builds a new dialog on each call; the getActivity check skips it when the fragment is
     * detached. OK dismisses the fragment because there is nothing to show.
     */
    private void showErrorGettingPhotoInfo() {
        mSystemActivityDialog.hide();
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15" + "  " + "Oops");
            builder.setMessage("Sorry, we couldn't download your photo information. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    /**
     * Refills the shared list in place. With a photo it becomes [PHOTO, CHANGE, DELETE, FOOTER],
     * and without one [PHOTO, ADD, FOOTER].
     */
    private void updateSectionsAndTitle() {
        mListItems.clear();
        mListItems.add(LIST_ITEM_PHOTO);
        if (mHasPhoto) {
            mListItems.add(LIST_ITEM_CHANGE_PHOTO);
            mListItems.add(LIST_ITEM_DELETE_PHOTO);
        }
        else {
            mListItems.add(LIST_ITEM_ADD_PHOTO);
        }
        mListItems.add(LIST_ITEM_FOOTER);
    }

    private void setTitle() {
        // The title is only set when attached and when the inherited check allows it.
        if (updateMeFragment() && getActivity() != null) {
            getActivity().setTitle("Photo");
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void hideProgressBar() {
        mRecyclerProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing until the fragment is added and the list has rows, so nothing is shown before
     * the first photo info. With no adapter yet, the adapter is created, or creation is postponed
     * during an animation. An existing adapter is reattached to a recreated RecyclerView that has
     * none, or else told to redraw.
     */
    private void updateAdapter() {
        if (isAdded() && mListItems != null && mListItems.size() > 0) {
            if (mAdapter == null) {
                if (!mFragmentAnimating) {
                    mAdapter = new PhotoAdapter(mListItems);
                    mAdapter.setHasStableIds(true);
                    mRecyclerView.setAdapter(mAdapter);
                }
                else {
                    mRefreshAdapter = true;
                }
            }
            else {
                if (mRecyclerView.getAdapter() == null) {
                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                }
                else {
                    mAdapter.setListItems(mListItems);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void deletePhoto() {
        // The deleting dialog stays up through both the delete and the follow-up photo info fetch,
        // and is hidden in onGotPhotoInfoMessage.
        mSystemActivityDialog.showDeleting(true);
        User.get(getActivity()).deletePhoto(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedPhotoMessage(User.DeletedPhotoMessage msg) {
        // Re-fetching photo info updates mHasPhoto, so the rows switch from Change and Delete back
        // to Add.
        User.get(getActivity()).fetchPhotoInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeletePhotoMessage(User.FailedToDeletePhotoMessage msg) {
        mSystemActivityDialog.hide();
        // The dialog is created once and shown again on later failures.
        if (mErrorDeletingPhotoDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15" + "  " + "Oops");
            builder.setMessage("Sorry, we couldn't delete your photo. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorDeletingPhotoDialog = builder.create();
        }
        mErrorDeletingPhotoDialog.show();
    }

    private void showPhotoOptions() {
        // The bottom sheet is built once and reused. The third option is hidden, and the camera
        // option is also hidden when the device reports no camera feature.
        if (mPhotoOptionsDialog == null) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);
            LinearLayout option1 = (LinearLayout)dialogView.findViewById(R.id.option1_layout);
            LinearLayout option2 = (LinearLayout)dialogView.findViewById(R.id.option2_layout);
            LinearLayout option3 = (LinearLayout)dialogView.findViewById(R.id.option3_layout);
            option1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is hidden before launching so it is not still showing when the
                    // picker or camera returns.
                    mPhotoOptionsDialog.hide();
                    takePhoto();
                }
            });
            option2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPhotoOptionsDialog.hide();
                    selectPhoto();
                }
            });
            option3.setVisibility(View.GONE);
            TextView headerTV = (TextView)dialogView.findViewById(R.id.header_textview);
            TextView option1TV = (TextView)dialogView.findViewById(R.id.option1_textview);
            TextView option2TV = (TextView)dialogView.findViewById(R.id.option2_textview);
            ImageView option1IV = (ImageView)dialogView.findViewById(R.id.option1_imageview);
            ImageView option2IV = (ImageView)dialogView.findViewById(R.id.option2_imageview);
            headerTV.setText("Give us a big smile!");
            option1TV.setText("Take photo");
            option2TV.setText("Select photo");
            int color = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
            option1IV.setImageResource(R.drawable.ic_list_photo);
            option1IV.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            option2IV.setImageResource(R.drawable.ic_photo);
            option2IV.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            if (getActivity() != null && !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                option1.setVisibility(View.GONE);
            }
            if (getActivity() != null) {
                mPhotoOptionsDialog = new BottomSheetDialog(getActivity());
                mPhotoOptionsDialog.setContentView(dialogView);
            }
        }
        mPhotoOptionsDialog.show();
    }

    private void takePhoto() {
        if (getActivity() != null) {
            File filesDirectory = getActivity().getFilesDir();
            // A fixed name means each capture overwrites the same file, and onActivityResult can
            // rebuild the same path if this field is lost.
            mPhotoFile = new File(filesDirectory, "IMG_USER_PHOTO.JPG");
            Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            PackageManager packageManager = getActivity().getPackageManager();
            if (mPhotoFile != null) {
                captureImage.resolveActivity(packageManager);
            }
            // The camera app gets a FileProvider content URI, built with the authority from a
            // string resource, instead of a raw file path.
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getResources().getString(R.string.file_provider), mPhotoFile);
            captureImage.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Let every camera app write the captured image to our file.
            List<ResolveInfo> cameraActivities = getActivity().getPackageManager().queryIntentActivities(captureImage, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo activity : cameraActivities) {
                getActivity().grantUriPermission(activity.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // The result comes back to onActivityResult with REQUEST_TAKE_PHOTO.
            startActivityForResult(captureImage, REQUEST_TAKE_PHOTO);
        }
    }

    private void selectPhoto() {
        // Picks from the internal image store, restricted to image types and wrapped in a chooser;
        // the selected item's URI comes back as the result intent's data.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        pickPhoto.putExtra("return-data", true);
        startActivityForResult(Intent.createChooser(pickPhoto, "Select photo"), REQUEST_SELECT_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results are ignored, so nothing is previewed or uploaded.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        else if (requestCode == REQUEST_TAKE_PHOTO && getActivity() != null) {
            // The field can be null when the result reaches a recreated fragment; the same fixed
            // path is rebuilt so the captured file is still found.
            if (mPhotoFile == null) {
                mPhotoFile = new File(getActivity().getFilesDir(), "IMG_USER_PHOTO.JPG");
            }
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getResources().getString(R.string.file_provider), mPhotoFile);
            // Withdraws the write grants handed out in takePhoto, since the capture is finished.
            getActivity().revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // A null scaled bitmap, for example an unreadable or missing file, is turned into an
            // error dialog by saveUsersPhoto.
            saveUsersPhoto(GraphicUtilities.getScaledBitmap(mPhotoFile.getPath(), PHOTO_WIDTH, PHOTO_HEIGHT));
        }
        else if (requestCode == REQUEST_SELECT_PHOTO && intent != null) {
            // Only handled when a result intent is present; its data URI is scaled through the
            // media store with the same bounds.
            saveUsersPhoto(GraphicUtilities.getMediaStoreScaledBitmap(intent.getData(), PHOTO_WIDTH, PHOTO_HEIGHT, getActivity()));
        }
    }

    /**
     * Shows the bitmap as a preview at once, then uploads it. Success leads to
     * UploadedPhotoMessage, then refreshInfo and eventually onGotPhotoInfoMessage, which swaps the
     * preview for the server copy and hides the saving dialog.
     */
    private void saveUsersPhoto(Bitmap photo) {
        if (photo != null) {
            if (mPhotoView != null) {
                mPhotoView.updatePhoto(photo);
            }
            mSystemActivityDialog.showSaving(true);
            User.get(getActivity()).uploadPhoto(getActivity(), photo);
        }
        else {
            showErrorAccessingPhoto();
        }
    }

    private void showErrorAccessingPhoto() {
        // Built once and reused for later access failures.
        if (mErrorAccessingPhotoDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15" + "  " + "Oops");
            builder.setMessage("Sorry, we couldn't access the photo on your device. Please check the image and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorAccessingPhotoDialog = builder.create();
        }
        mErrorAccessingPhotoDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadedPhotoMessage(User.UploadedPhotoMessage msg) {
        // Restarts the full load chain so the new photo URL and rows are picked up.
        User.get(getActivity()).refreshInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToUploadPhotoMessage(User.FailedToUploadPhotoMessage msg) {
        mSystemActivityDialog.hide();
        // Replaces the local preview with the existing server photo or a placeholder, since the
        // upload did not happen.
        mPhotoView.updatePhoto(null);
        if (mErrorUploadingPhotoDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15" + "  " + "Oops");
            builder.setMessage("Sorry, we couldn't upload your photo. Please check the image and your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorUploadingPhotoDialog = builder.create();
        }
        mErrorUploadingPhotoDialog.show();
    }

    /**
     * Reads rows from the shared list reference; each list value decides the row's view type and
     * which cached holder displays it.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {

        private List<Integer>              mListItems;

        private PhotoAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            PhotoHolder photoHolder;

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_PHOTO :
                    if (mPhotoView == null) {
                        mPhotoView = new PhotoViewHolder(layoutInflater, viewGroup, LIST_ITEM_PHOTO);
                    }
                    photoHolder = mPhotoView;
                    break;
                case RECYCLER_VIEW_TYPE_ADD_PHOTO :
                    if (mAddPhotoView == null) {
                        mAddPhotoView = new TitleIconViewHolder(layoutInflater, viewGroup, LIST_ITEM_ADD_PHOTO);
                    }
                    photoHolder = mAddPhotoView;
                    break;
                case RECYCLER_VIEW_TYPE_CHANGE_PHOTO :
                    if (mChangePhotoView == null) {
                        mChangePhotoView = new TitleIconViewHolder(layoutInflater, viewGroup, LIST_ITEM_CHANGE_PHOTO);
                    }
                    photoHolder = mChangePhotoView;
                    break;
                case RECYCLER_VIEW_TYPE_DELETE_PHOTO :
                    if (mDeletePhotoView == null) {
                        mDeletePhotoView = new TitleIconViewHolder(layoutInflater, viewGroup, LIST_ITEM_DELETE_PHOTO);
                    }
                    photoHolder = mDeletePhotoView;
                    break;
                default :
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, viewGroup);
                    }
                    photoHolder = mFooterView;
            }
            return photoHolder;
        }

        @Override
        public void onBindViewHolder(PhotoHolder photoHolder, int position) {
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_PHOTO :
                    mPhotoView.bind(listItem);
                    break;
                case LIST_ITEM_ADD_PHOTO :
                    mAddPhotoView.bind(listItem);
                    break;
                case LIST_ITEM_CHANGE_PHOTO :
                    mChangePhotoView.bind(listItem);
                    break;
                case LIST_ITEM_DELETE_PHOTO :
                    mDeletePhotoView.bind(listItem);
                    break;
                default :
                    mFooterView.bind(listItem);
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Maps the row value to a view type, for example LIST_ITEM_DELETE_PHOTO (4) to
            // RECYCLER_VIEW_TYPE_DELETE_PHOTO (14); anything else becomes the footer type.
            int listItem = mListItems.get(position);
            int viewType;
            switch (listItem) {
                case LIST_ITEM_PHOTO :
                    viewType = RECYCLER_VIEW_TYPE_PHOTO;
                    break;
                case LIST_ITEM_ADD_PHOTO :
                    viewType = RECYCLER_VIEW_TYPE_ADD_PHOTO;
                    break;
                case LIST_ITEM_CHANGE_PHOTO :
                    viewType = RECYCLER_VIEW_TYPE_CHANGE_PHOTO;
                    break;
                case LIST_ITEM_DELETE_PHOTO :
                    viewType = RECYCLER_VIEW_TYPE_DELETE_PHOTO;
                    break;
                default :
                    viewType = RECYCLER_VIEW_TYPE_FOOTER;
            }
            return viewType;
        }

        /**
         * Only swaps the reference; the caller must then notify or reattach the adapter.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Base row holder: it inflates the given layout, makes the whole row clickable with itself as
     * listener, and by default ignores clicks.
     */
    private abstract class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private PhotoHolder(LayoutInflater layoutInflater, ViewGroup viewGroup, int layout) {
            super(layoutInflater.inflate(layout, viewGroup, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            // Stores the row's list value on the view as a tag.
            itemView.setTag(Integer.valueOf(listItem));
        }

        @Override
        public void onClick(View v) {}
    }

    private class PhotoViewHolder extends PhotoHolder {

        private ImageView                   mImageView;
        private TextView                    mTextView;
        private ProgressBar                 mProgressBar;

        public ImageView getImageView() {
            return mImageView;
        }

        private PhotoViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup, int listItem) {
            // Reuses the member-details row layout with its title text hidden, so only the image
            // and its spinner show.
            super(layoutInflater, viewGroup, R.layout.list_item_member_details);
            mImageView = (ImageView)itemView.findViewById(R.id.image_view);
            mProgressBar = (ProgressBar)itemView.findViewById(R.id.progress_bar);
            mTextView = (TextView)itemView.findViewById(R.id.title_textview);
            mTextView.setVisibility(View.GONE);
            // Fills the image as soon as the holder is built, before any bind call.
            updatePhoto(null);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        /**
         * Picks the image in priority order: a given bitmap, then the user's photo URL loaded by
         * Picasso, then a placeholder chosen by gender. For example, a null bitmap with an empty
         * URL and gender 3 shows the female placeholder. Nothing is done while detached.
         */
        public void updatePhoto(Bitmap photo) {
            if (getActivity() != null) {
                if (photo != null) {
                    mImageView.setImageBitmap(photo);
                }
                else if (User.get(getActivity()).getPhotoURL() != null && User.get(getActivity()).getPhotoURL().length() > 0) {
                    Picasso.get().load(User.get(getActivity()).getPhotoURL()).into(mImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The row spinner is hidden only in these load callbacks; the bitmap
                            // and placeholder branches leave it as it is.
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                        @Override
                        public void onError(Exception e) {
                            // A failed download falls back to the generic placeholder.
                            mImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.no_photo));
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                else {
                    // Gender 2 shows the male placeholder, 3 the female one.
                    switch (User.get(getActivity()).getGender()) {
                        case 2 :
                            mImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.no_photo_male));
                            break;
                        case 3 :
                            mImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.no_photo_female));
                            break;
                        default :
                            mImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.no_photo));
                    }
                }
            }
        }
    }

    private class TitleIconViewHolder extends PhotoHolder {

        /**
         * Fixed at construction; it decides the title, icon and tint below and what a click does.
         */
        private int                         mListItem;
        private TextView                    mTitleTextView;
        private ImageView                   mImageView;

        private TitleIconViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup, int listItem) {
            super(layoutInflater, viewGroup, R.layout.list_item_title_icon);
            mListItem = listItem;
            mTitleTextView = (TextView)itemView.findViewById(R.id.list_item_title_icon_textview);
            mImageView = (ImageView)itemView.findViewById(R.id.mode_image_view);
            itemView.setOnClickListener(this);
            // Add and Change use the green tint and Delete uses gray; any other value leaves the
            // layout's default text and icon.
            switch (listItem) {
                case LIST_ITEM_ADD_PHOTO :
                    mTitleTextView.setText("Add your photo");
                    mImageView.setImageResource(R.drawable.ic_list_photo);
                    mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), PorterDuff.Mode.SRC_IN);
                    break;
                case LIST_ITEM_CHANGE_PHOTO :
                    mTitleTextView.setText("Change your photo");
                    mImageView.setImageResource(R.drawable.ic_refresh);
                    mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), PorterDuff.Mode.SRC_IN);
                    break;
                case LIST_ITEM_DELETE_PHOTO :
                    mTitleTextView.setText("Delete photo");
                    mImageView.setImageResource(R.drawable.ic_action_delete);
                    mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGray, null), PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        @Override
        public void onClick(View view) {
            // Add and Change open the same take-or-select sheet. Delete starts the deletion at
            // once, with no confirmation step.
            switch (mListItem) {
                case LIST_ITEM_ADD_PHOTO :
                    showPhotoOptions();
                    break;
                case LIST_ITEM_CHANGE_PHOTO :
                    showPhotoOptions();
                    break;
                case LIST_ITEM_DELETE_PHOTO :
                    deletePhoto();
                    break;
            }
        }
    }

    private class FooterViewHolder extends PhotoHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            super(layoutInflater, viewGroup, R.layout.list_item_footer);
            // The footer row is made non-clickable and keeps the base class's no-op click handler.
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
}
