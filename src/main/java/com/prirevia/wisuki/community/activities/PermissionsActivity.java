/*
 * Requests runtime permissions on behalf of another activity and reports the outcome through its
 * result code. startActivityForResult packs the permission names into the intent. onCreate either
 * asks the system or finishes at once when nothing is missing, and onRequestPermissionsResult
 * turns the system's answer into the result.
 */
package com.prirevia.wisuki.community.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.prirevia.wisuki.community.util.PermissionsChecker;

/**
 * Screenless activity that asks for the permissions passed in EXTRA_PERMISSIONS and finishes with
 * PERMISSIONS_GRANTED when all of them are granted, or RESULT_CANCELED otherwise.
 */
public class PermissionsActivity extends AppCompatActivity {

    /**
     * Value 1, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so callers must compare
     * against this constant.
     */
    public static final int PERMISSIONS_GRANTED = 1;

    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final String EXTRA_PERMISSIONS = "com.stylingandroid.permissions.EXTRA_PERMISSIONS";

    public static void startActivityForResult(Activity activity, int requestCode, String[] permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        // The caller's requestCode comes back with the result; PERMISSION_REQUEST_CODE is only
        // used for the system prompt.
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the request is already on screen.
        if (savedInstanceState != null) {
            return;
        }
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (new PermissionsChecker(this).lacksPermissions(permissions)) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        } else {
            setResult(PERMISSIONS_GRANTED);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starting from the array length makes an empty result, as when the prompt is interrupted,
        // count as refused; [GRANTED, DENIED] also ends false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        setResult(granted ? PERMISSIONS_GRANTED : RESULT_CANCELED);
        finish();
    }
}
