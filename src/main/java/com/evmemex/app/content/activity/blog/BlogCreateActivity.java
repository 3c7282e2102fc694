/*
 * Runs the screen for writing a blog post: it shows the member's name and round avatar, a text
 * field and at most one photo. The toolbar submit action hides the keyboard and checks the trimmed
 * text. If a photo is attached, it uploads the photo through BlogRequest.addPhoto and then, in
 * didBlogRequest_AddPhotoFinished, posts the text with the returned photo id. Without a photo it
 * posts the text at once with an empty id. The shared isLoading flag blocks a second submit and
 * makes back or Up ask for confirmation while a request runs. Picked photos arrive through
 * onActivityResult into imageFile, and draft text and photo path can be kept in the "singol"
 * shared preferences.
 */
package com.evmemex.app.content.activity.blog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.ActivityResultHelper;
import com.evmemex.app.framework.ImagePicker.ImagePicker;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.Blog;
import com.evmemex.app.request.BlogReply;
import com.evmemex.app.request.BlogRequest;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.PhoneCountryCode;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

/**
 * Serves as its own BlogRequest delegate and ImagePicker listener, so request results and picker
 * events come back to the callback methods at the end of this class.
 */
public class BlogCreateActivity extends AppCompatActivity
        implements BlogRequest.Delegate , ImagePicker.ImagePickerListener
{
    /**
     * Keys in the "singol" preferences file that saveTemplate writes and restoreFromTemplate reads
     * and then blanks.
     */
    private static final String FLAG_TEMPLATE_CONTENT = "savedTemplateContent";
    private static final String FLAG_TEMPLATE_IMAGE = "savedTemplateImage";

    /**
     * Minimum line counts for the text field: 1 while a photo preview is shown, 5 while only the
     * add-photo button is shown, so the field shrinks to leave room for the photo.
     */
    private static final int INPUT_MIN_LINE_SMALL = 1;
    private static final int INPUT_MIN_LINE_NORMAL = 5;

    // upload
    private ImagePicker mPicker;
    /**
     * The picker is limited to one file, and uploadPhotos keeps only the first entry of the list
     * it gets.
     */
    private static final int SELECT_FILE_LIMIT = 1;
    /**
     * Bounds the Picasso preview to 1920 by 1920 with centerInside; it changes only what is
     * displayed, not the file that is uploaded.
     */
    private static final int MAX_PHOTO_SIZE = 1920;

    // UI
    private ImageView ivProfilePic;
    private TextView tvNameAndAge;
    private EditText etContent;
    private LinearLayout addPhotoContainer;
    private RelativeLayout photoContainer;
    private ImageView ivPhoto;
    private ImageView ivClose;
    private LinearLayout progressContainer;

    /**
     * Set from the trimmed text field only in submitToServer and read again by
     * submitContentToServer after the photo upload returns, so the posted text is the one that
     * passed validation even if the field is edited in the meantime.
     */
    private String content;
    /**
     * The photo to upload; null means a text-only post. The close button clears it and a pick or
     * restored draft sets it.
     */
    private File imageFile;
    private BlogRequest blogRequest;
    /**
     * True from a submit until success, a request error, or a failed file check; it guards
     * submitToServer and changes what existChecking does.
     */
    private boolean isLoading          = false;
    private DialogData   mDialogData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_create);

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true); // v7 api in compat library
        ab.setDisplayShowTitleEnabled(false); // v7 api in compat library

        // findViewById must run before setListener and initView, because both of those dereference
        // the view fields it fills.
        initVar();
        findViewById();
        setListener();
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The Up arrow takes the same path as the back button, so an upload in progress also
            // triggers the confirmation there.
            case android.R.id.home:
                this.existChecking();
                return true;
            case R.id.action_submit:
                this.submitToServer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blog_create, menu);
        // Returning true makes the inflated menu, including the submit action, visible.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        this.existChecking();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppPixel.setScreenName(this, "BlogCreateActivity");
    }

    /**
     * Passed to DialogHelper.showDialog when a request fails; it matches the trial-to-VIP request
     * code but takes no action for it.
     */
    private ActivityResultHelper.Callback dialogCallBack = new ActivityResultHelper.Callback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            if (requestCode == DialogHelper.RequestCode_TrialBecomeVIP)
            {
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Creates the picker lazily, with the same settings selectImage uses, because a result can
        // arrive while mPicker has not yet been created in this instance.
        if (mPicker == null)
        {
            mPicker = new ImagePicker();
            mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
            mPicker.mListener = this;
        }

        // request code handled by the picker itself
        if (requestCode == 4001)
        {
            // For request code 4001 the picker's own onActivityResult turns the result into a file
            // list, which goes straight to uploadPhotos.
            this.uploadPhotos(mPicker.onActivityResult(this, requestCode, resultCode, data));
        }
        else if (ImagePicker.isPickerResult(requestCode))
        {
            // Other picker request codes are handled by the easyphotopicker instance that mPicker
            // returns; picked MediaFiles are converted to Files and handled the same way, and
            // errors show a short toast.
            mPicker.getPicker(requestCode, this).handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback()
            {
                @Override
                public void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source)
                {
                    ArrayList<File> fileList = mPicker.getPhotoFiles(imageFiles);
                    uploadPhotos(fileList);
                }
                @Override
                public void onImagePickerError(@NonNull Throwable error, @NonNull MediaSource source)
                {
                    Toast.makeText(BlogCreateActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onCanceled(@NonNull MediaSource source)
                {
                }
            });
        }

        // The superclass handler runs for every request code, whether or not the picker consumed
        // it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void uploadPhotos(ArrayList<File> photoFiles)
    {
        // A null or empty list is ignored. Otherwise the first file replaces any earlier photo,
        // the preview layout is swapped in, and the image is loaded into ivPhoto.
        if (photoFiles != null && photoFiles.size() > 0)
        {
            imageFile = photoFiles.get(0);
            showImageView();
            this.loadBlogPhoto();
        }
    }

    private void initVar()
    {
        // Binding the delegate here means every addPhoto and addBlog result is delivered to this
        // activity's didBlogRequest_ callbacks.
        blogRequest = new BlogRequest(this);
        blogRequest.mDelegate = this;
    }

    private void findViewById()
    {
        ivProfilePic = (ImageView) findViewById(R.id.ivProfilePic);
        tvNameAndAge = (TextView) findViewById(R.id.tvNameAndAge);
        etContent = (EditText) findViewById(R.id.etContent);
        addPhotoContainer = (LinearLayout) findViewById(R.id.addPhotoContainer);
        photoContainer  = (RelativeLayout) findViewById(R.id.photoContainer);
        ivPhoto  = (ImageView) findViewById(R.id.ivPhoto);
        ivClose = (ImageView)   findViewById(R.id.ivClose);
        progressContainer = (LinearLayout) findViewById(R.id.upload_progress);
    }

    private void setListener()
    {
        addPhotoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps back to the add-photo button and drops the file, so a later submit takes
                // the text-only path.
                showUploadImageButton();
                imageFile = null;
            }
        });
    }

    private void initView()
    {
        tvNameAndAge.setText(AppGlobal.mMember().getNameAndAge());
        // A member without a photo gets the empty circle drawable, loaded with the same circle
        // crop as a real photo.
        if (TextUtils.isEmpty(AppGlobal.mMember().mPhoto))
        {
            Picasso.get().load(R.drawable.empty_circle_photo)
                    .transform(new CropCircleTransformation())
                    .fit()
                    .tag(this)
                    .into(ivProfilePic);
        }
        else
        {
            String originalPhotoUrl = AppGlobal.getPhotoUrl(AppGlobal.mMember().mPhoto);
            String s1Url = originalPhotoUrl;
            // Only URLs containing "_s1" are rewritten, e.g. "abc_s1.jpg" becomes "abc_s2.jpg";
            // any other URL is loaded unchanged.
            if (originalPhotoUrl.contains("_s1"))
                s1Url = originalPhotoUrl.replace("_s1", "_s2");

            // NO_CACHE skips Picasso's memory cache for this load, and the empty circle drawable
            // is shown while loading and on failure.
            Picasso.get()
                    .load(s1Url)
                    .transform(new CropCircleTransformation())
                    .placeholder(R.drawable.empty_circle_photo)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .error(R.drawable.empty_circle_photo)
                    .fit()
                    .tag(this)
                    .into(ivProfilePic);
        }
    }

    private void existChecking()
    {
        // While loading, Cancel keeps the screen and Confirm finishes it without setting a result.
        // When idle, it sets RESULT_OK and finishes.
        if (isLoading)
        {
            SingolAlertView msgPanel = new SingolAlertView(this);
            msgPanel.setTitle(this.getResources().getString(R.string.Activity_Msg_Alert_Title));
            msgPanel.addMessage(this.getResources().getString(R.string.blog_create_uploading_msg));
            msgPanel.addButton(R.string.Cancel, null);
            msgPanel.addButton(R.string.Confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            msgPanel.setCancelable(false);
            msgPanel.show(this);
        }
        else
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void saveTemplate()
    {
        SharedPreferences sharedPref = getSharedPreferences("singol", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Empty text is not written, so any value already stored under that key stays in place.
        if (content.length() > 0)
        {
            editor.putString(FLAG_TEMPLATE_CONTENT, content);
        }

        if (imageFile != null)
        {
            // Only the path is stored, so restoreFromTemplate checks that the file still exists
            // before using it.
            editor.putString(FLAG_TEMPLATE_IMAGE, imageFile.getAbsolutePath());
        }
        editor.apply();
    }

    private void restoreFromTemplate()
    {
        SharedPreferences sharedPref = getSharedPreferences("singol", Context.MODE_PRIVATE);
        String templateText = sharedPref.getString(FLAG_TEMPLATE_CONTENT, "");
        // The empty default stands for nothing stored, so the field keeps its current text.
        if (templateText.length() > 0)
        {
            etContent.setText(templateText);
            // Moves the cursor to the end of the restored text.
            etContent.setSelection(etContent.getText().length());
        }

        String imagePath = sharedPref.getString(FLAG_TEMPLATE_IMAGE, "");
        if (imagePath.length() > 0)
        {
            File photoFile = new File(imagePath);
            // A stored path whose file has since gone is skipped with no message.
            if (photoFile.exists())
            {
                showImageView();
                imageFile = photoFile;
                loadBlogPhoto();
            }

        }

        // clean
        SharedPreferences.Editor editor = sharedPref.edit();
        // Blanking both keys after reading means a draft is restored only once.
        editor.putString(FLAG_TEMPLATE_CONTENT, "");
        editor.putString(FLAG_TEMPLATE_IMAGE,   "");
        editor.apply();
    }

    private void submitToServer()
    {
        // 關閉鍵盤
        if (this.getCurrentFocus() != null){
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }

        // A tap while a request is running is ignored, so only one post is sent per submit.
        if (isLoading == false)
        {
            isLoading = true;
            // The progress view is shown before validation and hidden again on the invalid path.
            progressContainer.setVisibility(View.VISIBLE);
            content = etContent.getText().toString().trim();

            if (this.validation())
            {
                this.submitImageToServer();
            }
            else
            {
                // 內容為空
                isLoading = false;
                progressContainer.setVisibility(View.GONE);
            }
        }
    }

    private void submitImageToServer()
    {
        if (imageFile != null)
        {
            // Data Validation Mechanism
            Object data = validateFileData(this, imageFile);
            // The rotation is read from the original file and sent along with the prepared upload
            // data.
            int rotation = ImagePicker.getRotationFromFile(this, Uri.fromFile(imageFile));
            if (data != null)
            {
                blogRequest.addPhoto(data, rotation);
            }
            else
            {
                // validateFileData has already shown an alert at this point, so only the loading
                // state is reset.
                isLoading = false;
                progressContainer.setVisibility(View.GONE);
            }
        }
        else
        {
            // Posting goes straight to addBlog with an empty photo id when no photo is attached.
            this.submitContentToServer("");
        }
    }

    private void submitContentToServer(String photoId)
    {
        blogRequest.addBlog(content, photoId);
    }

    private void loadBlogPhoto()
    {
        // The preview shows an s2 placeholder while loading and the same drawable on failure.
        Picasso.get().load(imageFile)
                .error(R.drawable.empty_photo_placeholder_s2)
                .placeholder(R.drawable.empty_photo_placeholder_s2)
                .resize(MAX_PHOTO_SIZE, MAX_PHOTO_SIZE)
                .centerInside()
                .into(ivPhoto);
    }

    private boolean validation()
    {
        // Because content is trimmed in submitToServer, text made only of whitespace also fails
        // here.
        if (content.length() <= 0)
        {
            SingolAlertView msgPanel = new SingolAlertView(this);
            msgPanel.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title));
            msgPanel.addMessage(getResources().getString(R.string.blog_create_error_content_empty));
            msgPanel.addButton(R.string.Confirm, null);
            msgPanel.setCancelable(false);
            msgPanel.show(this);
            return false;
        }
        return true;
    }

    /**
     * Returns the resized image data, or null after showing an alert. For example, "a.JPG" is
     * lowercased to match ".jpg" and resized. "v.mp4" longer than 10240000 bytes gets the size
     * message, and a smaller "v.mp4" gets the unsupported-extension message ending in "mp4".
     */
    public Object validateFileData(Context context, File googlePhotoFile)
    {
        String errorMessage = "";

        if (googlePhotoFile.exists())
        {
            String filePath = googlePhotoFile.getPath().trim();
            if (    filePath.toLowerCase().endsWith(".jpg") ||
                    filePath.toLowerCase().endsWith(".jpeg") ||
                    filePath.toLowerCase().endsWith(".png") ||
                    filePath.toLowerCase().endsWith(".gif")
            )
            {
                // If resizing returns null for an accepted extension, the wrong-format message is
                // used.
                Object resizeFile = ImagePicker.resizeImageWithSize(googlePhotoFile, 1024000);
                if (resizeFile != null)
                    return resizeFile;
                errorMessage = context.getResources().getString(R.string.upload_failure_reason_file_wrong_format);
            }
            else if (googlePhotoFile.length() > 10240000L)
            {
                errorMessage = context.getResources().getString(R.string.upload_failure_reason_file_more_than_10mb_faild);
            }
            else
            {
                // Splits on literal dots and takes the last piece; a path with no dot yields the
                // whole path.
                String[] components = googlePhotoFile.getPath().trim().split("\\.");
                String lastString = components[components.length-1];
                errorMessage = this.getResources().getString(R.string.upload_failure_reason_file_not_support_extension) + lastString;
                errorMessage += "\n";
                errorMessage += this.getResources().getString(R.string.upload_failure_reason_file_wrong_format);
            }
        }
        else
        {
            errorMessage = context.getResources().getString(R.string.upload_failure_reason_file_not_found);
        }

        // Every branch that falls through to here has set a non-empty message, so an alert is
        // always shown before null is returned.
        if (errorMessage.length() > 0)
        {
            SingolAlertView msgPanel = new SingolAlertView(this);
            msgPanel.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title));
            msgPanel.addMessage(errorMessage);
            msgPanel.addButton(R.string.Confirm, null);
            msgPanel.setCancelable(false);
            msgPanel.show(this);
        }

        return null;
    }

    private void selectImage()
    {
        if (mPicker == null)
        {
            mPicker = new ImagePicker();
            mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
            mPicker.mListener = this;
        }
        // Opens the picker's source chooser titled with the upload-photo string; the result
        // returns through onActivityResult.
        mPicker.showAlertPicker(this, 0, getResources().getString(R.string.upload_photo));
    }

    private void showImageView()
    {
        addPhotoContainer.setVisibility(View.GONE);
        photoContainer.setVisibility(View.VISIBLE);
        etContent.setMinLines(INPUT_MIN_LINE_SMALL);
    }

    private void showUploadImageButton()
    {
        photoContainer.setVisibility(View.GONE);
        addPhotoContainer.setVisibility(View.VISIBLE);
        etContent.setMinLines(INPUT_MIN_LINE_NORMAL);
    }

    /**
     * Opens the payment plan screen marked as coming from adding a blog; didBlogRequest_Error
     * calls it when the error tag is 1.
     */
    private void showVipView()
    {
        Intent intent = new Intent(this, PaymentPlanActivity.class);
        intent.putExtra("comeFrom", "addBlog");
        startActivity(intent);
    }

    // -------------------------------------------------------------   Blog Request delegate

    @Override
    public void didBlogRequest_AddPhotoFinished(String picid)
    {
        // Second step of a photo post: the uploaded photo's id is attached to the text post.
        this.submitContentToServer(picid);
    }

    @Override
    public void didBlogRequest_AddBlogFinished(String blogid)
    {
        // Clearing isLoading first makes existChecking finish with RESULT_OK instead of showing
        // the still-uploading prompt; the global isForceReloadOwnBlog flag is also set.
        isLoading = false;
        AppGlobal.isForceReloadOwnBlog = true;
        Toast.makeText(this, R.string.blog_create_success_msg, Toast.LENGTH_SHORT).show();
        existChecking();
    }

    @Override
    public void didBlogRequest_Error(
            BlogRequest request,
            int errorId,
            String errorMessage,
            int tag,
            int total,
            ETConnection.ConnectionErrorType errorType,
            int inRow,
            ArrayList<PhoneCountryCode> phoneCountryCodeArray,
            String eTLink,
            String eTAppStoreLink,
            String eTPlayStoreLink,
            String eTExchangeLink,
            DialogData mDialogData)
    {
        // Resetting the flag and hiding progress lets the user edit and submit again after a
        // failure.
        isLoading = false;
        progressContainer.setVisibility(View.GONE);
        // Force ReLogin appears and stop continue execute
        if (GeneralHelper.isForceReLogin(this, errorType, inRow) == true) return;

        // Tag 1 opens the payment plan screen. Otherwise DialogHelper may show its own dialog, and
        // only when it returns false does a confirm-only alert appear, built by
        // showErrorMeesageWithType, whose button just closes it.
        if (tag == 1)
        {
            showVipView();
        }
        // check ET Notice Alert Style Start
        else if (DialogHelper.SharedHelper().showDialog(mDialogData,  this.dialogCallBack) == false)
        {
            // Confirm only
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorMessage, errorType, this, request, errorId, inRow), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    /**
     * The remaining BlogRequest.Delegate callbacks have empty bodies, since this screen only
     * issues addPhoto and addBlog.
     */
    @Override
    public void didBlogRequest_AddBlogReply(String aBlogReplyId){}
    public void didBlogRequest_AddBlogInnerReply(String aBlogInnerReplyId){}
    public void didBlogRequest_RemoveBlogFinished(String status, String aBlogId){}
    public void didBlogRequest_GetListFinished(BlogRequest request, ArrayList<Blog> aMyBlogArray, String cursor, boolean more, String triggerSrc){}
    public void didBlogRequest_GetBlogReplyList(BlogRequest request, String aLike, int tag, ArrayList<BlogReply> blogReplyArray, String cursor, boolean more, boolean loadMore){}
    public void didBlogRequest_getBlogReplyInnerList(BlogRequest request, String aLike, int tag, ArrayList<BlogReply> blogReplyArray, ArrayList<BlogReply> innerBlogReplyArray, String cursor, boolean more, boolean loadMore){}
    public void didBlogRequest_LikeBlogFinished(String message){}
    public void didBlogRequest_GetLatestBlogFinished(Blog aLatestBlogDto){}
    public void didBlogRequest_getSingleBlog(String aBlogId, Blog aSingleBlogDto){}
    public void didBlogRequest_checkBlogReplyRight(BlogRequest request, int tag, int total, String blogReplyId, int addReplyType, ArrayList<PhoneCountryCode> phoneCountryCodeArray, String eTLink, String eTAppStoreLink, DialogData mDialogData){}

    // -------------------------------------------------------------   Image Picker Listener
    @Override
    public void didImagePickerCancelled(ImagePicker imagePicker)
    {
    }

    /**
     * Picker listener events are ignored here; picked files are handled in onActivityResult
     * instead.
     */
    @Override
    public void didImagePickerChooseAlbum(ImagePicker imagePicker)
    {
    }

    @Override
    public void didImagePickerChooseCamera(ImagePicker imagePicker)
    {
    }
}
