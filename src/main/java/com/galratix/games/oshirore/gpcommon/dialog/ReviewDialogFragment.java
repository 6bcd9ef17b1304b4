/*
 * Shows a two-button prompt whose text comes from the fragment arguments. newInstance puts the
 * message in the argument Bundle and onCreateDialog reads it back from there. The positive button
 * sets the review value to 1 in PreferenceDataManager, stores it, and then opens the app's store
 * page with an ACTION_VIEW intent. The negative button only dismisses.
 */
package com.galratix.games.oshirore.gpcommon.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galratix.games.oshirore.gpcommon.PreferenceDataManager;

public class ReviewDialogFragment extends DialogFragment {
    private static final String TAG = ReviewDialogFragment.class.getSimpleName();

    private static final String ARG_MESSAGE = "message";

    public static ReviewDialogFragment newInstance(String message) {
        ReviewDialogFragment fragment = new ReviewDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on newInstance having set the arguments; a fragment made with the bare
        // constructor has no Bundle here.
        final String message = getArguments().getString(ARG_MESSAGE);

        Dialog dialog = new AlertDialog.Builder(getActivity())
            .setMessage(message)
            .setPositiveButton("評価する", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();

                    // The value is set before store is called, so the stored data includes it
                    // before the store page opens.
                    PreferenceDataManager.getInstance().setReview(1);
                    PreferenceDataManager.getInstance().store(getActivity());

                    //マーケットに遷移・評価処理
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galratix.games.oshirore&hl=ja"));
                    getActivity().startActivity(intent);
                }
            })
            .setNegativeButton("今は評価しない", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            })
                .create();

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing on every pause means the prompt is not shown again when the host resumes.
        dismiss();
    }
}
