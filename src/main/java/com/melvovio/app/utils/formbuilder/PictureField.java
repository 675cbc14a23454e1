/*
 * Lets a form user attach one picture per field, either taken with the camera or copied from a
 * gallery pick, and uploads it when the form is serialised. Both sources end in one
 * external-storage file built from the field id by getPath. isComplete, delete, setBitmap and
 * uploadFile all read that file, together with the decoded image field. Tapping the picture opens
 * a chooser; before launching camera or gallery, this field is stored in the FormFragment's
 * triggeringPermissionsPictureField and runtime permissions may be requested instead. Once
 * onActivityResult receives a successful camera or gallery result, the stored file is decoded into
 * the preview.
 */
package com.melvovio.app.utils.formbuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.modules.webview.FormFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureField extends FormView implements View.OnClickListener {

    /**
     * Public request codes passed to requestPermissions, so a permission result can tell a camera
     * request (64) from a gallery request (65).
     */
    public static final int REQUEST_CAMERA = 64;
    public static final int REQUEST_GALLERY = 65;

    /**
     * Read from resources while the object is built; getContext() already works here because field
     * initialisers run after the FormView super constructor returns.
     */
    private final String REQUEST_URL = getContext().getString(R.string.photo_upload_url);
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to choose
     * handleCamera or handleGallery.
     */
    private final int CODE_CAMERA = 0;
    private final int CODE_GALLERY = 1;

    private TCObject formfield;
    private Fragment fragment;
    private TextView label;
    /**
     * Decoded preview of the stored file. A null value counts as no picture in isComplete and
     * uploadFile, even if the file is still on disk, and onClick hides the delete option.
     */
    private Bitmap image;
    private ImageView picture;

    public PictureField(Fragment fragment, TCObject field, Bundle arguments) {
        super(fragment, field, arguments);
        this.fragment = fragment;
        formfield = field;
        init();
    }

    /**
     * Inflates the layout, shows the field's "label" (empty when absent) and makes the picture
     * itself the tap target that opens the chooser.
     */
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_picture_input, this);

        label = (TextView) findViewById(R.id.label);
        label.setText(formfield.get("label", ""));
        picture = (ImageView) findViewById(R.id.picture);
        picture.setOnClickListener(this);
    }

    @Override
    public boolean isComplete() {
        // Only fields with required "yes" can be incomplete, and those need both a decoded image
        // and the file still present.
        boolean returnvalue = true;
        if (formfield.get("required", "").equals("yes")) {
            File file = new File(getPath());
            if (image == null || !file.exists()) {
                returnvalue = false;
            }
        }
        return returnvalue;
    }

    @Override
    public void setRequired() {
        // The label turns red while a required picture is missing and black otherwise.
        if (!isComplete()) {
            label.setTextColor(FormView.red);
        } else {
            label.setTextColor(Color.BLACK);
        }
    }

    @Override
    public String getJSONString() {
        // The value is whatever uploadFile returns, so building this JSON blocks on the upload. An
        // empty string means no picture; a null return leaves the "value" key out, because
        // JSONObject.put with null removes the mapping.
        JSONObject json = new JSONObject();
        try {
            json.put("formfieldid", formfield.get("id"));
            json.put("value", uploadFile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public void onClick(View v) {
        // Delete is offered only once an image exists. Item positions 0, 1 and 2 must match the
        // switch below.
        final CharSequence[] items;
        if (image == null)
            items = new CharSequence[]{Localization.getStringByName(getContext(), "form_action_take_picture", R.string.takepic), Localization.getStringByName(getContext(), "form_action_open_gallery", R.string.opengallery)};
        else
            items = new CharSequence[]{Localization.getStringByName(getContext(), "form_action_take_picture", R.string.takepic), Localization.getStringByName(getContext(), "form_action_open_gallery", R.string.opengallery), Localization.getStringByName(getContext(), "form_action_delete", R.string.delete)};
        new AlertDialog.Builder(getContext())
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                camera();
                                break;
                            case 1:
                                gallery();
                                break;
                            case 2:
                                delete();
                                break;
                        }
                    }
                }).show();
    }

    private void camera() {

        // Exact class comparison, so a subclass of FormFragment does not get the field recorded.
        if (fragment.getClass() == FormFragment.class)
            ((FormFragment) fragment).triggeringPermissionsPictureField = this;

        //Runtime permissions - camera
        if (!Check.hasPermissionInManifest(getContext(), "CAMERA")) {
            // Reached only when Check.hasPermissionInManifest returns false for "CAMERA". If
            // camera or storage access is missing, both are requested under REQUEST_CAMERA and
            // this method returns without opening the camera.
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(fragment.getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CAMERA);
                return;
            }
        }
        fireTakePictureIntent();
    }

    private void gallery() {

        if (fragment.getClass() == FormFragment.class)
            ((FormFragment) fragment).triggeringPermissionsPictureField = this;

        //Runtime permissions - camera
        if (!Check.hasPermissionInManifest(getContext(), "CAMERA")) {
            // Same check as camera(): the gallery path also requests the camera permission, tagged
            // with REQUEST_GALLERY, and returns without opening the picker.
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(fragment.getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_GALLERY);
                return;
            }
        }
        fireGalleryIntent();
    }

    public void fireTakePictureIntent() {
        // EXTRA_OUTPUT makes the camera write straight to getPath(), so handleCamera needs no
        // result data and just decodes that file. The result is delivered to the fragment's
        // activity under CODE_CAMERA.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getPath())));
        fragment.getActivity().startActivityForResult(intent, CODE_CAMERA);
    }

    public void fireGalleryIntent() {
        // Picks from the internal-storage image collection; the chosen item's URI comes back in
        // the result intent's data.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        fragment.getActivity().startActivityForResult(intent, CODE_GALLERY);
    }

    private void delete() {
        // Removes the stored file and restores the placeholder, so a required field becomes
        // incomplete again.
        File file = new File(getPath());
        if (file.exists()) {
            file.delete();
        }
        image = null;
        picture.setImageResource(R.drawable.form_picture);
    }

    private String getPath() {
        // There is one file per field id; for example, id 12 gives <external
        // storage>/MelvoVio/form12.png. A new photo for the same field overwrites the earlier one.
        return Environment.getExternalStorageDirectory() + "/MelvoVio/form" + formfield.get("id") + ".png";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored and leave any earlier picture in place.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CODE_CAMERA:
                    handleCamera();
                    break;
                case CODE_GALLERY:
                    handleGallery(data);
                    break;
            }
        }
    }

    private void handleCamera() {
        setBitmap();
    }

    /**
     * Resolves the picked URI to a file path through the DATA column, then copies the bytes into
     * getPath() so gallery and camera pictures end up in the same place.
     */
    private void handleGallery(Intent data) {
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = fragment.getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String filePath = cursor.getString(columnIndex);
        cursor.close();

        try {
            InputStream in = new FileInputStream(new File(filePath));
            OutputStream out = new FileOutputStream(new File(getPath()));

            // Copies in 1024-byte chunks until read returns -1. Any copy error is only printed,
            // and setBitmap still decodes whatever file exists.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBitmap();
    }

    private void setBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves both dimensions, so a 4000x3000 photo decodes as 2000x1500. If
        // decoding fails, image becomes null and the field counts as empty.
        options.inSampleSize = 2;
        image = BitmapFactory.decodeFile(getPath(), options);
        picture.setImageBitmap(image);
    }

    private String uploadFile() {
        // Returns "" when there is nothing to send, null when the request throws, and otherwise
        // the whole response body as text.
        String returnValue = null;

        File file = new File(getPath());
        if (image == null || !file.exists()) {
            returnValue = "";
        } else {
            try {
                // Sends the file as a multipart part named "file" in a POST to REQUEST_URL, using
                // a new client for each call.
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("file", new FileBody(file));
                HttpPost post = new HttpPost(REQUEST_URL);
                post.setEntity(entity);
                HttpClient client = new DefaultHttpClient();
                HttpResponse httpresponse = client.execute(post);
                returnValue = EntityUtils.toString(httpresponse.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

}
