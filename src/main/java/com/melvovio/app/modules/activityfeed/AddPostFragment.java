/*
 * Lets a user write a post for an event, optionally with a photo from the camera or the gallery,
 * and submits it through ActivityFeedRequest.addPost. Both photo sources end in the single file
 * from getPath: the camera writes there directly, and a gallery pick is copied there. setBitmap
 * then downsamples and rewrites that file before showing it as a preview. Runtime permission
 * answers come back through onRequestPermissionsResult, which restarts the chosen intent. The post
 * action sends the text, that file and the eventid, sessionid and parentpostid arguments, and
 * onDestroy removes the file.
 */
package com.melvovio.app.modules.activityfeed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AddPostFragment extends BaseFragment {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final int CODE_CAMERA = 0;
    private final int CODE_GALLERY = 1;
    /**
     * Menu item id of the post action.
     */
    private final int POST = 31;

    private View bottombar;
    private ImageView icon;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu runs and the post action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // SHOW_AS_ACTION_ALWAYS keeps the post action in the action bar instead of the overflow
        // menu.
        menu.add(0, POST, 0, Localization.getStringByName(getActivity(), "activityfeed_action_post", R.string.post)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case POST:
                post();
                break;
            default:
                break;
        }
        // The post item is handled above, but super is still called, so the return value always
        // comes from the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null){
            v = inflater.inflate(R.layout.fragment_add_post, container, false);
        } else {
            if (v.getParent() != null)
                ((ViewGroup)v.getParent()).removeView(v);
            retained=true;
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Localization.setText(getView(), R.id.onyourmind, "activityfeed_label_on_your_mind", R.string.Whats_on_your_mind);
        // View lookups and listeners are set up only on first creation, because a retained view
        // already has them.
        if (!retained){
            icon =          (ImageView) getView().findViewById(R.id.icon);
            image =         (ImageView) getView().findViewById(R.id.image);
            takePicture =   (ImageView) getView().findViewById(R.id.takePicture);
            text =          (TextView)  getView().findViewById(R.id.text);
            bottombar =                 getView().findViewById(R.id.bottombar);

            // The poster's avatar appears only for a logged-in user whose attendee record has an
            // imageurl; otherwise the icon keeps the visibility set in the layout.
            if (UserModule.isLoggedIn(getActivity())) {
                TCObject attendee = DB.getFirstObject("attendees", "id", UserModule.getAttendeeId(getActivity()));
                if(attendee.has("imageurl")){
                    icon.setVisibility(View.VISIBLE);
                    new FastImageLoader(getActivity()).DisplayImage(attendee.get("imageurl"), icon);
                }
            }


            bottombar.setBackgroundColor(LO.getLo("navbarColor"));

            takePicture.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_camera, LO.getLo("navigationColor")));
            takePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePicture();
                }
            });
        }


    }

    private ProgressDialog dialog;
    public void takePicture(){
        // Item order matters: index 0 is the camera and index 1 the gallery, matching the switch
        // below.
        CharSequence[] items = {Localization.getStringByName(getActivity(), "activityfeed_action_take_picture", R.string.takepic),
                                Localization.getStringByName(getActivity(), "activityfeed_action_open_gallery", R.string.opengallery)};
        new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                camera();
                                break;
                            case 1:
                                gallery();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Sends the post and blocks the screen with a non-cancelable dialog until ActivityFeedRequest
     * reports back.
     */
    public void post(){
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
        dialog.setCancelable(false);
        dialog.show();

        // kill keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so it does not stay open when the screen closes after a successful
        // post.
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

        // The request receives the eventid, sessionid and parentpostid arguments, plus the current
        // text and the getPath file, all read at the moment post is called.
        ActivityFeedRequest.addPost(getActivity(), new ActivityFeedRequest.ActivityFeedListener() {
            @Override
            public void onSucces() {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                // On success the screen closes through the back action. On failure it stays open
                // with the text intact, so the user can try again.
                getActivity().onBackPressed();
            }

            @Override
            public void onFail() {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }

                Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong", R.string.somethingwrong), Toast.LENGTH_SHORT).show();
            }
        }, getArguments().getString("eventid"),getArguments().getString("sessionid"),getArguments().getString("parentpostid"), text.getText().toString(), new File(getPath()));
    }

    /**
     * Permission request codes, kept separate from the activity result codes so
     * onRequestPermissionsResult knows which intent to start.
     */
    private final int REQUEST_CAMERA = 64, REQUEST_GALLERY = 65;
    /**
     * When Check.hasPermissionInManifest reports false for CAMERA, the camera and external-storage
     * read grants are checked, and both are requested together if either is missing. When it
     * reports true, the intent starts at once.
     */
    private void camera() {
        if (!Check.hasPermissionInManifest(getContext(), "CAMERA")){
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                fireTakePictureIntent();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CAMERA);
            }
        } else {
            fireTakePictureIntent();
        }
    }

    /**
     * Same permission flow as camera, but it ends in the gallery picker and uses REQUEST_GALLERY.
     */
    private void gallery(){
        if (!Check.hasPermissionInManifest(getContext(), "CAMERA")){
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                fireGalleryIntent();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_GALLERY);
            }
        } else {
            fireGalleryIntent();
        }
    }

    private void fireTakePictureIntent(){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // The camera app writes the full photo straight to the getPath file instead of returning
        // it in the result data.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(getPath()) ));
        // Started on the activity with CODE_CAMERA; onActivityResult then only has to know the
        // file is ready.
        getActivity().startActivityForResult(cameraIntent, CODE_CAMERA);
    }

    private void fireGalleryIntent(){
        // Picks from MediaStore's external images, where the user's photos are; the chosen item's
        // URI comes back in the result data.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity().startActivityForResult(pickPhoto , CODE_GALLERY);
    }

    private String imagePath;
    /**
     * Lazily fixes one path per fragment instance and creates the images directory on first call.
     * For example, a clock value of 1000 gives <external storage>/images/activity_feed_1000.png,
     * and every later call returns that same path.
     */
    private String getPath(){
        if(imagePath == null){
            imagePath = Environment.getExternalStorageDirectory() + "/images/activity_feed_" + System.currentTimeMillis() + ".png";

            File file = new File (Environment.getExternalStorageDirectory() + "/images");
            file.mkdirs();
        }
        return imagePath;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_CAMERA) {
            // Only the first grant, the camera one, decides whether to continue; the storage
            // result is not checked.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fireTakePictureIntent();
            }
        } else if (requestCode == REQUEST_GALLERY){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fireGalleryIntent();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so any earlier preview and file stay as they
        // were.
        if (resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case CODE_CAMERA:
                    handleCamera();
                    break;
                case CODE_GALLERY:
                    handleGallery(data);
                    break;
            }
        }
    }

    private void handleCamera(){
        setBitmap();
    }

    /**
     * Resolves the picked URI to a file path through the MediaStore DATA column. It then copies
     * the bytes in 1024-byte chunks into the getPath file, so both photo sources end in the same
     * file.
     */
    private void handleGallery(Intent data){
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String filePath = cursor.getString(columnIndex);
        cursor.close();

        try {
            InputStream in = new FileInputStream(new File(filePath));
            OutputStream out = new FileOutputStream(new File(getPath()));
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong", R.string.somethingwrong), Toast.LENGTH_SHORT).show();
            return;
        }


        setBitmap();
    }

    private ImageView image, takePicture;
    private TextView text;

    /**
     * Decodes the file with inSampleSize 4, which shrinks each side by four, so 4000x3000 becomes
     * 1000x750. It then writes that smaller bitmap back as PNG over the same file, so the uploaded
     * image is the reduced one.
     */
    private void setBitmap(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;

        Bitmap bmp = BitmapFactory.decodeFile(getPath(), options);

        try {
            FileOutputStream out = new FileOutputStream(getPath());
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The preview shows the decoded, downsampled bitmap and becomes visible only once a photo
        // has been handled.
        image.setImageBitmap(bmp);
        image.setVisibility(View.VISIBLE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the image file when the fragment is destroyed; calling getPath here creates a
        // path if none was made yet.
        File file = new File(getPath());
        if(file.exists())
            file.delete();

    }
}
