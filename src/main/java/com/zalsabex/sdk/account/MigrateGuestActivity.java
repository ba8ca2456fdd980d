/*
 * Imports a guest account's uid and password from a file in a storage directory the user picks, on
 * Android 11 and up. onCreate opens the system directory picker. When a tree is chosen,
 * onActivityResult takes persistent permission on it, and doMigrateGuest scans the tree's
 * top-level files for one named after the integer app id or the guest file name from
 * MigrateGuestUtil. The file's JSON is parsed by strToMap, and the uid and password found under
 * the current environment's keys are stored through AccountManagerHelper. Each path sets a result
 * intent carrying a SafRet code, and the activity finishes after handling the picker result.
 */
package com.zalsabex.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

import com.zalsabex.sdk.cache.AccountManagerHelper;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(Build.VERSION_CODES.R)
public class MigrateGuestActivity extends Activity {
    /**
     * Must equal the key that MigrateGuestUtil.mapToStr writes, so files built by
     * convertToGuestDat parse here.
     */
    private static final String GUEST_ACCOUNT_INFO_JSON_KEY = "guest_account_info";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Choose a directory using the system's file picker.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:com.ixtefen.msdk");
        // The URI only sets where the picker starts, and the user may choose another directory.
        requestSAFPermission(uri);
    }

    /**
     * Get user authorization
     *
     * @param pickerInitialUri Give the path to open by default, different designated paths will lead to different display details
     */
    private void requestSAFPermission(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, MigrateGuestUtil.SAF_OPEN_TREE_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A different request code, a cancelled picker or missing result data are all reported as
        // SAF_PERMISSION_REFUSED.
        if (MigrateGuestUtil.SAF_OPEN_TREE_CODE == requestCode && resultCode == RESULT_OK && resultData != null) {
            // Uri Example from user
            // content://com.android.externalstorage.documents/tree/primary%3Abeetalk%2Fsdcard%2Fsdk%2F192
            Uri treeUri = resultData.getData();
            if (treeUri == null) {
                BBLogger.e("treeUri is null");
                setMigrateResult(MigrateGuestUtil.SAF_PERMISSION_REFUSED);
                finish();
            } else {
                // Grant write and long-term read-write permissions
                int takeFlags = resultData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                // Taking persistable permission keeps access to the chosen tree across device
                // restarts.
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                doMigrateGuest(treeUri);
                // doMigrateGuest runs synchronously and has already set the result when finish is
                // called.
                finish();
            }
        } else {
            BBLogger.e("onActivityResult do not grant SAF permission from user");
            setMigrateResult(MigrateGuestUtil.SAF_PERMISSION_REFUSED);
            finish();
        }
    }

    /**
     * Results: no tree document or an empty listing gives SAF_PERMISSION_REFUSED; the first
     * matching file with both values gives SAF_WRITE_SUCCESS with the tree URI; anything else
     * gives SAF_WRITE_FAILED. Only the top level of the tree is listed, not subdirectories.
     */
    private void doMigrateGuest(@NonNull Uri treeUri) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
        if (documentFile == null) {
            BBLogger.e("documentFile is null");
            setMigrateResult(MigrateGuestUtil.SAF_PERMISSION_REFUSED);
            return;
        }

        DocumentFile[] documentFiles = documentFile.listFiles();
        if (documentFiles.length <= 0) {
            BBLogger.e("documentFiles do not contain element");
            setMigrateResult(MigrateGuestUtil.SAF_PERMISSION_REFUSED);
            return;
        }

        boolean success = false;
        // Example: with app id 123, a file named "guest123.dat" matches, as does any other file
        // whose name contains "123".
        String appId = Helper.getIntegerAppId(this).toString();
        String guestFileName = MigrateGuestUtil.getGuestAccountFileName();

        for (DocumentFile item : documentFiles) {
            // There may be more than one *.dat files in sdcard
            BBLogger.d("guestDatFile name is : " + item.getName());
            if (!item.isFile() || item.getName() == null
                    || !(item.getName().contains(appId) || item.getName().equals(guestFileName))) {
                continue;
            }
            BufferedReader bufferedReader = null;
            ParcelFileDescriptor pfd = null;
            try {
                pfd = getContentResolver().openFileDescriptor(item.getUri(), "r");
                FileDescriptor fileDescriptor = pfd.getFileDescriptor();
                bufferedReader =
                        new BufferedReader(new InputStreamReader(new FileInputStream(fileDescriptor)));
                StringBuilder strBuilder = new StringBuilder();
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    strBuilder.append(line);
                }
                String str = strBuilder.toString();

                // strToMap returns an empty or partial map on malformed JSON, which then shows up
                // below as a missing uid or password.
                Map<String, String> map = strToMap(str);
                String strUidKey = AccountManagerHelper.getInstance().getGuestUidKey();
                String strPwdKey = AccountManagerHelper.getInstance().getGuestPasswordKey();

                String strUid = map.get(strUidKey);
                String strPwd = map.get(strPwdKey);
                // The first matching file that lacks either value ends the scan with
                // SAF_WRITE_FAILED, and later files are not tried.
                if (TextUtils.isEmpty(strUid) || TextUtils.isEmpty(strPwd)) {
                    BBLogger.e("strUid or strPwd is null");
                    setMigrateResult(MigrateGuestUtil.SAF_WRITE_FAILED);
                    return;
                } else {
                    // A non-numeric uid throws NumberFormatException, which the generic catch
                    // turns into SAF_WRITE_FAILED before the loop moves on to the next file.
                    long longUid = Long.parseLong(strUid);
                    AccountManagerHelper.getInstance().putGuestInfo(longUid, strPwd);
                    BBLogger.i("doMigrateGuest success");
                    success = true;
                    setMigrateResult(MigrateGuestUtil.SAF_WRITE_SUCCESS, treeUri.toString());
                    return;
                }
            } catch (IOException e) {
                setMigrateResult(MigrateGuestUtil.SAF_WRITE_FAILED);
                e.printStackTrace();
            } catch (Exception e) {
                setMigrateResult(MigrateGuestUtil.SAF_WRITE_FAILED);
                BBLogger.e(e);
            } finally {
                // Runs for every matching file, including after the early returns, so the reader
                // and the descriptor are closed each time.
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (pfd != null) {
                        pfd.close();
                    }
                } catch (IOException e) {
                    BBLogger.e(e);
                }
            }
        }

        // Reached when no file matched or every matching file threw. A later setResult replaces an
        // earlier one, so this outcome is what the caller sees.
        if (!success) {
            setMigrateResult(MigrateGuestUtil.SAF_WRITE_FAILED);
        }
    }

    /**
     * Reads the object under the guest account key and copies each entry through getString, so
     * numeric values come back as text. A JSONException logs and returns whatever was collected so
     * far.
     */
    private Map<String,String> strToMap(String str) {
        Map<String, String> returnMap = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(str);
            JSONObject guestAccountJson = jsonObject.getJSONObject(GUEST_ACCOUNT_INFO_JSON_KEY);
            Iterator<String> itr = guestAccountJson.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                String value = guestAccountJson.getString(key);
                returnMap.put(key,value);
            }

        } catch (JSONException e) {
            BBLogger.e(e);
        }

        return returnMap;
    }

    private void setMigrateResult(@MigrateGuestUtil.SafRet int ret) {
        setMigrateResult(ret, null);
    }

    /**
     * The result code is always MIGRATE_GUEST_REQUEST_REQ_CODE. The caller reads the outcome from
     * KEY_SAF_PERMISSION_RET and, on success only, the tree URI from KEY_SAF_REQ_URI.
     */
    private void setMigrateResult(@MigrateGuestUtil.SafRet int ret, String uriStr) {
        Intent intent = new Intent();
        intent.putExtra(MigrateGuestUtil.KEY_SAF_PERMISSION_RET, ret);
        if (!TextUtils.isEmpty(uriStr)) {
            intent.putExtra(MigrateGuestUtil.KEY_SAF_REQ_URI, uriStr);
        }

        setResult(MigrateGuestUtil.MIGRATE_GUEST_REQUEST_REQ_CODE, intent);
    }
}
