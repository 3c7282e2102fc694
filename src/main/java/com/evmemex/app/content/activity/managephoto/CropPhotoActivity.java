/*
 * Lets the user pick a square crop of a stored photo and sends that crop to the server. onCreate
 * asks PhotoRequest for the photo's saved crop box. didPhotoRequest_GetCropDataFinished turns that
 * box into oriCropRect and only then starts loading imageUri, and onSetImageUriComplete reapplies
 * the box once the image is shown. Saving asks CropImageView for the crop; onCropImageComplete
 * maps it back to unrotated bitmap coordinates and calls PhotoRequest.cropper, and
 * didPhotoRequest_CropperFinished returns RESULT_OK. The dim view mViewProgress is shown while a
 * request or load is pending and is hidden when a failure ends it.
 */
package com.evmemex.app.content.activity.managephoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Photo;
import com.evmemex.app.request.PhotoRequest;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;

public class CropPhotoActivity extends AppCompatActivity implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener, PhotoRequest.Delegate {

    /**
     * Left empty when the intent lacks the extra, and parsed with Uri.parse only after the crop
     * data callback arrives.
     */
    private String imageUri = "";
    private String photoKey = "";
    private CropImageView mCropImageView;
    private RelativeLayout mViewProgress;
    private PhotoRequest mPhotoRequest;
    /**
     * Crop box saved on the server, in bitmap pixels; it stays null when any of the four values is
     * missing, and the image then keeps the cropper's default box.
     */
    private Rect oriCropRect = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_photo);

        // Initial Toolbar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Enable Back button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        // An extra that is absent or null keeps the empty-string default, so the field never holds
        // null.
        if(intent.hasExtra("imageUri") && intent.getStringExtra("imageUri")!=null){
            imageUri = intent.getStringExtra("imageUri");
        }
        if(intent.hasExtra("photoKey") && intent.getStringExtra("photoKey")!=null){
            photoKey = intent.getStringExtra("photoKey");
        }

        mViewProgress = findViewById(R.id.layoutDimView);
        // Shown at once because the crop data request, and the image load that follows it, are
        // both still pending.
        mViewProgress.setVisibility(View.VISIBLE);

        mPhotoRequest = new PhotoRequest(this);
        mPhotoRequest.mDelegate = this;
        // The image is not loaded here; loading waits for this request's callback so that the
        // saved crop box is known before the image appears.
        mPhotoRequest.getCropData(photoKey);

        mCropImageView = (CropImageView) findViewById(R.id.cropImageView);

        mCropImageView.setGuidelines(CropImageView.Guidelines.ON);
        // Keeps the crop box square.
        mCropImageView.setAspectRatio(1, 1);
        mCropImageView.setScaleType(CropImageView.ScaleType.CENTER_INSIDE);

        ImageView ivRotate = findViewById(R.id.ivRotate);
        ivRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap turns the image a further 90 degrees, and the total comes back as
                // result.getRotation() in onCropImageComplete.
                mCropImageView.rotateImage(90);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(CropPhotoActivity.this, "CropPhotoActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are attached only while the activity is started and detached in onStop, so
        // crop and load callbacks are not delivered to a stopped screen.
        mCropImageView.setOnSetImageUriCompleteListener(this);
        mCropImageView.setOnCropImageCompleteListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCropImageView.setOnSetImageUriCompleteListener(null);
        mCropImageView.setOnCropImageCompleteListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        // The toolbar's up button closes the screen without saving and without setting a result.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        if (id == R.id.action_save) {
            // The dim view stays up until a failed crop hides it or the server callbacks close the
            // screen.
            mViewProgress.setVisibility(View.VISIBLE);
            mCropImageView.getCroppedImageAsync();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        if (result.getError() == null) {
            // left and top start as the crop rect's corner and are kept as they are for any
            // rotation other than 90, 180 or 270.
            int left = result.getCropRect().left;
            int top = result.getCropRect().top;

            if (result.getRotation() == 90){
                // For 90 degrees, with an original bitmap height of 1000 (the rotated bitmap's
                // width), a crop left of 100 and a crop width of 300, top becomes
                // 1000 - 300 - 100 = 600.
                left = result.getCropRect().top;
                top = mCropImageView.getOriBitmap().getWidth() - result.getCropRect().width() - result.getCropRect().left;
            }else if (result.getRotation() == 180){
                // For 180 degrees both axes flip. With an original bitmap width of 800, a crop
                // left of 100 and a width of 300, left becomes 800 - 300 - 100 = 400, and top
                // flips the same way against the height.
                left = mCropImageView.getOriBitmap().getWidth() - result.getCropRect().width() - result.getCropRect().left;
                top = mCropImageView.getOriBitmap().getHeight() - result.getCropRect().height() - result.getCropRect().top;
            }else if (result.getRotation() == 270){
                // For 270 degrees the new left is measured from the far edge of the height, and
                // the old left becomes top. With a height of 1000, a crop top of 200 and a crop
                // height of 300, left becomes 1000 - 300 - 200 = 500.
                left = mCropImageView.getOriBitmap().getHeight() - result.getCropRect().height() - result.getCropRect().top;
                top = result.getCropRect().left;
            }

            // Width, height and rotation are sent as reported, untouched by the mapping above, and
            // every value goes as a decimal string.
            mPhotoRequest.cropper(photoKey, String.valueOf(left),String.valueOf(top),String.valueOf(result.getCropRect().width()),String.valueOf(result.getCropRect().height()), String.valueOf(result.getRotation()));
        } else {
            // A failed crop hides the dim view and keeps the screen open, so the user can try to
            // save again.
            mViewProgress.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Error_Message_TryNow) + "\n" + result.getError().getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // Reapply the saved crop box now that the image has loaded; a failed load shows the error
        // and closes the screen.
        if (error != null) {
            mViewProgress.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Error_Message_TryNow) + "\n" + error.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (oriCropRect!=null) {
            mCropImageView.setCropRect(oriCropRect);
        }
        mViewProgress.setVisibility(View.GONE);
    }

    //----- PhotoRequest Delegate -----//
    //---------------------------------//
    @Override
    public void didPhotoRequest_Error(PhotoRequest photoRequest, int errorCode, String errorMsg, int cmsRespCode, int totalRecord, ETConnection.ConnectionErrorType connErrType, int connStatusCode) {
        // When isForceReLogin returns true nothing more happens here, and the dim view is left as
        // it is.
        if (!GeneralHelper.isForceReLogin(CropPhotoActivity.this, connErrType, connStatusCode)) {
            // Error code 5 ends the screen. It closes after the user confirms the alert when there
            // is a message, or at once when there is none.
            if (errorCode == 5) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                };

                if (errorMsg != null && !errorMsg.isEmpty()) {
                    AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorMsg, connErrType, this, photoRequest, errorCode, connStatusCode), onClickListener);
                } else {
                    onClickListener.onClick(null);
                }
            } else {
                // Any other error hides the dim view and shows an alert with no action, leaving
                // the screen open.
                mViewProgress.setVisibility(View.GONE);
                AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorMsg, connErrType, this, photoRequest, errorCode, connStatusCode), null);
            }
        }
    }

    /**
     * This screen acts only on the crop data and cropper callbacks; the list and hide-or-show
     * results are ignored.
     */
    @Override
    public void didPhotoRequest_GetListFinished(ArrayList<Photo> photoArrayList) {

    }

    @Override
    public void didPhotoRequest_CropperFinished(final String errorMsg) {
        // The screen returns RESULT_OK even when a message comes back. With a message, it closes
        // only when the alert's button is pressed.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CropPhotoActivity.this.setResult(Activity.RESULT_OK);
                CropPhotoActivity.this.finish();
            }
        };

        if (errorMsg==null || errorMsg.isEmpty()) {
            onClickListener.onClick(null);
        } else {
            (new SingolAlertView(this)).setTitle(R.string.Activity_Msg_Alert_Title).addMessage(errorMsg).addButton(R.string.Confirm, onClickListener).show(this);

        }
    }

    @Override
    public void didPhotoRequest_GetCropDataFinished(final String x, final String y, final String width, final String height, final String errorMsg) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the four values counts as missing when it is null, empty or the text
                // null, and one missing value leaves oriCropRect null.
                if (x == null || x.isEmpty() || x.equals("null") || y == null || y.isEmpty() || y.equals("null") || width == null || width.isEmpty() || width.equals("null") || height == null || height.isEmpty() || height.equals("null")) {
                    //do nothing.
                }
                else {
                    // The server sends a position and a size, while Rect takes edges. For example,
                    // x 50, y 20, width 200 and height 200 give Rect(50, 20, 250, 220).
                    oriCropRect = new Rect(Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(x)+Integer.valueOf(width), Integer.valueOf(y)+Integer.valueOf(height));
                }
                // The image load starts only from here, so onSetImageUriComplete always sees
                // oriCropRect already decided.
                mCropImageView.setImageUriAsync(Uri.parse(imageUri));
            }
        };

        // With a message, both the crop box and the image load wait until the user presses the
        // alert's button.
        if (errorMsg==null || errorMsg.isEmpty()) {
            onClickListener.onClick(null);
        } else {
            (new SingolAlertView(this)).setTitle(R.string.Activity_Msg_Alert_Title).addMessage(errorMsg).addButton(R.string.Confirm, onClickListener).show(this);

        }
    }

    @Override
    public void didPhotoRequest_SetHideOrShowPhotoFinished(String photoRequest) {

    }
    //----- End PhotoRequest Delegate -----//
    //-------------------------------------//
}
