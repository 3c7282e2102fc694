/*
 * Manages the member's photo grid through two request objects. PhotoRequest lists, crops, sets the
 * main photo, deletes and toggles visibility, and its callbacks refresh the grid and the saved
 * member profile. WebViewRequest uploads files that ImagePicker returns. Uploads run as a queue:
 * uploadPhotos resets the counters and uploadNextPhoto takes one file at a time. Each finished
 * upload triggers didUploadPhoto, which starts the next one, and when the queue is empty the grid
 * is reloaded and failures are shown. The progress overlay is shown before each request and hidden
 * in the matching callback.
 */
package com.evmemex.app.content.activity.managephoto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AnimationHelper;
import com.evmemex.app.framework.ImagePicker.ImagePicker;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.Photo;
import com.evmemex.app.request.PhotoRequest;
import com.evmemex.app.request.webView.request.WebViewRequest;

import java.io.File;
import java.util.ArrayList;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

/**
 * The member's own photos: a grid whose first tile adds photos (camera or album, up to ten at a
 * time, uploaded one by one), a tap on a photo offers crop, set as main photo and delete, and a
 * switch shows or hides the photos from other members. With extra isPopup "1" it is the upload
 * reminder opened from a popup and closes sliding down. Always returns RESULT_OK.
 */
public class UploadPhotoActivity extends AppCompatActivity implements PhotoRequest.Delegate, WebViewRequest.WebViewRequestDelegate, ImagePicker.ImagePickerListener {

    /**
     * onActivityResult checks this code first; any other OK result is treated as a camera or album
     * result.
     */
    private static final int RequestCode_CropPhoto = 1;
    /**
     * Given to the picker as its selection limit and checked again in uploadPhotos, which refuses
     * larger batches.
     */
    private static final int SELECT_FILE_LIMIT = 10;
    /**
     * The size limit passed to ImagePicker.resizeImageWithSize for every file before upload.
     */
    private static final int MAX_UPLOAD_SIZE = 1024000;

    private boolean mIsPopup;
    /**
     * Index 0 is always the add-photo placeholder; real photos start at index 1.
     */
    private final ArrayList<Photo> mDataset = new ArrayList<>();
    private MemberPhotoAdapter mAdapter;
    private PhotoRequest mPhotoRequest;
    private WebViewRequest mWebViewRequest;
    private ImagePicker mPicker;
    private SwitchCompat mSwitchShowPhoto;

    /**
     * The upload queue; uploadNextPhoto removes from the front, and uploadPhotos replaces the
     * whole list for a new batch.
     */
    private ArrayList<File> mPickerFiles = new ArrayList<>();
    private int mUploadSuccessCount;
    /**
     * Distinct failure reasons in the order they first occurred, shown together at the end of a
     * batch.
     */
    private final ArrayList<String> mUploadFailureReason = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_photo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.upload_photo);

        // Only the exact string "1" turns on popup mode; a missing extra or any other value is
        // treated as a normal open.
        mIsPopup = "1".equals(getIntent().getStringExtra("isPopup"));
        findViewById(R.id.tvPopupDesc).setVisibility(mIsPopup ? View.VISIBLE : View.GONE);

        mPhotoRequest = new PhotoRequest(this);
        mPhotoRequest.mDelegate = this;
        mWebViewRequest = new WebViewRequest(this);
        mWebViewRequest.mDelegate = this;

        // Position 0 is the add-photo tile, so the list always starts with a placeholder.
        mDataset.add(new Photo());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mAdapter = new MemberPhotoAdapter(this, mDataset);
        // The bounds check ignores a tap on a position that no longer exists after the list has
        // been rebuilt.
        mAdapter.setDelegateListener((view, position) -> {
            if (position == 0) pickPhotos();
            else if (position > 0 && position < mDataset.size()) showPhotoActions(mDataset.get(position));
        });
        recyclerView.setAdapter(mAdapter);

        mSwitchShowPhoto = findViewById(R.id.swShowPhoto);
        // A null visibility flag counts as hidden.
        mSwitchShowPhoto.setChecked(AppGlobal.mMember().mPhotoShowToPublic != null && AppGlobal.mMember().mPhotoShowToPublic);
        // A click listener is used rather than a change listener, so setChecked in the error
        // callback does not send another request. By the time the click fires, isChecked already
        // holds the new value.
        mSwitchShowPhoto.setOnClickListener(v -> {
            showProgress(true);
            mPhotoRequest.setHideOrShowPhoto(mSwitchShowPhoto.isChecked());
        });

        loadPhotos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "UploadPhotoActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // The caller gets RESULT_OK whether or not anything changed; in popup mode the slide-down
        // exit animation follows finish.
        setResult(RESULT_OK);
        finish();
        if (mIsPopup) AnimationHelper.finishExitSlideDown(this);
    }

    private void showProgress(boolean show) {
        findViewById(R.id.upload_progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void loadPhotos() {
        showProgress(true);
        // The answer arrives in didPhotoRequest_GetListFinished, which rebuilds the grid.
        mPhotoRequest.getPhotoList(AppGlobal.mMember().mPkey);
    }

    private void showPhotoActions(final Photo photo) {
        SingolAlertView alert = new SingolAlertView(this).setTitle(R.string.upload_photo);
        alert.addButton(R.string.upload_photo_action_crop, v -> {
            Intent intent = new Intent(this, CropPhotoActivity.class);
            // The crop screen gets the URL with "_s2." replaced by "_s1.", the same form the
            // member's main photo uses.
            intent.putExtra("imageUri", AppGlobal.getPhotoUrl(photo.mPhotoURL.replace("_s2.", "_s1.")));
            intent.putExtra("photoKey", photo.mPkey);
            startActivityForResult(intent, RequestCode_CropPhoto);
        });
        // Setting the main photo is offered only for photos that are not already the main one.
        if (!photo.mMainPhoto) {
            alert.addButton(R.string.upload_photo_action_set_main, v -> {
                showProgress(true);
                mPhotoRequest.setMainPhoto(photo.mPkey);
            });
        }
        // Deleting needs a second confirmation; only its Confirm button sends the request.
        alert.addButton(R.string.upload_photo_action_delete, v ->
                new SingolAlertView(this).setTitle(R.string.upload_photo_action_delete).addMessage(R.string.upload_photo_delete_confirm)
                        .addButton(R.string.Cancel, null)
                        .addButton(R.string.Confirm, button -> {
                            showProgress(true);
                            mPhotoRequest.deletePhoto(photo.mPkey);
                        }).show(this));
        alert.addButton(R.string.Cancel, null);
        alert.show(this);
    }

    // Upload

    private void pickPhotos() {
        // The picker is created on first use and reused afterwards.
        if (mPicker == null) {
            mPicker = new ImagePicker();
            mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
            mPicker.mListener = this;
        }
        mPicker.showAlertPicker(this, ImagePicker.Type_CameraAndAlbum, getResources().getString(R.string.upload_photo));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cropped photo reloads the grid; a cancelled crop changes nothing.
        if (requestCode == RequestCode_CropPhoto) {
            if (resultCode == RESULT_OK) loadPhotos();
            return;
        }
        // A cancelled camera or album hides the overlay that didImagePickerChooseCamera or
        // didImagePickerChooseAlbum showed.
        if (resultCode != RESULT_OK) {
            showProgress(false);
            return;
        }
        // The picker is rebuilt when the activity was re-created while it was open.
        if (mPicker == null) {
            mPicker = new ImagePicker();
            mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
            mPicker.mListener = this;
        }
        // Camera results turn into files directly; album results go through the easyphotopicker
        // callback, which also reports errors and cancels.
        if (requestCode == ImagePicker.RequestCode_Camera) {
            uploadPhotos(mPicker.onActivityResult(this, requestCode, resultCode, data));
        } else if (ImagePicker.isPickerResult(requestCode)) {
            mPicker.getPicker(requestCode, this).handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                @Override
                public void onMediaFilesPicked(MediaFile[] mediaFiles, MediaSource source) {
                    uploadPhotos(mPicker.getPhotoFiles(mediaFiles));
                }

                @Override
                public void onImagePickerError(@NonNull Throwable error, @NonNull MediaSource source) {
                    showProgress(false);
                    Toast.makeText(UploadPhotoActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCanceled(@NonNull MediaSource source) {
                    showProgress(false);
                }
            });
        }
    }

    private void uploadPhotos(ArrayList<File> files) {
        // A null or empty result ends with nothing uploaded.
        if (files == null || files.isEmpty()) {
            showProgress(false);
        } else if (files.size() > SELECT_FILE_LIMIT) {
            showProgress(false);
            new SingolAlertView(this).setTitle(R.string.Activity_Msg_Alert_Title).addMessage(R.string.upload_rule_1)
                    .addButton(R.string.Confirm, null).show(this);
        } else {
            // A new batch starts with zero successes and no reasons, so results from an earlier
            // batch never mix in.
            mPickerFiles = files;
            mUploadSuccessCount = 0;
            mUploadFailureReason.clear();
            showProgress(true);
            uploadNextPhoto();
        }
    }

    private void addFailure(String reason) {
        // Null and empty reasons are dropped and duplicates kept once. For example, three missing
        // files give a single "not found" line.
        if (reason != null && !reason.isEmpty() && !mUploadFailureReason.contains(reason)) mUploadFailureReason.add(reason);
    }

    /**
     * Uploads the files one after the other; when all are done the list is reloaded and the
     * reasons of any failures are shown together.
     */
    private void uploadNextPhoto() {
        // The batch ends when the queue is empty. With at least one success the grid is reloaded;
        // if every file failed, only the failure alert appears.
        if (mPickerFiles.isEmpty()) {
            showProgress(false);
            if (mUploadSuccessCount > 0) {
                Toast.makeText(this, R.string.upload_success, Toast.LENGTH_LONG).show();
                loadPhotos();
            }
            if (!mUploadFailureReason.isEmpty()) {
                // With a partial success, the "not all uploaded" line comes before the reasons.
                // For example, two successes and one bad extension give that line and then the
                // extension reason.
                String message = (mUploadSuccessCount > 0 ? getString(R.string.upload_failure_reason_file_upload_fail_not_all) + "\n" : "")
                        + TextUtils.join("\n", mUploadFailureReason);
                new SingolAlertView(this).setTitle(R.string.Activity_Msg_Alert_Title).addMessage(message)
                        .addButton(R.string.Confirm, null).show(this);
            }
            return;
        }

        // Removing from the front shrinks the queue, so the recursion below goes at most as deep
        // as the batch size.
        File file = mPickerFiles.remove(0);
        // Lowercased so that ".JPG" and ".PNG" pass the extension check.
        String path = file.getPath().trim().toLowerCase();
        if (!file.exists()) {
            addFailure(getString(R.string.upload_failure_reason_file_not_found));
        } else if (!path.endsWith(".jpg") && !path.endsWith(".jpeg") && !path.endsWith(".png") && !path.endsWith(".gif")) {
            // An unsupported file over 10240000 bytes reports the size reason instead. Otherwise
            // the text after the last dot is added: "/x/clip.mp4" gives "mp4", and a path with no
            // dot adds the whole path.
            addFailure(file.length() > 10240000L ? getString(R.string.upload_failure_reason_file_more_than_10mb_faild)
                    : getString(R.string.upload_failure_reason_file_not_support_extension) + path.substring(path.lastIndexOf('.') + 1));
        } else {
            // A null result means the file could not be read as an image, which is recorded as a
            // wrong-format failure.
            Object resized = ImagePicker.resizeImageWithSize(file, MAX_UPLOAD_SIZE);
            if (resized != null) {
                // The answer arrives in didUploadPhoto, which moves on to the next file.
                mWebViewRequest.doUploadPhoto(resized, "register_photo", ImagePicker.getRotationFromFile(this, Uri.fromFile(file)));
                return;
            }
            addFailure(getString(R.string.upload_failure_reason_file_wrong_format));
        }
        // Failed files are skipped without waiting for a server answer.
        uploadNextPhoto();
    }

    @Override
    public void didUploadPhoto(WebViewRequest sender, int updateResult, String message) {
        // An updateResult of 0 counts as a failure, using the server message or the wrong-format
        // text; any other value counts as a success.
        if (updateResult == 0) addFailure(message != null && !message.isEmpty() ? message : getString(R.string.upload_failure_reason_file_wrong_format));
        else mUploadSuccessCount++;
        uploadNextPhoto();
    }

    @Override
    public void didImagePickerChooseCamera(ImagePicker picker) {
        // The overlay stays up from the choice of source until the picker result or a cancel hides
        // it.
        showProgress(true);
    }

    @Override
    public void didImagePickerChooseAlbum(ImagePicker picker) {
        showProgress(true);
    }

    @Override
    public void didImagePickerCancelled(ImagePicker picker) {
        showProgress(false);
    }

    /**
     * Only uploads are sent through WebViewRequest here, so the login, device-token and app-status
     * callbacks have nothing to do.
     */
    @Override
    public void didRequestSocialMediaLogin(WebViewRequest sender, int loginStatus, boolean isKeepLoginChecked, TokenInfo accessToken, String message) {
    }

    @Override
    public void didRequestUpdateDeviceToken(WebViewRequest sender, int updateResult) {
    }

    @Override
    public void didRequestAppStatus(WebViewRequest sender, int status, String message) {
    }

    @Override
    public void didTokenError(boolean isExpired) {
        // Only the overlay is hidden; the upload counters and queue are left as they are.
        showProgress(false);
    }

    // PhotoRequest

    @Override
    public void didPhotoRequest_GetListFinished(ArrayList<Photo> photos) {
        showProgress(false);
        // The main photo becomes the member's photo (in its _s1 size), or none without one.
        AppGlobal.mMember().mPhoto = "";
        for (Photo photo : photos) {
            if (photo.mMainPhoto && photo.mPhotoURL != null) {
                AppGlobal.mMember().mPhoto = photo.mPhotoURL.replace("_s2.", "_s1.");
                break;
            }
        }
        // The member, now holding the new main photo, is written back to the saved profile.
        Member.SaveProfile(this, AppGlobal.mMember());

        mDataset.clear();
        // The placeholder is added again before the server list, so position 0 stays the add tile.
        mDataset.add(new Photo());
        mDataset.addAll(photos);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void didPhotoRequest_SetHideOrShowPhotoFinished(String message) {
        showProgress(false);
        // The switch value is stored only after the server has accepted it.
        AppGlobal.mMember().mPhotoShowToPublic = mSwitchShowPhoto.isChecked();
        Member.SaveProfile(this, AppGlobal.mMember());
        if (message != null && !message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didPhotoRequest_Error(PhotoRequest request, int requestType, String message, int extra1, int extra2, ETConnection.ConnectionErrorType errorType, int responseCode) {
        showProgress(false);
        // A refused show/hide leaves the switch as it was.
        mSwitchShowPhoto.setChecked(AppGlobal.mMember().mPhotoShowToPublic != null && AppGlobal.mMember().mPhotoShowToPublic);
        // When a new login is forced, the error alert is skipped.
        if (GeneralHelper.isForceReLogin(this, errorType, responseCode)) return;
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, requestType, responseCode), null);
    }
}
