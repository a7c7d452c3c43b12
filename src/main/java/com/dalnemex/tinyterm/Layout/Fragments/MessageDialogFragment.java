/*
 * Shows one message in a PromptDialog with only the message and the positive button turned on;
 * openDialog builds, fills and opens it in one call.
 */
package com.dalnemex.tinyterm.Layout.Fragments;

import android.support.v4.app.FragmentActivity;

import java.util.EnumSet;

/**
 * A PromptDialog that shows one message with an OK button.
 */
public class MessageDialogFragment extends PromptDialog
{
    public static void openDialog(FragmentActivity activity, String message)
    {
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setFlags(EnumSet.of(Flags.DIALOG_SHOW_MESSAGE, Flags.DIALOG_SHOW_POSITIVE_BUTTON));
        dialog.setMessage(message);
        dialog.open(activity);
    }
}
