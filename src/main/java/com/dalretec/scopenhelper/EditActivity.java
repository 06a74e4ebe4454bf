/*
 * A form for adding or editing an account entry with a name, user and password. If the static
 * editData is set, the form is filled from it and that same object is changed in place and then
 * saved; otherwise a new Data is built and added to the helper. The button also unbinds the
 * service started in onCreate (as onDestroy does when the screen is left with back), closes the
 * screen and clears editData so the next launch starts empty.
 */
package com.dalretec.scopenhelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.dalretec.scopenhelper.core.CommonObj;
import com.dalretec.scopenhelper.core.Data;

public class EditActivity extends Activity {
	private EditText mNameView;
	private EditText mUserView;
	private EditText mPassView;
	
	/**
	 * Set by the caller to edit an entry; null means a new entry is created.
	 */
	public static Data editData=null;
	
	private CommonObj commonObj=new CommonObj(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		// Started here so that getScOpenHelper can return the helper by the time the button is
		// pressed.
		commonObj.startService();

		mNameView = (EditText) findViewById(R.id.nameField);
		mUserView = (EditText) findViewById(R.id.userField);
		mPassView = (EditText) findViewById(R.id.passwdField);
		
		if(editData!=null){
			mNameView.setText(editData.getName());
			mUserView.setText(editData.getUser());
			mPassView.setText(editData.getPass());
		}
		
		findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Data data;
				if(editData!=null){
					data=editData;
				}else{
					data=new Data();
				}
				data.setName(mNameView.getText().toString());
				data.setUser(mUserView.getText().toString());
				data.setPass(mPassView.getText().toString());
				// A new object must be added; an edited one already belongs to the helper and only
				// needs save.
				if(editData==null){
					commonObj.getScOpenHelper().add(data);
				}else{
					commonObj.getScOpenHelper().save();
				}
				commonObj.unbindService();
				EditActivity.this.finish();
				// Reset so a later add does not reuse the entry just edited.
				editData=null;
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		commonObj.unbindService();
		super.onDestroy();
	}
}
