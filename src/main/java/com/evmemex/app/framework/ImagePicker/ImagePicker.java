/*
 * Lets a screen offer a photo from the system camera or a pick from the gallery through EasyImage,
 * shown in a list-style SingolAlertView, and turns the camera result into files. When the camera
 * button is pressed, the target path goes into uploadImageUrl and into a private SharedPreferences
 * entry before the capture intent starts. onActivityResult later reads that path back, from
 * preferences when the field is null, and returns it as a one-element list. The optional
 * ImagePickerListener hears which button was pressed before any intent is launched. Static helpers
 * decode a file into a Bitmap turned upright from its EXIF orientation, downsample large files,
 * and save a Bitmap as PNG.
 */
package com.evmemex.app.framework.ImagePicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.framework.alertview.SingolAlertView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;

public class ImagePicker {
    /**
     * Rebuilt each time the album button is pressed, so it picks up the current
     * canSelectFileCount; getPicker builds one only while this is still null.
     */
    public EasyImage easyImage;
    private static final int RequestCode_Album = 4002;
    public static final int RequestCode_Camera = 4001;
    /**
     * Key in the "MyImagePicker" preferences that holds the camera output path until the result is
     * handled.
     */
    public static final String SharedPreferences_ImagePicker_Url = "SharedPreferences_ImagePicker_Url";
    /**
     * These resource ids serve as button labels and also as the keys that removeButton uses to
     * drop a button.
     */
    public static int String_FromCamera = R.string.camera;
    public static int String_FromAlbum = R.string.album;
    public static int String_FromCancel = R.string.Cancel;

    public static final int Type_CameraAndAlbum = 0;
    public static final int Type_CameraOnly = 1;
    public static final int Type_AlbumOnly = 2;
    /**
     * Absolute path of the jpg the camera app is asked to write, set when the camera button is
     * pressed.
     */
    public String uploadImageUrl;
    /**
     * A value above 1 turns on multiple selection in EasyImage.
     */
    public int canSelectFileCount = 1;
    public interface ImagePickerListener {
        void didImagePickerChooseCamera(ImagePicker picker);
        void didImagePickerChooseAlbum(ImagePicker picker);
        void didImagePickerCancelled(ImagePicker picker);
    }
    public ImagePickerListener mListener;

    /**
     * Same dialog with no fragment, so the activity receives the results.
     */
    public void showAlertPicker(final android.app.Activity activity, int type, String title){
        this.showAlertPicker(activity, null, type, title);
    }

    /**
     * Both source buttons are added first, and the one that type excludes is then removed. Results
     * go to the fragment when it is non-null, and to the activity otherwise.
     */
    public void showAlertPicker(final android.app.Activity activity, final Fragment fragment, int type, String title) {
        ArrayList<String> list = new ArrayList<>();
        if (type != Type_AlbumOnly) {
            if (type == Type_CameraOnly){
                list.add(activity.getResources().getString(String_FromCamera));
            } else {
                list.add(activity.getResources().getString(String_FromCamera));
                list.add(activity.getResources().getString(String_FromAlbum));
            }
        } else {
            list.add(activity.getResources().getString(String_FromAlbum));
        }
        list.add(activity.getResources().getString(String_FromCancel));
        CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        final SingolAlertView alertView = new SingolAlertView(activity);

        //添加点击事件
        alertView.setTitle(title);
        // Order matters: notify the listener, create the folder, name the file, persist the path,
        // and only then launch the camera.
        alertView.addButton(ImagePicker.String_FromCamera, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mListener != null){
                    mListener.didImagePickerChooseCamera(ImagePicker.this);
                }
                //引叫系统相机，并且指定结果的存放地址 start
                Intent intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File pictureFilesDir = activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File textImageDir = new File(pictureFilesDir.getAbsolutePath() + File.separator + "browser-photos");
                textImageDir.mkdirs();
                // The file name is the current epoch milliseconds; a press at millisecond 1000
                // yields browser-photos/1000.jpg.
                uploadImageUrl = textImageDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";

                SharedPreferences preferences = activity.getSharedPreferences("MyImagePicker", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(SharedPreferences_ImagePicker_Url, uploadImageUrl);
                // commit writes synchronously, so the path is stored before the camera app takes
                // over. It can then be recovered in onCaptureImageResult if uploadImageUrl is
                // null.
                editor.commit();

                if (Build.VERSION.SDK_INT >= 24) {
                    File out = new File(uploadImageUrl);
                    Uri outUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", out);
                    intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
                } else {
                    intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(uploadImageUrl)));
                }
                if (fragment != null) {
                    fragment.startActivityForResult(intentPhoto, RequestCode_Camera);
                } else {
                    activity.startActivityForResult(intentPhoto, RequestCode_Camera);
                }
            }
        });
        // Photos are kept in an "ImagePicker" folder and are not copied to the public gallery.
        alertView.addButton(ImagePicker.String_FromAlbum, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    mListener.didImagePickerChooseAlbum(ImagePicker.this);
                }
                easyImage = new EasyImage.Builder(activity)
                        .setCopyImagesToPublicGalleryFolder(false)
                        .setFolderName("ImagePicker")
                        .allowMultiple(canSelectFileCount > 1)
                        .build();
                if (fragment != null) {
                    easyImage.openGallery(fragment);
                } else {
                    easyImage.openGallery(activity);
                }
            }
        });
        // Cancel is added after this step, so it always stays the last button.
        if (type == Type_AlbumOnly){
            alertView.removeButton(String_FromCamera);
        }else if (type == Type_CameraOnly){
            alertView.removeButton(String_FromAlbum);
        }
        alertView.addButton(ImagePicker.String_FromCancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    mListener.didImagePickerCancelled(ImagePicker.this);
                }
            }
        });

        MyApplication.getApplication().setIgnoreReopen(true);
        alertView.setIsList(true);
        alertView.show(activity);
    }

    /**
     * Returns true only for the five codes listed here.
     */
    public static boolean isPickerResult(int requestCode){
        int[] listRC = {34961,34962,34963,34964,34965};
        for (int rc : listRC){
            if (requestCode == rc){
                return true;
            }
        }
        return false;
    }

    /**
     * The requestCode is not consulted; the activity is used only when no instance exists yet.
     */
    public EasyImage getPicker(int requestCode, android.app.Activity activity){
        if (easyImage == null) {
            easyImage = new EasyImage.Builder(activity)
                    .setCopyImagesToPublicGalleryFolder(false)
                    .setFolderName("ImagePicker")
                    .allowMultiple(canSelectFileCount > 1)
                    .build();
        }
        return easyImage;
    }

    /**
     * Keeps the order of mediaFiles; an empty array gives an empty list.
     */
    public ArrayList<File> getPhotoFiles(MediaFile[] mediaFiles){
        ArrayList<File> arrayList = new ArrayList<>();
        for (int index = 0; index < mediaFiles.length; index++){
            arrayList.add(mediaFiles[index].getFile());
        }
        return arrayList;
    }

    /**
     * A non-OK result for either request code gives an empty list, and any other code gives null.
     * Callers can therefore tell "nothing picked" apart from "not this picker's request".
     */
    public ArrayList<File> onActivityResult(android.app.Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode_Album){
            if (resultCode != activity.RESULT_OK) {
                ArrayList<File> arrayList = new ArrayList<>();
                return arrayList;
            }else {
                return onSelectImagesFromGalleryResult(data);
            }
        }else if (requestCode == RequestCode_Camera){
            if (resultCode != activity.RESULT_OK) {
                ArrayList<File> arrayList = new ArrayList<>();
                return arrayList;
            }else {
                return onCaptureImageResult(activity);
            }
        }else{
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private ArrayList<File> onCaptureImageResult(android.app.Activity activity) {
        ArrayList<File> arrayList = new ArrayList<>();
        // Fallback for when the field is null, for example on a new instance. The key is removed
        // afterwards so a later result cannot reuse an old path.
        if (uploadImageUrl == null){
            SharedPreferences preferences = activity.getSharedPreferences("MyImagePicker", Context.MODE_PRIVATE);
            uploadImageUrl = preferences.getString(SharedPreferences_ImagePicker_Url, "");
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(SharedPreferences_ImagePicker_Url);
            editor.apply();
        }

        // The camera branch always returns exactly one file.
        arrayList.add(new File(uploadImageUrl));
        return arrayList;
    }

    /**
     * Opens a read-only descriptor through the ContentResolver and decodes it with inSampleSize
     * set to scale, where values of 1 or less mean full size. It returns null when the URI cannot
     * be opened, and the descriptor is closed in finally whether or not decoding succeeds.
     */
    private static Bitmap decodeBitmap(Context context, Uri uri, int scale) {
        AssetFileDescriptor fileDescriptor;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;

        fileDescriptor = null;
        try {
            fileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fileDescriptor == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
        } finally {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads EXIF from photoUri.getPath(), so it expects a file URI. Only the 90, 180 and 270
     * orientations map to degrees; mirrored orientations, a missing tag and any exception all give
     * 0.
     */
    public static int getRotationFromFile(Context context, Uri photoUri) {
        int rotation = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(photoUri.getPath());
            rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotation = 0;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * A rotation of 0 returns the same instance. Otherwise a new filtered bitmap is made, and a
     * 4000x3000 image turned 90 degrees comes back 3000x4000.
     */
    private static Bitmap rotate(Bitmap bitmap, int rotation) {
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    public static Bitmap getImageFromResult(Context context, File myImage) {
        Uri fileUri = Uri.fromFile(myImage);
        int maxValue = 5;
        int[] inSectionSizes = {maxValue, maxValue-2, maxValue-3, maxValue-4};
        // Decodes at full size (scale 0), then rotates by the EXIF angle so the image is upright.
        return rotate(decodeBitmap(context, fileUri, 0), getRotationFromFile(context, fileUri));
    }
    public void saveBitmap(Bitmap sharedBitmap, File outputFile) {
        FileOutputStream outStream = null;
        try {
            try {
                outStream = new FileOutputStream(outputFile.getAbsoluteFile());
                // PNG is lossless, so the quality argument has no effect.
                sharedBitmap.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, outStream);
            } catch (Exception e) {
                // Errors are printed, not thrown, so the caller cannot tell whether the file was
                // written.
                e.printStackTrace();
            }
        } finally {
            // The stream is closed even when compress fails; it is null only if opening the file
            // threw.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private ArrayList<File> onSelectImagesFromGalleryResult(Intent data) {
        return new ArrayList<>();
    }

    // 调整图片大小
    public static Object resizeImageWithSize(File newFile, int limit) {
        // Returns the same File when it is at most 1024000 bytes, a downsampled Bitmap when it is
        // larger, and null if the file is missing or decoding throws. Callers must check the
        // result with instanceof.
        try {
            if (newFile.exists()) {
                if (newFile.length() <= 1024000L) {
                    return newFile;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // First pass: only outWidth and outHeight are filled, and no pixels are allocated.
                options.inJustDecodeBounds = true;

                // Only reads the image bounds into options
                BitmapFactory.decodeFile(newFile.getPath(), options);

                int inSampleSize = 1;

                int rawWidth = options.outWidth;
                int rawHeight = options.outHeight;
                int glideBitmapSize = 2000;
                // The loop stops at the smallest step that brings both sides to 2000 or less. For
                // 4500x3000, a step of 1 gives 4500 and 2 gives 2250, both too large, while 3
                // gives 1500x1000 and stops. The decoder rounds a step like 3 down to a power of
                // two, so the actual output may be 2250x1500.
                while ((rawWidth / inSampleSize) > glideBitmapSize || (rawHeight / inSampleSize) > glideBitmapSize) {
                    inSampleSize++;
                }

                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(newFile.getPath(), options);
            }
        } catch (Exception e) {

        }
        // Reached when the file does not exist or any step above threw.
        return null;
    }

}
