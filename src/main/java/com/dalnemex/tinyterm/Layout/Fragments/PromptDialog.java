/*
 * Builds a configurable prompt dialog that reports the user's answer through an EventHandler.
 * Callers set text, flags and a handler through the setters, then call open; the fields are read
 * only when the framework builds the dialog, so every setter must run first. onCreateDialog
 * inflates a shared layout, reveals the input box or switch only for their flags, and adds the
 * title, message and buttons by flag. Each button click captures the input text, switch state and
 * flags in a PromptDialogResult and passes it on with YES or NO. The back key goes to onBackButton
 * and does not cancel the dialog.
 */
package com.dalnemex.tinyterm.Layout.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dalnemex.tinyterm.R;

import java.util.EnumSet;

public class PromptDialog extends DialogFragment
{
    private String mTag = "";
    private String mPromptInputHint = "";
    /**
     * Button captions stay Ok and Cancel unless replaced.
     */
    private String mPromptPositiveButtonText = "Ok";
    private String mPromptNegativeButtonText = "Cancel";

    /**
     * Must be set before open, since building the dialog calls contains on it.
     */
    private EnumSet<Flags> mFlags;
    private String mTitle = "";

    private String mMessage = "";
    private String mPromptSwitchLabel = "";
    private String mPromptSwitchOnLabel = "Yes";
    private String mPromptSwitchOffLabel = "No";
    private boolean isPassword = false;

    /**
     * Stays null unless set; button clicks then only dismiss the dialog, and back is still
     * swallowed.
     */
    private EventHandler mEventHandler=null;

    public PromptDialog()
    {
        // Retaining the instance keeps the values given to the setters, the handler included,
        // across configuration changes such as rotation, because none of them are saved in a
        // bundle.
        this.setRetainInstance(true);
    }

    public void open(FragmentActivity context)
    {
        // Showing through the support fragment manager makes the framework call onCreateDialog,
        // which reads the values set so far.
        show(context.getSupportFragmentManager(), mTag);
    }

    public void setEventHandler(EventHandler eventHandler)
    {
        mEventHandler = eventHandler;
    }

    public void setFlags(EnumSet<Flags> flags)
    {
        mFlags = flags;
    }

    public void setTag(String tag)
    {
        mTag = tag;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public void setPromptInputHint(String mPromptInputHint)
    {
        this.mPromptInputHint = mPromptInputHint;
    }

    public void setPromptInputIsPassword(boolean isPassword)
    {
        this.isPassword = isPassword;
    }

    public void setPromptSwitchLabel(String mPromptSwitchLabel)
    {
        this.mPromptSwitchLabel = mPromptSwitchLabel;
    }

    public void setPromptSwitchOnLabel(String mPromptSwitchOnLabel)
    {
        this.mPromptSwitchOnLabel = mPromptSwitchOnLabel;
    }

    public void setPromptSwitchOffLabel(String mPromptSwitchOffLabel)
    {
        this.mPromptSwitchOffLabel = mPromptSwitchOffLabel;
    }

    public void setPromptPositiveButtonText(String mPromptPositiveButtonText)
    {
        this.mPromptPositiveButtonText = mPromptPositiveButtonText;
    }

    public void setPromptNegativeButtonText(String mPromptNegativeButtonText)
    {
        this.mPromptNegativeButtonText = mPromptNegativeButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The view is inflated once so both button listeners capture it and read its controls at
        // click time.
        final View view = inflateDialogView();
        builder.setView(view);

        // Each part appears only when its flag is present; for example MESSAGE, POSITIVE_BUTTON
        // and NEGATIVE_BUTTON give a message with Ok and Cancel, and no title, input box or
        // switch.
        if(mFlags.contains(Flags.DIALOG_SHOW_TITLE))
        {
            builder.setTitle(mTitle);
        }

        if(mFlags.contains(Flags.DIALOG_SHOW_MESSAGE))
        {
            builder.setMessage(mMessage);
        }

        if(mFlags.contains(Flags.DIALOG_SHOW_POSITIVE_BUTTON))
        {
            builder
                    .setPositiveButton( mPromptPositiveButtonText, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if( mEventHandler != null )
                            {
                                // The result is built at click time, so it holds what the user
                                // typed and switched rather than the values present when the
                                // dialog opened.
                                PromptDialogResult res = createResult(view);
                                res.mButton = DialogButton.YES;
                                mEventHandler.onUserAction(res);
                            }
                        }
                    });
        }

        if(mFlags.contains(Flags.DIALOG_SHOW_NEGATIVE_BUTTON))
        {
            builder.setNegativeButton( mPromptNegativeButtonText,
                     new DialogInterface.OnClickListener()
                     {
                         @Override
                         public void onClick(DialogInterface dialog, int which)
                         {
                             if( mEventHandler != null )
                             {
                                 PromptDialogResult res = createResult(view);
                                 res.mButton = DialogButton.NO;
                                 mEventHandler.onUserAction(res);
                             }
                         }
                     });
        }

        Dialog dlg = builder.create();
        // Touching outside does not close the dialog, so the user must answer with a button or
        // back.
        dlg.setCanceledOnTouchOutside(false);

        dlg.setOnKeyListener(new Dialog.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event)
            {
                boolean rv = false;
                // Back is consumed even when there is no handler. The listener sees both key-down
                // and key-up events, so onBackButton runs on key-up only, once for one press.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    rv = true;
                    if( mEventHandler != null && event.getAction() == KeyEvent.ACTION_UP )
                    {
                        // The handler receives the dialog itself so it can dismiss it; nothing
                        // here dismisses on back.
                        mEventHandler.onBackButton(PromptDialog.this);
                    }
                }

                // Other keys return false, so the dialog keeps its normal handling of them.
                return rv;
            }
        });
        return dlg;
    }

    private PromptDialogResult createResult(View dialogView)
    {
        PromptDialogResult res = new PromptDialogResult();

        // Both controls are read even when their flags hide them, so hidden controls still report
        // their current contents.
        Switch swt = (Switch)dialogView.findViewById(R.id.prompt_switch);
        EditText input = (EditText)dialogView.findViewById(R.id.promt_input);

        // The same flag set is passed on so the handler can tell which controls were shown.
        res.mFlags = mFlags;
        res.mSwitchStatus = swt.isChecked();
        res.mInputText = input.getText().toString();
        return res;
    }

    private View inflateDialogView()
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The root is null because the builder attaches the view when the dialog is created.
        View rv = inflater.inflate(R.layout.fragment_prompt_dialog, null);

        EditText promptInputEdittext = (EditText)rv.findViewById(R.id.promt_input);
        View switchContainer = rv.findViewById(R.id.prompt_switch_container);
        TextView switchLabel = (TextView)rv.findViewById(R.id.prompt_switch_label);
        Switch promptSwitch = (Switch)rv.findViewById(R.id.prompt_switch);

        // The view is used only when the input, label and switch are all found; otherwise the
        // method returns null.
        if(promptInputEdittext != null
                && switchLabel != null
                && promptSwitch != null)
        {
            // Visibility is only ever raised to VISIBLE here, so the layout's own setting applies
            // when a flag is absent.
            if(mFlags.contains(Flags.DIALOG_SHOW_INPUT_BOX))
            {
                promptInputEdittext.setVisibility(View.VISIBLE);
            }

            if(mFlags.contains(Flags.DIALOG_SHOW_SWITCH))
            {
                switchContainer.setVisibility(View.VISIBLE);
            }

            if(isPassword)
            {
                // Both bits are needed: the password variation alone lacks the text class.
                promptInputEdittext
                        .setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }

            promptInputEdittext.setHint(mPromptInputHint);
            switchLabel.setText(mPromptSwitchLabel);
            promptSwitch.setTextOn(mPromptSwitchOnLabel);
            promptSwitch.setTextOff(mPromptSwitchOffLabel);
        }
        else
        {
            rv = null;
        }
        return rv;
    }

    public enum Flags
    {
        DIALOG_SHOW_TITLE,
        DIALOG_SHOW_MESSAGE,
        DIALOG_SHOW_INPUT_BOX,
        DIALOG_SHOW_SWITCH,
        DIALOG_SHOW_POSITIVE_BUTTON,
        DIALOG_SHOW_NEGATIVE_BUTTON
    }

    /**
     * YES comes from the positive button and NO from the negative one.
     */
    public enum DialogButton
    {
        YES,
        NO
    }

    /**
     * The outer class fills the private fields directly, so handlers can only read a result.
     */
    public class PromptDialogResult
    {
        /**
         * Set by the click listener right after createResult returns.
         */
        private DialogButton mButton;
        private String mInputText="";
        private boolean mSwitchStatus;
        private EnumSet<Flags> mFlags;

        public DialogButton getButtonPressed()
        {
            return mButton;
        }

        public String getInputText()
        {
            return mInputText;
        }

        public boolean getSwitchStatus()
        {
            return mSwitchStatus;
        }

        public EnumSet<Flags> getFlags()
        {
            return mFlags;
        }
    }

    /**
     * onUserAction runs on a button click and onBackButton on back-key release; neither runs
     * without a handler.
     */
    public interface EventHandler
    {
        void onUserAction(PromptDialogResult res);
        void onBackButton(PromptDialog dr);
    }
}
