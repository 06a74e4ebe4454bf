/*
 * Shows one runner passed in through the static runner field: a checkbox per class name that marks
 * the class as included or excluded, five counters under each class, and a status block redrawn
 * every 300 ms while the screen is in the foreground. The caller must set runner before starting
 * this activity, and onDestroy clears it again once the screen is finishing. The update menu item
 * asks the runner to refresh its data, and a callback then draws the class views anew.
 */
package com.dalretec.scopenhelper;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalretec.scopenhelper.core.ScOpenHelper;

import java.util.List;

public class DetailActivity extends Activity {
	/**
	 * Set by the caller before launch and read by almost every method here, so it must stay
	 * non-null from onCreate until onDestroy.
	 */
	public static ScOpenHelper.Runner runner;

	private TextView msgView;
	private LinearLayout classLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		msgView=(TextView)this.findViewById(R.id.detail_msgView);
		classLayout=(LinearLayout)this.findViewById(R.id.detail_classLayout);
		updateClassUi();
	}
	
	/**
	 * Replaces the views in classLayout with one block per class; a null class list leaves it empty.
	 */
	private void updateClassUi(){
		classLayout.removeAllViews();
		List<String> classNames=runner.getData().getClassNames();
		if(classNames!=null){
			for(int i=0;i<classNames.size();i++){
				CheckBox box=new CheckBox(this);
				box.setText(classNames.get(i));
				// A box starts checked when the data does not skip that class; toggling it adds or
				// removes the class from the exclusion set, keyed by the box's label text.
				box.setChecked(!runner.getData().skip(classNames.get(i)));
				// The view id is the class's index in the list.
				box.setId(i);
				box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
						if(checked){
							runner.getData().removeExcudeClass(buttonView.getText().toString());
						}else{
							runner.getData().addExcudeClass(buttonView.getText().toString());
						}
					}
				});
				classLayout.addView(box);

				TextView tv;
				Integer[] times=runner.getData().getTime(classNames.get(i));
				// A null result becomes five empty slots, so each class still gets its five rows,
				// each reading 0.
				if(times==null) times=new Integer[5];
				for(int j=0;j<times.length;j++){
					tv=new TextView(this);
					String name=null;
					// Row labels follow the array index: 0 online minutes, 1 views, 2 posts, 3
					// teacher answers, 4 answers joined.
					switch(j){
					case 0:
						name="在线时间(分钟)";
						break;

					case 1:
						name="浏览次数";
						break;

					case 2:
						name="发　帖";
						break;

					case 3:
						name="教师答疑";
						break;

					case 4:
						name="参与答疑";
						break;
					}
					// A missing counter is shown as 0 instead of "null".
					if(times[j]==null) times[j]=0;
					tv.setText(name+":"+times[j]);
					classLayout.addView(tv);
				}

				// A one-pixel black divider the full width of the layout ends each class block.
				View spt=new View(this);
				spt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,1));
				spt.setBackgroundColor(Color.BLACK);
				classLayout.addView(spt);
			}
		}
	}

	/**
	 * Builds the header from the data's name and account plus the runner's own toString as the
	 * status text.
	 */
	private void updateMsgView(){
		StringBuffer sb=new StringBuffer();
		sb.append("名称："+runner.getData().getName()+"\n");
		sb.append("帐号："+runner.getData().getUser()+"\n");
		sb.append("状态：\n"+runner.toString()+"\n");
		msgView.setText(sb.toString());
	}

	/**
	 * While true, each refresh message schedules the next one.
	 */
	private boolean refresh=false;

	private static final int MSG_REFRESH_LIST=0;

	/**
	 * One refresh loop: each MSG_REFRESH_LIST redraws the status and, if refresh is still true,
	 * posts itself again after 300 ms, about three redraws a second.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_REFRESH_LIST:
				updateMsgView();
				if(refresh){
					this.sendEmptyMessageDelayed(MSG_REFRESH_LIST, 300);
				}
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Clearing the flag keeps a tick that still runs from posting another, and removing queued
		// messages drops the one already waiting; together they stop the loop.
		refresh=false;
		mHandler.removeMessages(MSG_REFRESH_LIST);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Starts the loop with an immediate first tick instead of waiting 300 ms.
		refresh=true;
		mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static reference so the runner is not held after this screen is gone; a screen
		// that is only recreated, as on rotation, keeps it.
		if(isFinishing()) runner=null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.action_update:
			// The Runnable draws the class views once the runner calls it after updating, unless
			// the screen has been left by then.
			runner.updateData(mHandler,new Runnable() {
				
				public void run() {
					if(!isFinishing()) updateClassUi();
				}
			});
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
