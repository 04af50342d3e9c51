/*
 * Lets the user choose which action each of the three dial bar buttons triggers, through a
 * single-choice dialog. The constructor maps the tapped button's view id to dialog id 7, 8 or 9
 * and requests that dialog. onCreateDialog builds it through an inner worker, and onPrepareDialog
 * locks the launcher workspace before it appears. The worker preselects the action stored in the
 * launcher's shared preferences and writes the chosen value back under that button's key. On a
 * selection or a cancel, it unlocks the workspace, dismisses the dialog and clears the DPad-down
 * long-press code.
 */
package com.android.dxtop.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

public class DialBarButtonsDialog extends Activity {
    private Context context;
    
    /**
     * Shows the dialog at once; a view id other than the three dial buttons shows nothing.
     */
    public DialBarButtonsDialog(Context context,int viewId)
    {
    	this.context = context;
    	showDialBarButtonOptionsDialog(viewId);
    }
    
	/**
	 * Each id gets a fresh worker, so a worker's fields serve only that one dialog; any other id
	 * falls through to the Activity default.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 7:
            return new CustomizeDialBarButtonsWorker().createDialog(7);
        case 8:
        	return new CustomizeDialBarButtonsWorker().createDialog(8);
        case 9:
        	return new CustomizeDialBarButtonsWorker().createDialog(9);
        }
        return super.onCreateDialog(id);
    }


    /**
     * All three dialogs lock the workspace here; the worker's cleanup is what unlocks it again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {    
        switch (id) {
            case 7:
                // Lock the workspace while the dialog is shown.
                Launcher.thisInstance.getWorkspace().lock();
                break;

            case 8:
                // Lock the workspace while the dialog is shown.
                Launcher.thisInstance.getWorkspace().lock();
                break;

            case 9:
                // Lock the workspace while the dialog is shown.
                Launcher.thisInstance.getWorkspace().lock();
                break;
       }
    }
    
    void showDialBarButtonOptionsDialog(int buttonId) {
    	if (buttonId == R.id.left_dial_button)
            showDialog(7);
    	else if (buttonId == R.id.middle_dial_button)
    		showDialog(8);
    	else if (buttonId == R.id.right_dial_button)
    		showDialog(9);
    }
    
    class CustomizeDialBarButtonsWorker implements DialogInterface.OnCancelListener {
        private static final String LOG_TAG = "CustomizeDialBar";

        
        
        private String buttonValue;
        /**
         * Preference key the chosen value is written under; createDialog also reads the current
         * value from this key.
         */
        private String buttonAction;
        private String[] listNames;
        private String[] listValues;
        private String title;
        /**
         * Per-item flags for the left and right lists; createDialog never sets them for the middle
         * dialog.
         */
        private boolean[] validIntents;
        /**
         * Dialog id 7, 8 or 9; cleanup also passes it to dismissDialog.
         */
        private int whichDialog;
        
        private void cleanup() {
            Launcher.thisInstance.getWorkspace().unlock();

            DialBarButtonsDialog.this.dismissDialog(whichDialog);

            // also reset the DPad-down long-press state
            Launcher.LongKeyPress.keycodeDPadDown = 0;
        }

        /**
         * Names and values are parallel arrays, so the row index picks the stored value; commit
         * writes the change synchronously.
         */
        private void setNewButtonShortcut(int item) {
            SharedPreferences.Editor editor = Launcher.thisInstance.mPreferences.edit();
            editor.putString(buttonAction, listValues[item]);
            editor.commit();
            Log.d(LOG_TAG, "buttonAction = " + buttonAction +" listValues[item] = "+ listValues[item]);
        }

        /**
         * The left and right dialogs share one pair of names and values and also load validity
         * flags; the middle dialog uses its own lists.
         */
        Dialog createDialog(int id) {
        	whichDialog = id;
            switch (whichDialog) {
                case 7:
                	buttonAction = "left_dial_button_action";
                	buttonValue = Launcher.thisInstance.mPreferences.getString("left_dial_button_action","");
                    title = Launcher.thisInstance.getString(R.string.dial_bar_left_button_dialog_title);
                    listNames = Launcher.thisInstance.getResources().getStringArray(R.array.dial_bar_left_right_button_list_names);
                    listValues = Launcher.thisInstance.getResources().getStringArray(R.array.dial_bar_left_right_button_list_values);
                    
                    validIntents = DialBarLayout.getValidIntents();
                    break;

                case 8:
                	buttonAction = "middle_dial_button_action";
                	buttonValue = Launcher.thisInstance.mPreferences.getString("middle_dial_button_action","");
                    title = Launcher.thisInstance.getString(R.string.dial_bar_middle_button_dialog_title);
                    listNames = Launcher.thisInstance.getResources().getStringArray(R.array.dial_bar_middle_button_list_names);
                    listValues = Launcher.thisInstance.getResources().getStringArray(R.array.dial_bar_middle_button_list_values);
                    break;

                case 9:
                	buttonAction = "right_dial_button_action";
                	buttonValue = Launcher.thisInstance.mPreferences.getString("right_dial_button_action","");
                    title = Launcher.thisInstance.getString(R.string.dial_bar_right_button_dialog_title);
                    listNames = Launcher.thisInstance.getResources().getStringArray(R.array.dial_bar_left_right_button_list_names);    
                    listValues = Launcher.thisInstance.getResources().getStringArray(R.array.dial_bar_left_right_button_list_values);

                    validIntents = DialBarLayout.getValidIntents();
                    break;

                
            }           
            
            
            // preselect the currently stored action
            int valueItem = 0;
            // If the stored value matches no entry, the first row stays selected. For example, a
            // value equal to listValues[2] preselects the third row.
            for(int i = 0; i < listValues.length; i++){
            	if(buttonValue.equals(listValues[i])){
            		valueItem = i;
            		break;
            	}
            }

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle(title);
            alertBuilder.setCancelable(true);            
            alertBuilder.setSingleChoiceItems( new DialbarShorctutMenuAdapter(Launcher.thisInstance, android.R.layout.select_dialog_singlechoice, listNames), valueItem,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // A rejected tap leaves the dialog open with nothing stored. The id
                            // check comes first, so the middle dialog never reads validIntents,
                            // which it never sets.
                            if (whichDialog != 8 && !validIntents[item]) {
                                return;
                            }
                            // Storing before cleanup means the value is saved before the dialog is
                            // dismissed.
                            setNewButtonShortcut(item);
                            cleanup();
                        }
                    });

            AlertDialog alert = alertBuilder.create();
            // A cancel from the back key or an outside tap goes through onCancel, so the workspace
            // is unlocked in that case too.
            alert.setOnCancelListener(this);
            alert.getListView().setDividerHeight(1);
            alert.getListView().setBackgroundColor(Color.BLACK);
            return alert;
        }

        public void onCancel(DialogInterface dialog) {
            cleanup();
        }
	}
   
}
