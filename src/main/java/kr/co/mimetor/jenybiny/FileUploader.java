/*
 * Lets a page in a WebView upload a picked or captured image to a server URL and receive the
 * server's reply in JavaScript. openCamera stores the upload URL and launches a chooser. Given the
 * chosen URI, startUpload resolves a file path and extension, shows a progress dialog and posts
 * the content as form data through the shared Volley queue. On success the reply is handed to the
 * page's byapps_fileChooser_callback and the URL is cleared; on failure a network error message is
 * shown. One instance is shared, so getInstance must be called with the current activity and
 * WebView, which the callbacks read when they run.
 */
package kr.co.mimetor.jenybiny;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileUploader {
    /**
     * Static, so the activity given to the latest getInstance call is the one every method and
     * callback uses.
     */
    private static Activity activity;
    private static FileUploader instance;
    /**
     * Set by openCamera and used as the POST target; null after clearUploadUrl.
     */
    private String uploadUrl;
    /**
     * Created in startUpload before each upload and dismissed by either Volley callback, so
     * uploadFile must run only after startUpload has set it.
     */
    private Dialog progressDialog;
    private MessageDialog alertDialog;
    private WebView webView;

    private FileUploader(Activity act) {
        activity = act;
    }

    public static final FileUploader getInstance(Activity act, WebView wv) {
        // The activity and the WebView are replaced on every call, so the callback reaches the
        // page that asked.
        activity = act;
        if (instance == null) {
            instance = new FileUploader(act);
        }
        instance.webView = wv;
        return instance;
    }

    public final void clearUploadUrl() {
        this.uploadUrl = null;
    }

    /**
     * The content is read here, before the request is queued, so getParams only hands back the
     * prepared string.
     */
    @SuppressLint("NewApi")
    private void uploadFile(File file, final String type) {
        final String fileData;
        // Values that are already http or https URLs are sent as plain text (a File keeps one
        // slash after the scheme: the second is put back). Anything else is sent as Base64 of the
        // file's bytes.
        if(file.toString().startsWith("https:") == true || file.toString().startsWith("http:") == true) {
            fileData = file.toString().replaceFirst(":/", "://");
        } else {
            fileData = this.encodeFileToBase64(file);
        }

        StringRequest postRequest = new StringRequest(Request.Method.POST, uploadUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // evaluateJavascript exists only from API 19 (KitKat), so older releases run the
                // callback through a javascript: URL. JSONObject.quote turns the reply into a
                // JavaScript string literal, e.g. ok"1 becomes "ok\"1".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.loadUrl("javascript:byapps_fileChooser_callback(" + JSONObject.quote(response) + ");");
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript("byapps_fileChooser_callback(" + JSONObject.quote(response) + ")", null);
                        }
                    });
                }
                // The upload URL is cleared only after a successful response. After an
                // error it stays set.
                clearUploadUrl();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Shows the network error text; the callback passed here opens a dialog with the
                // message it is given.
                ToastHelper.show(activity, activity.getString(R.string.network_error), new ToastHelper.Callback() {
                    @Override
                    public void onMessage(Context context, String message) {
                        showAlert(context, message);
                    }
                });

            }

        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            // Volley form-encodes these into the body, matching the Content-Type set in
            // getHeaders; type is the extension from getFileExtension, such as "jpg".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("type", type);
                params.put("data", fileData);
                params.put("byapps_core_ver", "6.1.2");
                return params;
            }
        };
        VolleyHelper.getInstance(activity).getRequestQueueInstance().add(postRequest);
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks, e.g. a 3000-byte file in reads of
     * 1024, 1024 and 952 bytes, then encodes it as one line with NO_WRAP.
     */
    public String encodeFileToBase64(File file) {
        String encodedBase64 = "";
        FileInputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {

            inputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int count = 0;
            while ((count = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, count);
            }

            byte[] data = byteArrayOutputStream.toByteArray();
            encodedBase64 = Base64.encodeToString(data, Base64.NO_WRAP);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // If the file could not be opened, inputStream is still null, close throws and the
            // method returns null; a read failure after opening returns "" instead.
            try {
                inputStream.close();
                byteArrayOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return encodedBase64;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private File getFileFromUri(Uri uri) {
        String path = "";
        // A document URI carries an id such as "image:42"; the part after the colon, "42", is
        // looked up as an _ID in the external images table, so this branch only resolves images.
        if (uri.getPath().contains(":")) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String id = split[1];

            String[] column = {MediaStore.Images.Media.DATA};
            final String selection = MediaStore.Images.Media._ID + "=?";
            final String[] selectionArgs = new String[] { id };
            Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, selection, selectionArgs, null);
            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();

        } else {
            String[] column = {MediaStore.Images.Media.DATA};
            // A plain content URI is queried for its DATA column directly; any other scheme, such
            // as file, uses the URI's path as is.
            if (uri.getScheme().equalsIgnoreCase("content")) {
                Cursor cursor = activity.getContentResolver().query(uri, column, null, null, null);
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    path = cursor.getString(column_index);
                }
                cursor.close();
            } else {
                path = uri.getPath();
            }
        }

        return new File(path);
    }

    public String getFileExtension(Uri uri) {
        ContentResolver contentResolver = activity.getContentResolver();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // Maps the resolver's MIME type to an extension. "jpeg" is shortened to "jpg", so
        // image/jpeg uploads with type "jpg".
        // Without a type (a file URI) the URI's own extension is used.
        String ext = mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(uri));
        if (ext == null) ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if ( ext.equals("jpeg") ) {
            ext = "jpg";
        }
        return ext;
    }

    /**
     * Keeps the URL until clearUploadUrl is called after a successful upload.
     */
    public final void openCamera(String uploadUrl) {
        this.uploadUrl = uploadUrl;

        // The chooser offers gallery picking with the camera as an additional option; the result
        // reaches the activity's onActivityResult with request code 10002.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("return-data", true);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.uploadUrl);

        Intent pickIntent = new Intent();
        pickIntent.setAction(Intent.ACTION_PICK);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(pickIntent, activity.getString(R.string.file_choose));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});
        activity.startActivityForResult(chooserIntent, 10002);
    }

    /**
     * The dialog is kept in a field so its button can dismiss it; each call replaces the previous
     * one.
     */
    public void showAlert(Context context, String message) {
        this.alertDialog = new MessageDialog(context, context.getString(R.string.app_name), message, "", Gravity.CENTER, context.getString(android.R.string.yes), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        this.alertDialog.show();
    }

    /**
     * A null URI returns without showing a dialog or sending anything. Otherwise the file and type
     * are resolved first, then the progress dialog is shown, then the upload starts.
     */
    public final void startUpload(Uri uri) {
        if(uri == null) {
            return;
        }
        File file = getFileFromUri(uri);
        String type = getFileExtension(uri);

        // Rebuilt on every call from the progress_circle layout; the Volley callbacks dismiss
        // whichever dialog is current.
        progressDialog = new Dialog(activity, R.style.NewDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.progress_circle, null);
        progressDialog.setContentView(view);
        progressDialog.show();

        uploadFile(file, type);
    }
}
