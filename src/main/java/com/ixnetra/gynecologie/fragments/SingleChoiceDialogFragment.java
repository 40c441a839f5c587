/*
 * Shows a dialog that lists strings as single-choice items. The titles and the initially checked
 * index come from its arguments under the DATA and SELECTED keys. Tapping an item only records its
 * index in position. Pressing the confirm button dismisses the dialog and then passes that index
 * to the listener, if one is set.
 */
package com.ixnetra.gynecologie.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixnetra.gynecologie.interfaces.DialogFragmentListener;

import java.util.List;

public class SingleChoiceDialogFragment extends DialogFragment {

    public static final String SELECTED = "selected";
    public static final String DATA = "items";
    public int position;
    /**
     * Static, so a single listener is shared by every instance, and it is still set after a
     * fragment is recreated.
     */
    static DialogFragmentListener sListener;

    public void setDialogFragmentListener(DialogFragmentListener listener) {
        sListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        getActivity().getResources();
        Bundle bundle = getArguments();

        // Create the builder
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        // Set the properties
        dialog.setTitle("Sélectionner un chapitre");
        dialog.setPositiveButton("Valider", new PositiveButtonClickListener());

        // A missing list leaves the empty array below, so the dialog opens with no items.
        List<String> items = (List<String>) bundle.get(DATA);
        // Bundle.getInt gives 0 when the key is absent, so the first item is checked by default.
        position = bundle.getInt(SELECTED);

        CharSequence[] charSequenceItems = new CharSequence[0];
        if (items != null) {
            charSequenceItems = items.toArray(new CharSequence[items.size()]);
        }

        dialog.setSingleChoiceItems(charSequenceItems, position, selectItemListener);

        return dialog.create();
    }

    DialogInterface.OnClickListener selectItemListener =
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    position = which;
                }
            };

    class PositiveButtonClickListener implements Dialog.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();

            // With no listener set, the choice is dropped once the dialog closes.
            if(sListener != null) {
                sListener.selectItem(position);
            }
        }
    }
}
