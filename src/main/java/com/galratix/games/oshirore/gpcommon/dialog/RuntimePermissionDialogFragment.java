/*
 * Tells the user that a named permission is missing and offers one button that opens the system
 * app-details screen for this package. The permission name travels through the fragment arguments
 * and is joined to fixed text to form the message. Pressing the button dismisses the dialog,
 * finishes the host activity and then starts the settings screen. There is no negative button.
 */
package com.galratix.games.oshirore.gpcommon.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

public class RuntimePermissionDialogFragment extends DialogFragment {
    private static final String TAG = RuntimePermissionDialogFragment.class.getSimpleName();

    private static final String ARG_PERMISSION_NAME = "permission_name";

    public static RuntimePermissionDialogFragment newInstance(String permissionName) {
        RuntimePermissionDialogFragment fragment = new RuntimePermissionDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PERMISSION_NAME, permissionName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The name is placed straight in front of the fixed text, so "Camera" yields a message
        // that begins with "Camera".
        final String permissionName = getArguments().getString(ARG_PERMISSION_NAME);

        Dialog dialog = new AlertDialog.Builder(getActivity())
            .setMessage(permissionName + " の権限がないので、アプリ情報の権限から設定してください。")
            .setPositiveButton("アプリ情報", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    getActivity().finish();

                    // AppInfo画面を出す
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                    // NEW_TASK starts settings in a task of its own, apart from the activity being
                    // finished.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                }
            })
            .create();

        return dialog;
    }
}
