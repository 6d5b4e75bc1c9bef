/*
 * Gets a bitmap for the app either from an image picker or from the camera, and turns it upright
 * using the EXIF orientation. pickImage and takePicture start an activity for result under private
 * request codes. The host activity must pass its results to handleActivityResult, which decodes
 * the image into `bitmap`. takePicture stores the target file in imageUri and photoPath, and
 * handleActivityResult reads them, so the same instance must handle the result. The context is
 * cast to Activity, so it must be one.
 */
package dk.dalvidex.borgerapp.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import dk.dalvidex.borgerapp.utils.AppPrefs;
import dk.dalvidex.borgerapp.utils.BitmapUtils;

public class PhotoPicker {

  /**
   * Request codes are matched in handleActivityResult; any other code returns false, leaving the
   * result to other handlers.
   */
  private static final int TAKE_PHOTO = 10001;
  private static final int PICK_PHOTO = 10002;
  private static final int ROTATED_90 = 90;
  private static final int ROTATED_180 = 180;
  private static final int ROTATED_270 = 270;

  private static final String TAG = PhotoPicker.class.getName();
  public Bitmap bitmap;
  public Context context;
  public Uri imageUri = null;
  public String photoPath;

  public PhotoPicker(Context context) {
    this.context = context;
  }

  /**
   * Returns a rotated, filtered copy and recycles the source, so the caller must drop the old
   * bitmap, as the assignments below do.
   */
  private static Bitmap rotateBitmap(Bitmap source, float angle) {
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    source.recycle();
    return result;
  }

  /**
   * If no app can handle the intent, nothing starts and nothing is reported.
   */
  public final void pickImage() {
    // Create intent to Open Image applications like Gallery, Google Photos
    Intent pickPhoto = new Intent();
    pickPhoto.setType("image/*");
    pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
    pickPhoto.addCategory(Intent.CATEGORY_OPENABLE);

    if (pickPhoto.resolveActivity(this.context.getPackageManager()) != null) {
      ((Activity) this.context).startActivityForResult(pickPhoto, PICK_PHOTO);
    }
  }

  /**
   * Opens the camera app, which writes the photo to a new file in the app's external pictures
   * folder; imageUri and photoPath point at that file for handleActivityResult.
   */
  public final void takePicture() {
    Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    // As in pickImage, nothing is started when no camera app can handle the intent.
    if (takePhoto.resolveActivity(this.context.getPackageManager()) != null) {
      File photoFile = new File(this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
          "tip_" + System.currentTimeMillis() + ".jpg");
      this.photoPath = photoFile.getAbsolutePath();
      this.imageUri = Uri.fromFile(photoFile);
      // The camera app gets a content URI for the file; imageUri keeps the file path for the result.
      takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this.context,
          this.context.getPackageName() + ".fileprovider", photoFile));
      // Lets the camera app write through the content URI into the app's own pictures folder.
      takePhoto.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      ((Activity) this.context).startActivityForResult(takePhoto, TAKE_PHOTO);
    }
  }

  /**
   * Returns true once an image stream was opened and decoded without an exception, even if reading
   * EXIF fails. Returns false for other request codes, results that are not RESULT_OK, and errors
   * while opening or decoding.
   */
  public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case TAKE_PHOTO:
      case PICK_PHOTO:
        if (resultCode == Activity.RESULT_OK) {
          Uri selectedImage;

          String filePath;

          if (requestCode == TAKE_PHOTO) {
            // The file URI saved by takePicture; its path is the real file path used for EXIF.
            selectedImage = this.imageUri;

            filePath = selectedImage.getPath();
          } else {
            // A picked image comes as a content URI. ExifInterface(String) needs a file path, so
            // the DATA column is queried for one.
            selectedImage = data.getData();

            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor =
                this.context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            filePath = null;
            if (cursor != null) {
              int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
              // columnIndex is -1 when the provider has no DATA column.
              if (cursor.moveToFirst() && columnIndex != -1) filePath = cursor.getString(columnIndex);
              cursor.close();
            }

            // When the provider gives no cursor, no row or no DATA value, the URI path is used for
            // the EXIF read instead.
            if (filePath == null) filePath = selectedImage.getPath();
          }

          try {
            InputStream imageStream;

            if (requestCode == TAKE_PHOTO) {
              // openInputStream accepts both file and content URIs, so both branches decode the
              // same way.
              imageStream = this.context.getContentResolver().openInputStream(selectedImage);
              this.bitmap = BitmapUtils.decodeSampledStream(imageStream, AppPrefs.HIGH_QUALITY_CONFIG);
            } else {
              imageStream = this.context.getContentResolver().openInputStream(selectedImage);
              this.bitmap = BitmapUtils.decodeSampledStream(imageStream, AppPrefs.HIGH_QUALITY_CONFIG);
            }
          } catch (Exception e) {
            return false;
          }

          try {
            // Orientation is read from the file at filePath, not from the stream. Example:
            // ORIENTATION_ROTATE_90 turns a 4000×3000 bitmap into 3000×4000. Other values,
            // including flips, leave it as it is.
            ExifInterface exif = new ExifInterface(filePath);
            int currentOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (currentOrientation) {
              case ExifInterface.ORIENTATION_ROTATE_90:
                this.bitmap = rotateBitmap(this.bitmap, ROTATED_90);
                break;
              case ExifInterface.ORIENTATION_ROTATE_180:
                this.bitmap = rotateBitmap(this.bitmap, ROTATED_180);
                break;
              case ExifInterface.ORIENTATION_ROTATE_270:
                this.bitmap = rotateBitmap(this.bitmap, ROTATED_270);
                break;
            }
          } catch (IOException e) {
            // the bitmap is kept unrotated
          }

          return true;
        }

        // A cancelled or failed pick leaves `bitmap` untouched.
        return false;
    }

    return false;
  }
}
