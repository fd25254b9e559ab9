/*
 * Start screen activity that loads drill data on a worker thread and lists the drills as buttons.
 * onCreate locks the current orientation, applies the stored music volume and shows the layout
 * with the first five drill buttons hidden. onResume starts a thread that runs getDataFunc and
 * then guiSet. guiSet posts to a main-thread Handler to label the buttons, hide the unused ones
 * and release the orientation lock. A drill button press opens KenteiDrillActivity with the id
 * kept in the button's tag. The options menu opens a volume dialog and an about dialog, and
 * _jyunnbiOk, saved across instance state, chooses which DataInOut load call is made.
 */
package jp.co.obtelix.kentei.karuizawa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class KenteiActivity extends Activity {
	private static final String TAG = "KenteiActivity";
	private Thread _threadData = null;
	private Handler _handDraw = null;
	private DataInOut _data = null;
	/**
	 * Music volume found at creation; onDestroy puts it back unless it is zero.
	 */
	private int 	_motonoOto = 0;
	/**
	 * Chosen music volume, saved to preferences in onStop and whenever the volume dialog changes
	 * it.
	 */
	private int		_volume = 0;
	/**
	 * Becomes true once guiSet finds loaded data. After a state restore it makes getDataFunc call
	 * dataGetLoadHDHalf instead of dataGetAndLocalCacheCreateHalf.
	 */
	private boolean _jyunnbiOk = false;
	private String _category = null;
	private RadioButton r0 = null;
	private RadioButton r1 = null;
	private RadioButton r2 = null;
	private RadioButton r3 = null;
	private Dialog dialog = null;

	private void LOGD( String msgTag, String message ) {
		Log.d(msgTag, message);
	}

	private void dspMsg( String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Called from the worker thread, so the toast is posted to the Handler's thread. If the
	 * Handler has already been cleared (after onPause), the message is dropped.
	 */
	private void Error2( String msg) {
		final Handler handDraw = _handDraw;
		if (handDraw != null) {
			final String errorText = msg;
			final Activity activity = this;
			handDraw.post(new Runnable() {
				public void run() {
					try{
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Toast toast = Toast.makeText(activity, errorText, Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}
	}

	// ダウンロードした画像ファイルの読み込み
	private void setBackgroundImage( ImageView view, String img) {
		if ((img != null) && (view != null)) {
			String fileName = img;
			String ar[] = fileName.split("\n");
			if (ar.length != 0) {
				for ( int i = 0; i < ar.length; ++i) {
					if (ar[i].compareTo("\n") == 0) {
						continue;
					}
					if (ar[i].length() < 2) {
						continue;
					}
					fileName = ar[i];
					break;
				}
			}

			String logMsg = String.format("fileName[%s]", fileName);
			LOGD(TAG, logMsg);

			File srcFile = new File(fileName);
			try {
				FileInputStream fis = new FileInputStream(srcFile);
				Bitmap bm = BitmapFactory.decodeStream(fis);
				view.setImageBitmap(bm);

				logMsg = String.format("%s Drawable set OK", fileName);
				LOGD(TAG, logMsg);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				logMsg = String.format("%s Drawable set Error", fileName);
				LOGD(TAG, logMsg);
			}
		}
	}

	/**
	 * Returns the first piece split produces, e.g. "Drill 1\nsub" gives "Drill 1". Input made only
	 * of newlines splits to an empty array, so src is returned unchanged.
	 */
	private String 	delLF( String src) {
		String ret = null;
		String ar[] = src.split("\n");
		if (ar.length != 0) {
			for ( int i = 0; i < ar.length; ++i) {
				if (ar[i].compareTo("\n") == 0) {
					continue;
				}
				ret = ar[i];
				break;
			}
		} else {
			ret = src;
		}
		return( ret );
	}

	/**
	 * Button ids are walked by adding one to R.id.drillButton1, so the layout ids must be
	 * consecutive for up to 30 buttons. For example, 12 drills fill buttons 1–12 and hide 13–30.
	 * Each tag holds drill._id for onClick.
	 */
	private void guiSet() {
		final Handler handDraw = _handDraw;
		if (handDraw != null) {
			handDraw.post(new Runnable() {
				public void run() {
					try{
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if ((_data != null) && (_data._category != null) && (_data._category._data != null)) {
						_jyunnbiOk = true;
						int ii;
						int buttonNo = R.id.drillButton1;
						for( ii = 0; ii < _data._category._data.size(); ii+=1, buttonNo+=1) {
							Drill_ID drill = _data._category._data.get(ii);
							if (drill != null) {
								Button button = (Button) findViewById(buttonNo);
								if (button != null) {
									String tmp = delLF(drill._title);
									String logText = String.format("button[%d] [%s] buttonNo[%d]", 1+ ii, tmp, buttonNo);
									LOGD(TAG, logText);
									button.setText( tmp );
									button.setTag( drill._id );
									button.setVisibility(View.VISIBLE);
								}
							}
						}
						// Hide the remaining unused drill buttons
						for( int jk = ii; jk < 30; jk+=1, buttonNo+=1) {
							String logText = String.format("button[%d] buttonNo[%d]", 1+ jk, buttonNo);
							LOGD(TAG, logText);
							Button button = (Button) findViewById(buttonNo);
							if (button != null) {
								button.setVisibility(View.GONE);
							}
						}
						// Only after the buttons are filled is the progress layout hidden and the
						// orientation lock from mukiKotei handed back to the sensor.
						RelativeLayout relative = (RelativeLayout) findViewById(R.id.relativeLayoutProgress);
						relative.setVisibility(View.GONE);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				}
			});
		}
	}


	/**
	 * Runs on the worker thread and builds DataInOut at most once per activity instance. A nonzero
	 * error code shows a toast and finishes the activity. DataInOut._onece is cleared whether the
	 * load succeeded or not.
	 */
	private void getDataFunc() {
		String logMsg = String.format("getDataFunc() _jyunnbiOk[%s]", (_jyunnbiOk) ? "true" : "false");
		LOGD( TAG, logMsg);
		if (_data == null) {
			try {
				_data = new DataInOut(getBaseContext());
				if ( _category != null ) {
					_data.setCategory(_category);
				}
				if (_jyunnbiOk) {
					_data.dataGetLoadHDHalf();
				} else {
					_data.dataGetAndLocalCacheCreateHalf();
				}
				int err = _data.getErrorNo();
				if ( err != 0 ) {
					// SERVER_ERROR and NETWORK_ERROR map to distinct connection messages; any other
					// nonzero code gets a generic message.
					if (err == DataInOut.SERVER_ERROR) {
						String msg = String.format("%s",
							getResources().getString(R.string.string_serverconnecterror));
						Error2(msg);
					} else if ( err == DataInOut.NETWORK_ERROR ) {
						String msg = String.format("%s",
								getResources().getString(R.string.string_before_serverconnecterror));
						Error2(msg);
					} else {
						String msg = String.format("%s",
								getResources().getString(R.string.string_fumeierror));
						Error2(msg);
					}
					finish();
					DataInOut._onece = null;
				} else {
					DataInOut._onece = null;
				}
			} catch ( NullPointerException ee ) {
			}
		}
	}

	/**
	 * Starts work only when both references are null, so repeated onResume calls do not start a
	 * second worker. The Handler is created here on the calling thread, which is the thread guiSet
	 * and Error2 later post to.
	 */
	private void startThread() {
		if ((_threadData == null) && (_handDraw == null)) {
			_handDraw = new Handler();
			_threadData = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(10);
						getDataFunc();
						guiSet();
					} catch (InterruptedException e) {
					}
				}
			});
			_threadData.start();
		}
	}

	private void stopThread() {
		if (_threadData != null) {
			_threadData = null;
		}
		_threadData = null;
		_handDraw = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState);
		outState.putBoolean("SpochanJyunnbiOk", _jyunnbiOk);
		String logMsg = String.format("onSaveInstanceState() _jyunnbiOk[%s]", (_jyunnbiOk == false) ? "false" : "true");
		LOGD( TAG, logMsg);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState( savedInstanceState );
		_jyunnbiOk = savedInstanceState.getBoolean("SpochanJyunnbiOk", false);
		String logMsg = String.format("onRestoreInstanceState() _jyunnbiOk[%s]", (_jyunnbiOk == false) ? "false" : "true");
		LOGD( TAG, logMsg);
	}

	/**
	 * Locks the screen to its current portrait or landscape orientation while loading. An
	 * undefined or other value leaves the requested orientation untouched.
	 */
	private void mukiKotei() {
		Configuration config = getResources().getConfiguration();
		int iOrientation = config.orientation;
		LOGD( TAG, "mukiKotei()" );
		switch(iOrientation) {
		case Configuration.ORIENTATION_UNDEFINED:
			{
				String str = String.format("%d %x", iOrientation, iOrientation);
			}
			break;

		case Configuration.ORIENTATION_PORTRAIT:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
			{
				String str = String.format("%d %x", iOrientation, iOrientation);
			}
			break;
		}
	}
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOGD( TAG, "onCreate()" );
		super.onCreate(savedInstanceState);
		mukiKotei();

		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		SharedPreferences pref = getSharedPreferences("PreferencesEx", Context.MODE_PRIVATE);
		_motonoOto = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The default is a quarter of the maximum; for example, a maximum of 15 gives (int)3.75 =
		// 3.
		_volume = 	pref.getInt("Spochan:volume", (int)(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.25));
		am.setStreamVolume(AudioManager.STREAM_MUSIC, _volume, 0);

		// The window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.title);

		dspMsg(getResources().getString(R.string.string_waitmsg));
		// Only the first five buttons are hidden here; guiSet later sets the visibility of all 30.
		if (_data == null) {
				Button button;

				button = (Button)findViewById(R.id.drillButton1);
				if ( button != null ) {
					button.setVisibility(View.INVISIBLE);
				}
				button = (Button)findViewById(R.id.drillButton2);
				if ( button != null ) {
					button.setVisibility(View.INVISIBLE);
				}
				button = (Button)findViewById(R.id.drillButton3);
				if ( button != null ) {
					button.setVisibility(View.INVISIBLE);
				}
				button = (Button)findViewById(R.id.drillButton4);
				if ( button != null ) {
					button.setVisibility(View.INVISIBLE);
				}
				button = (Button)findViewById(R.id.drillButton5);
				if ( button != null ) {
					button.setVisibility(View.INVISIBLE);
				}
		}
		_category = "karuizawa";
		String logMsg = String.format("onCreate() _category[%s]", _category);
		LOGD( TAG, logMsg );
	}

	@Override
	protected void onPause() {
		LOGD( TAG, "onPause()" );
		super.onPause();
		// Dropping both references makes later guiSet and Error2 calls skip posting. The running
		// thread is not stopped, and the next onResume starts a fresh one.
		if ((_threadData != null) && (_handDraw != null)) {
			if ((_threadData.isAlive()) || (_threadData.getState().equals(Thread.State.RUNNABLE))) {
				_threadData = null;
				_handDraw = null;
			}
		}
	}

    @Override
    protected void onStop() {
        super.onStop();

		LOGD( TAG, "onStop()" );
		if ((_threadData != null) && (_handDraw != null)) {
			if ((_threadData.isAlive()) || (_threadData.getState().equals(Thread.State.RUNNABLE))) {
				_handDraw = null;
			} else {
				_handDraw = null;
			}
			// interrupt only affects the worker while it is sleeping or blocked interruptibly;
			// afterwards the volume is saved for the next launch.
			_threadData.interrupt();
			_threadData = null;
		}

		SharedPreferences pref = getSharedPreferences("PreferencesEx", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("Spochan:volume", _volume);
		editor.commit();
	}

	@Override
	public void onStart() {
		LOGD( TAG, "onStart()" );
		super.onStart();
	}

	@Override
	protected void onResume() {
		LOGD( TAG, "onResume()" );
		super.onResume();
		startThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LOGD( TAG, "onStop()" );
		if (_motonoOto != 0) {
			AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, _motonoOto, 0);
		}
		_data = null;
		_category = null;
		System.gc();
	}

	/**
	 * The drill id is sent as a decimal string under "Drill_ID", together with the fixed category.
	 */
	private void startIntent( int did) {
    	Intent startIntent = new Intent();
    	startIntent.setClassName("jp.co.obtelix.kentei.karuizawa",
    	                         "jp.co.obtelix.kentei.karuizawa.KenteiDrillActivity");
    	startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	String drillId = String.format("%d", did);
    	startIntent.putExtra("Drill_ID", drillId);
    	startIntent.putExtra("DrillCategory", _category );
        startActivity(startIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids 1 and 2 are the values matched in onOptionsItemSelected.
		menu.add(0, 1, 0, "音設定");
		menu.add(0, 2, 0, "about");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//メニューアイテムを選択したときの振る舞い
		if (item.getItemId() == 1) {
			return showVol();
		} else if (item.getItemId() == 2) {
			return showAboutDialog();
		}
    	return false;
	}

	public boolean showAboutDialog() {
		// Layoutフォルダにあるabout.xmlを読み込む
		LayoutInflater factory = LayoutInflater.from(KenteiActivity.this);
		final View layout2 = factory.inflate(R.layout.about, null);

		WebView vv = (WebView)layout2.findViewById(R.id.webView );
		String about = "<HTML><HEAD>"
				+ "    <META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\">"
				+ "    <TITLE></TITLE></HEAD><BODY LANG=\"ja-JP\" BGCOLOR=\"BLACK\" link=\"WHITE\" vlink=\"WHITE\" alink=\"WHITE\">"
				+ "<FONT COLOR=\"WHITE\"><BR>軽井沢検定 Ver 1.100-332<BR>" + getResources().getString(R.string.string_kaisha) + "<BR>　<A HREF=\"http://app-maker.example/kentei/karuizawa/\">http://app-maker.example/kentei/karuizawa/</A><BR></FONT></BODY></HTML>";
		vv.loadDataWithBaseURL(null, about, "text/html", "utf-8", null );

		AlertDialog.Builder ad = new AlertDialog.Builder(KenteiActivity.this);
		ad.setTitle("About");
		ad.setView(layout2);
		ad.setPositiveButton("Close", null);

		dialog = ad.create();
		dialog.show();
		return( true );
	}

	/**
	 * r0, r1, r2 and r3 stand for 75%, 50%, 25% and 0% of the maximum. With a maximum of 15 these
	 * are 11, 7, 3 and 0. The current _volume is matched in the order 25%, 50%, 75%, so when
	 * levels coincide the first match wins, and any other value checks r3.
	 */
	public boolean showVol() {

		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		final int vol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Layoutフォルダにあるvolume.xmlを読み込む
		LayoutInflater factory = LayoutInflater.from(KenteiActivity.this);
		final View layout = factory.inflate(R.layout.volume, null);

		r0 = (RadioButton)layout.findViewById(R.id.radio0);
		r1 = (RadioButton)layout.findViewById(R.id.radio1);
		r2 = (RadioButton)layout.findViewById(R.id.radio2);
		r3 = (RadioButton)layout.findViewById(R.id.radio3);

		String logMsg = String.format("maxVol[%d]", vol);
		Log.d(TAG, logMsg);
		if ( _volume == (int)(vol * 0.25) ) {
			r2.setChecked( true );
		} else if ( _volume == (int)(vol * 0.50) ) {
			r1.setChecked( true );
		} else if ( _volume == (int)(vol * 0.75) ) {
			r0.setChecked( true );
		} else {
			r3.setChecked( true );
		}

		RadioGroup rd = (RadioGroup)layout.findViewById(R.id.radioGroup1);
		// A change applies the volume immediately, saves it, and closes the dialog held in the
		// dialog field, which at this point is the volume dialog created below.
		rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if ( r2.isChecked() ) {
					_volume = (int)(vol * 0.25);
				} else if ( r1.isChecked() ) {
					_volume = (int)(vol * 0.50);
				} else if ( r0.isChecked() ) {
					_volume = (int)(vol * 0.75);
				} else if ( r3.isChecked() ) {
					_volume = (int)(vol * 0.00);
				}
				AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, _volume, 0);
				SharedPreferences pref = getSharedPreferences("PreferencesEx", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("Spochan:volume", _volume);
				editor.commit();
				dialog.dismiss();
			}
		});
		AlertDialog.Builder ad = new AlertDialog.Builder(KenteiActivity.this);
		ad.setTitle("音量設定");
		ad.setView(layout);
		ad.setNegativeButton("Cancel", null);

		dialog = ad.create();
		dialog.show();
		return( true );
	}

	/**
	 * The tag must be the decimal string guiSet stored; anything else makes Integer.parseInt
	 * throw.
	 */
	public void onClick(View view) {
		Button bt = (Button)view;
		String did = (String )bt.getTag();
		int no = Integer.parseInt(did);
  	    startIntent( no );
	}
}
