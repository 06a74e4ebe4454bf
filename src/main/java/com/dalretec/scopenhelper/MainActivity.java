/*
 * The main screen lists every runner held by the helper, which CommonObj provides once its service
 * is connected. Each row shows name-user and the runner's status, and the whole list is redrawn
 * every 300 ms while the activity is in the foreground. Tapping a row opens DetailActivity by
 * setting its static runner first, and a long press offers start, edit, stop and delete for that
 * runner. The options menu adds an entry, starts all runners, opens feedback, or asks before
 * exiting, which stops every runner and the service and ends the process.
 */
package com.dalretec.scopenhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.dalretec.scopenhelper.core.CommonObj;
import com.dalretec.scopenhelper.core.ScOpenHelper;

public class MainActivity extends Activity {
	private ListView mListView;

	private CommonObj commonObj=new CommonObj(this);

	private static final int MSG_REFRESH_LIST=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A session continues if the app returns within 60 * 1000 ms, that is 60 seconds.
		MobclickAgent.setSessionContinueMillis(60 * 1000);
		MobclickAgent.updateOnlineConfig(this);
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);

		commonObj.startService();
		setContentView(R.layout.activity_main);
		mListView=(ListView) findViewById(R.id.listView1);
		mListView.setAdapter(new MAdapter(this));
		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The row position is used directly as an index into getRuns, the same order the
				// adapter shows.
				DetailActivity.runner=commonObj.getScOpenHelper().getRuns().get(position);
				startActivity(new Intent(MainActivity.this, DetailActivity.class));
			}
		});
		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The long-pressed row's index comes from the context menu info.
				int position=((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				// Final so that each menu item listener below acts on this same runner.
				final ScOpenHelper.Runner runner=commonObj.getScOpenHelper().getRuns().get(position);

				menu.setHeaderTitle(R.string.list_view_menu_title);
				menu.add(R.string.start).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						runner.start();
						return true;
					}
				});
				menu.add(R.string.editTxt).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Hands the runner's own Data to EditActivity so edits change it in place.
						EditActivity.editData=runner.getData();
						startActivity(new Intent(MainActivity.this, EditActivity.class));
						return true;
					}
				});
				menu.add(R.string.stopTxt).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						runner.stop();
						return true;
					}
				});
				menu.add(R.string.delTxt).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						runner.del();
						return true;
					}
				});
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch(item.getItemId()){
		case R.id.action_add:
			// A new entry: no edit left open earlier may fill the form.
			EditActivity.editData=null;
			startActivity(new Intent(MainActivity.this, EditActivity.class));
			break;

		case R.id.action_startAll:
			commonObj.getScOpenHelper().startAll();
			break;

		case R.id.action_feedback:
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;

		case R.id.action_exit:
			// Exit needs a confirmation dialog before anything is stopped.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认退出吗？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Runners are stopped first, then the service, then the activity is finished
					// and System.exit ends the whole process.
					commonObj.getScOpenHelper().stopAll();
					commonObj.stopService();
					MainActivity.this.finish();
					System.exit(0);
				}
			});

			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Same stop pattern as DetailActivity: the flag blocks rescheduling and removeMessages
		// drops the pending tick.
		refresh=false;
		mHandler.removeMessages(MSG_REFRESH_LIST);
	}

	private boolean refresh=false;

	/**
	 * Each MSG_REFRESH_LIST calls notifyDataSetChanged so visible rows rebuild their status text,
	 * then queues the next tick 300 ms later while refresh is true.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_REFRESH_LIST:
				((MAdapter) mListView.getAdapter()).notifyDataSetChanged();
				if(refresh){
					this.sendEmptyMessageDelayed(MSG_REFRESH_LIST, 300);
				}
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Restarts the loop with an immediate first refresh.
		refresh=true;
		mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
	}

	@Override
	protected void onDestroy() {
		// Unbinds before super.onDestroy, while the activity is still usable as a context.
		commonObj.unbindService();
		super.onDestroy();
	}

	public class MAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		public MAdapter(Context context){
			mInflater=LayoutInflater.from(context);
		}
		public int getCount() {
			// The helper is null until the service connects; the count is then 0 and the list
			// stays empty until a later refresh tick finds the helper.
			return commonObj.getScOpenHelper()==null?0:commonObj.getScOpenHelper().getRuns().size();
		}

		public Object getItem(int i) {
			return commonObj.getScOpenHelper().getRuns().get(i);
		}

		public long getItemId(int position) {
			// Every row reports id 0, so nothing here relies on row ids.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The runner is looked up on each call, so rows follow any change in getRuns at the
			// next refresh.
			ScOpenHelper.Runner runner=commonObj.getScOpenHelper().getRuns().get(position);
			// A row view is inflated only when none is recycled; its two text views are cached in
			// a ViewHolder stored as the view's tag, so a reused row skips findViewById.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.main_listview_item, null);
				holder.mNameView=(TextView) convertView.findViewById(R.id.nameView);
				holder.mMsgView=(TextView) convertView.findViewById(R.id.msgView);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			holder.mNameView.setText(runner.getData().getName()+"-"+runner.getData().getUser());
			holder.mMsgView.setText(runner.toString());
			return convertView;
		}
	}

	/**
	 * Holds a row's two text views so getView can reach them through the tag.
	 */
	public final class ViewHolder{
		public TextView mNameView;
		public TextView mMsgView;
	}
}
