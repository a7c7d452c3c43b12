/*
 * Opens a prompt for the portrait or landscape font size of the active configuration, with the
 * current size, or "Default" when empty, as the hint. On Yes with a whole number, the size is
 * written into that configuration and saved at once. Any other input or button changes nothing.
 */
package com.dalnemex.tinyterm.Layout;

import android.support.v4.app.FragmentActivity;

import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialog;

import java.util.EnumSet;

/**
 * The emulation form's layout settings: the font size the engine draws the session with, one for
 * each orientation, kept in the active configuration.
 */
public class CenLayoutSettingsDialogManager
{
    public static void openPortraitSettings(FragmentActivity activity)
    {
        openFontSizeDialog(activity, true);
    }

    public static void openLandscapeSettings(FragmentActivity activity)
    {
        openFontSizeDialog(activity, false);
    }

    private static void openFontSizeDialog(final FragmentActivity activity, final boolean portrait)
    {
        // The configuration is read when the dialog opens, and the handler writes to that same
        // object even if another becomes active meanwhile.
        final CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
        String current = portrait ? config.getPortraitFontSize() : config.getLandscapeFontSize();

        PromptDialog dialog = new PromptDialog();
        dialog.setFlags(EnumSet.of(
                PromptDialog.Flags.DIALOG_SHOW_TITLE,
                PromptDialog.Flags.DIALOG_SHOW_INPUT_BOX,
                PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON,
                PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON));
        dialog.setTitle(portrait ? "Portrait font size" : "Landscape font size");
        dialog.setPromptInputHint(current.isEmpty() ? "Default" : current);
        dialog.setEventHandler(new PromptDialog.EventHandler()
        {
            @Override
            public void onUserAction(PromptDialog.PromptDialogResult result)
            {
                if (result.getButtonPressed() != PromptDialog.DialogButton.YES)
                    return;

                int size;
                try
                {
                    // Input is trimmed and must be a whole number: " 14 " stores "14", while
                    // "14.5" or an empty box is ignored without a message.
                    size = Integer.parseInt(result.getInputText().trim());
                }
                catch (NumberFormatException e)
                {
                    return;
                }

                if (portrait)
                    config.setPortraitFontSize(Integer.toString(size));
                else
                    config.setLandscapeFontSize(Integer.toString(size));
                // Writes the configuration's own file at once; the activity only supplies the
                // files directory.
                config.Save(activity);
            }

            @Override
            public void onBackButton(PromptDialog dialog)
            {
                // Back only closes the prompt and keeps the old size.
                dialog.dismiss();
            }
        });
        dialog.open(activity);
    }
}
