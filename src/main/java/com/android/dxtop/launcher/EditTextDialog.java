package com.android.dxtop.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

public class EditTextDialog {
	/**
	 * Case-insensitive match for text that starts with a recognised scheme; matching text is
	 * stored unchanged.
	 */
	private static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile(
            "(?i)" + // switch on case insensitive matching
            "(" +    // begin group for schema
            "(?:http|https|file):\\/\\/" +
            "|(?:inline|data|about|content|javascript):" +
            ")" +
            "(.*)" );
	
	static final int DEFAULT = 0;
	static final int WEB = 1;
	
	private int mType = DEFAULT;
	private TextView mInputTitle;
	private EditText mInput;
	private String mDefaultText;
	private String mOption;
	
	OptionsActivityV2 mOptionsActivity;
	
	public EditTextDialog(OptionsActivityV2 activity, int dialogTitle, 
	int inputTitle, String optionName, String defaultText, int type){
		mOptionsActivity = activity;
		mOption = optionName;
		mDefaultText = defaultText;
		mType = type;
		createDialog(dialogTitle, inputTitle);
	}
	
	private void addHttpIfNone(){
		String t = mInput.getText().toString();
		if( 0 < t.length() && 
			!ACCEPTED_URI_SCHEMA.matcher(t).matches()){
			int i = t.indexOf(':');
			int j = t.indexOf(' ');
			if( i==-1 && j==-1){
				//hasn't scheme, so add http://
				mInput.setText("http://" + t);
			}
		}
	}
	
	private void createDialog(int dialogTitle, int inputTitle){
		
		// Relies on Launcher.thisInstance already existing, since its inflater builds the view.
		LayoutInflater factory = Launcher.thisInstance.mInflater;
        View textEntryView = factory.inflate(R.layout.edit_text_dialog, null);

        mInputTitle = (TextView) textEntryView.findViewById(R.id.edit_text_box_title);
        mInputTitle.setText(inputTitle);
        mInput = (EditText) textEntryView.findViewById(R.id.edit_text_box);
        if(mType == WEB){
        	mInput.setText(getCurrentHomepage());
        	// In WEB mode the stored value replaces the defaultText passed in.
        	mDefaultText = mInput.getText().toString();
        	mInput.setSingleLine();
        	mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        } else {
        	mInput.setText(mDefaultText);
        }
        
        AlertDialog.Builder textAlert = new AlertDialog.Builder(mOptionsActivity);
        textAlert.setTitle(dialogTitle);
        textAlert.setCancelable(true);
        textAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
        });
        textAlert.setNegativeButton(R.string.cancel_action,
              new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  // Cancel text entry. Don't update anything.
                  dialog.dismiss();
              }
        });
        textAlert.setPositiveButton(R.string.ok_action,
              new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  // Save text
            	  saveNewText();
              }
        });
        textAlert.setView(textEntryView);
        textAlert.create().show();
	}

	
	/**
	 * Writes the field's text under mOption; commit writes synchronously.
	 */
	private void saveNewText(){
		SharedPreferences.Editor editor = 
			PreferenceManager.getDefaultSharedPreferences(mOptionsActivity).edit();
		
		if(mType == WEB){
			// The empty entry is replaced before addHttpIfNone runs, so the default homepage also
			// gets a scheme if it lacks one.
			if(mInput.getText().toString().equals("")){
				mInput.setText(mOptionsActivity.getResources().
						getString(R.string.dial_bar_default_browser_homepage));
			}
			addHttpIfNone();
		}
		
		editor.putString(mOption, mInput.getText().toString());
		editor.commit();
	}
	
	private String getCurrentHomepage(){
		return PreferenceManager.getDefaultSharedPreferences(mOptionsActivity)
			.getString(mOption,
					mOptionsActivity.getResources().getString(R.string.dial_bar_default_browser_homepage));
	}
	
}
