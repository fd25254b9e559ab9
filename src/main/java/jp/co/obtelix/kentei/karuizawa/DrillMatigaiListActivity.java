/*
 * Activity that lists strings passed in intent extras named DrillMatigai_0, DrillMatigai_1 and so
 * on. Tapping an item stores it under MENU_ITEM as the OK result and broadcasts the same intent
 * with action DRILLMATIGAI_LIST_RETURN, so a receiver can react while this screen stays open. The
 * helper methods load a bitmap from a path given as text, take the first line of a string, show a
 * toast, and build an About dialog held in the dialog field. The lifecycle overrides only log.
 */
package jp.co.obtelix.kentei.karuizawa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DrillMatigaiListActivity  extends Activity {
	/**
	 * logging tag
	 */
	private static final String TAG = "DrillMatigaiListActivity";

	/* privates */
	private String _selectItem = null;
	/**
	 * Holds the last About dialog built by showAboutDialog.
	 */
	private Dialog dialog = null;

	/**
     * Log.d wrapper
     * @param tag
     * @param msg
     */
    private void LOGD(String tag,String msg){
    	Log.d(tag, msg);
    }

    /**
     * Shows str briefly as a toast on this activity.
     */
    private void dspMsg(String str){
    	Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
    	toast.show();
    }

	/**
	 * 画像ファイルをImageViewに設定
	 * @param view 設定先
	 * @param str 画像ファイルのパス
	 */
	private  void setBackgroundImage(ImageView view,String str){
		// A null path or view returns without changing anything.
		if(str == null){
			return;
		}
		else if(view == null){
			return;
		}
		String[] lines;
		String fileName = str;
		// Takes the first line at least two characters long as the path, e.g. "\nimg/a.png" gives
		// "img/a.png"; if none qualifies the whole string is used.
		lines = str.split("\n");
		if(lines.length != 0){
			for(int i=0;i<lines.length;i++){
				if(lines[i].compareTo("\n") != 0){
					if(lines[i].length() >= 2){
						fileName = lines[i];
						break;
					}
				}
			}
		}

		File file = new File(fileName);
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			// BitmapFactory returns null for undecodable data, which then clears the view's image.
			Bitmap bm = BitmapFactory.decodeStream(fileInputStream);

			view.setImageBitmap(bm);
			String logMsg = String.format("%s Drawable set OK" , fileName);
			LOGD(TAG, logMsg);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			String logMsg = String.format("%s Drawable set Error" , fileName);
			LOGD(TAG, logMsg);
		}
	}

	/**
	 * Returns the first piece of str split at "\n", e.g. "a\nb" gives "a" and "\nb" gives "";
	 * "\n\n" splits into no pieces, so the input itself is returned.
	 */
	private String delLF(String str){
		String retval;
		String[] lines;
		retval = null;
		lines = str.split("\n");
		if(lines.length != 0){
			for(int i=0;i<lines.length;i++){
				if(lines[i].compareTo("\n") != 0){
					retval = lines[i];
					break;
				}
			}
		}
		else
			retval = str;

		return retval;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	LOGD(TAG,"onCreate()");

        super.onCreate(savedInstanceState);

		// タイトル消去
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.matigailist);

        Intent intent = getIntent();

        ListView listView = (ListView)findViewById(R.id.listView1);
    	ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

    	// Keys are read consecutively from index 0 and the first missing one ends the list, so a
    	// gap hides later items; at most 999 are read.
    	for(int i=0;i<999;i++){
    		String key = String.format("DrillMatigai_%d" , i);
    		String str = intent.getStringExtra(key);
    		if(str != null){
        		listAdapter.add(str);
        		String message;
        		message = String.format("item[%s]",str);
        		LOGD(TAG,message);
    		}
    		else{
    			break;
    		}
    	}

		// The adapter and click handler are attached only when at least one item exists.
		if(listView != null && !listAdapter.isEmpty()){
			listView.setAdapter(listAdapter);
			// リストビューアイテムのクリックリスナー実装
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// クリックされたアイテムを取得します
					ListView listView = (ListView) parent;
					// The item's text, not its position, is what goes back to the caller.
					_selectItem = (String) listView.getItemAtPosition(position);

					Intent intent = new Intent();
					intent.putExtra("MENU_ITEM",_selectItem);

					// DRILLMATIGAI_LIST_RETURNをブロードキャスト
					DrillMatigaiListActivity.this.setResult(Activity.RESULT_OK, intent);

					// The intent already carries MENU_ITEM, so broadcast receivers get the same
					// selection.
					intent.setAction("DRILLMATIGAI_LIST_RETURN");
					Context rootcon = getBaseContext();
					rootcon.sendBroadcast(intent);
				}
			});
		}
    }

    @Override
    protected void onPause() {
    	LOGD(TAG,"onPause()");

    	super.onPause();
    }

    @Override
    protected void onStop() {
    	super.onStop();

    	LOGD(TAG,"onStop()");
    }

    @Override
    public void onStart(){
    	LOGD(TAG,"onStart()");

    	super.onStart();
    }

    @Override
    protected void onResume() {
    	LOGD(TAG,"onResume()");

    	super.onResume();
    }

    @Override
    protected void onDestroy(){
    	super.onDestroy();

    	LOGD(TAG,"onDestroy()");
        // Only asks the VM for a collection; it may do nothing.
        System.gc();
    }

	/* Menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		// True lets the menu show, though no items are added here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// False means no item is handled here, so the selection passes on.
		return false;
	}

	/**
	 * About表示
	 * @return
	 */
	public boolean showAboutDialog() {
		// Inflates the about layout, loads fixed HTML with the company string resource into its
		// WebView, and shows it in a dialog with a Close button; always returns true.
		View layout = LayoutInflater.from(this).inflate(R.layout.about, null);

		// about用WebViewにバージョン情報を表示
		WebView webView = (WebView)layout.findViewById(R.id.webView);
		String about = "<HTML><HEAD>"
				+"    <META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\">"
				+"    <TITLE></TITLE></HEAD><BODY LANG=\"ja-JP\" BGCOLOR=\"BLACK\" link=\"WHITE\" vlink=\"WHITE\" alink=\"WHITE\"><FONT COLOR=\"WHITE\"><BR>Spochan Ver 1.100-332<BR>"
				+ getResources().getString(R.string.string_kaisha) + "<BR>　<A HREF=\"http://apps.example/lovelink/\">http://apps.example/spochan/</A><BR></FONT></BODY></HTML>";
		// No base URL is given, so the HTML loads with no origin for relative links.
		webView.loadDataWithBaseURL(null, about, "text/html", "utf-8", null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("About");
		builder.setView(layout);
		builder.setPositiveButton("Close",null);

		dialog = builder.create();
		dialog.show();
		return true;
	}

	/**
	 * View on Click
	 */
	public void onClick(View v) {
    	// Only logs the click; the view is not used.
    	LOGD(TAG,"onClick()");
	}
}
