/*
 * Shows one drill question built entirely from the launching Intent's extras, with up to four
 * answer buttons, an optional hint and an optional explanation, and reports which answer the user
 * picked. onCreate fills the drill layout once. onClickAnswer takes the answer word from the
 * tapped button's label and stores it in _selectAnswer. It then either finishes at once or first
 * shows the explanation dialog, whose dismissal finishes the activity. onStop hands _selectAnswer
 * back both as the activity result and as a broadcast, and the hint, explanation and about dialogs
 * all share the one dialog field.
 */
package jp.co.obtelix.kentei.karuizawa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DrillMatigaiSyousaiActivity extends Activity {
	private static final String TAG = "DrillMatigaiSyousaiActivity";

	
	/**
	 * LogD
	 */
	private void LOGD(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Toaster
	 */
	private void dspMsg(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * バックグランド設定
	 */
	private void setBackgroundImage(ImageView view, String img) {
		if ((img != null) && (view != null)) {
			String fileName = img;
			
			// The path may arrive wrapped in line breaks, so the first line at least two
			// characters long is used as the file name; "\n/data/a.png\n" splits into ["",
			// "/data/a.png"] and yields "/data/a.png". If no line qualifies, the whole string is
			// used unchanged.
			String lines[] = fileName.split("\n");
			if (lines.length != 0) {
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].compareTo("\n") != 0) {
						if (lines[i].length() >= 2) {
							fileName = lines[i];
							break;
						}
					}
				}
			}
			
			File srcFile = new File(fileName);
			FileInputStream fis;
			try {
				// A missing file only logs an error and leaves the view's current image in place.
				fis = new FileInputStream(srcFile);
				// The whole stream is decoded before it is closed; a file that is not a decodable
				// image gives a null bitmap, which clears the view's image.
				Bitmap bm = BitmapFactory.decodeStream(fis);
				fis.close();
				view.setImageBitmap(bm);

				String logMsg = String.format("%s Drawable set OK", fileName);
				LOGD(TAG, logMsg);

			} catch (IOException e) {
				e.printStackTrace();

				String logMsg = String.format("%s Drawable set Error", fileName);
				LOGD(TAG, logMsg);
			}
		}
	}

	/**
	 * Returns the first piece of src split at line breaks, so "abc\ndef" gives "abc" and "\nabc"
	 * gives the empty string. When src holds only line breaks the split is empty and src itself is
	 * returned. src must not be null.
	 */
	private String delLF(String src) {
		String ret = null;

		String lines[] = src.split("\n");
		if (lines.length != 0) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].compareTo("\n") != 0) {
					ret = lines[i];
					break;
				}
			}
		} else {
			ret = src;
		}

		return ret;
	}

	/**
	 * No state of its own is saved here: _hint and _explanation are read again from the Intent in
	 * onCreate, and _selectAnswer starts null again after the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}
	
	/**
	 * _explanation holds the Explanation extra only when it is non-empty. _hint holds the HINT
	 * extra as given, and whether it is null decides if the hint button is shown.
	 */
	private String _explanation = null;
	private String _hint = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOGD(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// This must run before setContentView, because a window feature cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// レイアウトを定義ファイルから作成
		setContentView(R.layout.drill);

		// ボタン消去
		Button button;
		
		// The five drillButton views of the drill layout are made INVISIBLE, which keeps their
		// space in the layout, and nothing on this screen uses them.
		button = (Button) findViewById(R.id.drillButton1);
		if (button != null) {
			button.setVisibility(View.INVISIBLE);
		}
		button = (Button) findViewById(R.id.drillButton2);
		if (button != null) {
			button.setVisibility(View.INVISIBLE);
		}
		button = (Button) findViewById(R.id.drillButton3);
		if (button != null) {
			button.setVisibility(View.INVISIBLE);
		}
		button = (Button) findViewById(R.id.drillButton4);
		if (button != null) {
			button.setVisibility(View.INVISIBLE);
		}
		button = (Button) findViewById(R.id.drillButton5);
		if (button != null) {
			button.setVisibility(View.INVISIBLE);
		}

		// バックグランド画像取得
		Intent i = getIntent();

		// BACKGROUND is a file path, possibly with surrounding line breaks, handled by
		// setBackgroundImage; without it the layout's own image stays.
		String value = i.getStringExtra("BACKGROUND");

		ImageView view = (ImageView) findViewById(R.id.imageBackground);
		if (view != null) {
			if (value != null) {
				setBackgroundImage(view, value);
			}
		}

		// Title Display
		value = i.getStringExtra("TITLE");
		// The title is kept so the question text can fall back to it below.
		String title = value;

		TextView tview = (TextView) findViewById(R.id.drillTitleTextView);
		if (tview != null) {
			if (value != null) {
				tview.setText(value);
			}
		}

		// 問題No
		value = i.getStringExtra("MONDAINO");

		TextView tview1 = (TextView) findViewById(R.id.questionNumber);
		String str;
		if (tview1 != null) {
			if (value != null) {
				// MONDAINO is inserted as given, so "3" is shown as 第3問目.
				str = String.format("第%s問目", value);
				tview1.setText(str);
			}
		}

		// 制限時間
		TextView tview2 = (TextView) findViewById(R.id.timeTextView);
		if (tview2 != null) {
			// This screen never runs a timer, so the time field always shows the fixed no-limit
			// text.
			str = String.format("制限時間なし");
			tview2.setText(str);
		}

		// ヒント
		value = i.getStringExtra("HINT");
		_hint = value;

		Button hint = (Button) findViewById(R.id.buttonHint);
		if (hint != null) {
			// GONE rather than INVISIBLE, so the hint button takes no space when the Intent has no
			// HINT extra.
			if (_hint == null) {
				hint.setVisibility(View.GONE);
			} else {
				hint.setVisibility(View.VISIBLE);
			}
		}

		// 問題文
		value = i.getStringExtra("QUESTIONTEXT");
		str = String.format("QUESTIONTEXT{%s]", value);
		LOGD(TAG, str);

		TextView tview3 = (TextView) findViewById(R.id.questionTextView);
		if (tview3 != null) {
			// Without QUESTIONTEXT, the drill title is shown as the question.
			if (value != null) {
				str = value;
			} else {
				str = title;
			}
			tview3.setText(str);
		}

		// 問題イメージ
		value = i.getStringExtra("QUESTIONIMAGE");

		ImageView iview = (ImageView) findViewById(R.id.questionImageView);
		if (iview != null) {
			str = value;
			// With no QUESTIONIMAGE extra the image view is removed from the layout; otherwise the
			// image is loaded from the file path the same way as the background.
			if (str == null) {
				iview.setVisibility(View.GONE);
			} else {
				iview.setVisibility(View.VISIBLE);
				setBackgroundImage(iview, str);
			}
		}

		// 答えBUTTON1-4
		Button bview;
		// Extras ANSWER1, ANSWER2 and so on are read, but only indices 0 to 3 have a button, so
		// for later indices bview stays null and the value is ignored. For example, with ANSWER1
		// to ANSWER3 set, button 4 is GONE and its text is set to null.
		for (int jjj = 0; jjj < 999; jjj++) {
			value = i.getStringExtra(String.format("ANSWER%d", jjj + 1));

			bview = null;
			if (jjj == 0) {
				bview = (Button) findViewById(R.id.answerButton1);
			} else if (jjj == 1) {
				bview = (Button) findViewById(R.id.answerButton2);
			} else if (jjj == 2) {
				bview = (Button) findViewById(R.id.answerButton3);
			} else if (jjj == 3) {
				bview = (Button) findViewById(R.id.answerButton4);
			}

			if (bview != null) {
				if (value != null) {
					bview.setVisibility(View.VISIBLE);
				} else {
					bview.setVisibility(View.GONE);
				}
				// For onClickAnswer to record an answer, a button's label needs at least one
				// space, and the word after the first space is the answer.
				bview.setClickable(true);
				bview.setText(value);
			}
		}
		
		// 解説
		value = i.getStringExtra("Explanation");
		// An empty Explanation leaves _explanation null, so onClickAnswer then finishes without
		// showing a dialog.
		if (value != null) {
			if (value.length() > 0) {
				_explanation = value;
			}
		}
	}

	@Override
	protected void onPause() {
		LOGD(TAG, "onPause()");

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		Intent broadcastIntent = new Intent();
		// The selected answer goes out as a broadcast, and as the activity result, which
		// onClickAnswer sets before finish. It is null when the user left without picking a valid
		// answer.
		broadcastIntent.putExtra("EXPLANATION", _selectAnswer);
		setResult(Activity.RESULT_OK, broadcastIntent);

		// The same Intent serves both as the result and as the broadcast. It is sent on every
		// stop, including when the activity is only covered by another one, and the answer travels
		// in the EXPLANATION extra.
		broadcastIntent.setAction("DRILLMATIGAI_SYOUSAI_RETURN");
		this.getBaseContext().sendBroadcast(broadcastIntent);

		LOGD(TAG, "onStop()");
	}

	@Override
	public void onStart() {
		LOGD(TAG, "onStart()");

		super.onStart();
	}

	@Override
	protected void onResume() {
		LOGD(TAG, "onResume()");

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LOGD(TAG, "onDestroy()");

		// Requests a garbage collection after the activity and its bitmaps are torn down; the VM
		// is free to ignore the request.
		System.gc();
	}

	/**
	 * Create Menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning true lets the menu be shown, but no items are added here.
		return true;
	}

	/**
	 * Menu Selected
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu item is handled here; returning false lets the selection go on to other
		// handlers.
		return false;
	}

	/**
	 * About Dialog
	 */
	private Dialog dialog = null;
	/**
	 * Builds a fixed HTML page that includes the string_kaisha resource and shows it in a WebView
	 * inside an AlertDialog. Close only dismisses the dialog and the activity stays open. Always
	 * returns true.
	 */
	public boolean showAboutDialog() {
		View layout2 = LayoutInflater.from(this).inflate(R.layout.about, null);

		WebView vv = (WebView) layout2.findViewById(R.id.webView);
		String about;

		about = "<HTML><HEAD>"
				+ "    <META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\">"
				+ "    <TITLE></TITLE>" + "</HEAD>"
				+ "<BODY LANG=\"ja-JP\" BGCOLOR=\"BLACK\" link=\"WHITE\" vlink=\"WHITE\" alink=\"WHITE\">"
				+ "<FONT COLOR=\"WHITE\"><BR>Spochan Ver 1.100-332<BR>"
				+ getResources().getString(R.string.string_kaisha)
				+ "<BR>　<A HREF=\"http://apps.example/lovelink/\">http://apps.example/spochan/</A>"
				+ "<BR></FONT></BODY></HTML>";

		vv.loadDataWithBaseURL(null, about, "text/html", "utf-8", null);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		ad.setTitle("About");
		ad.setView(layout2);
		ad.setPositiveButton("Close", null);

		dialog = ad.create();
		dialog.show();

		return true;
	}

	private String _selectAnswer = null;
	/**
	 * Click handler for the answer buttons. A label "A B" splits at spaces into ["A", "B"], and
	 * "B" becomes _selectAnswer and the activity result. The explanation dialog opens instead of
	 * finishing only when that word equals string_seikai and an explanation exists. A label with
	 * no space leaves _selectAnswer unchanged and just finishes.
	 */
	public void onClickAnswer(View v) {
		Button button = (Button) v;
		String tmp = button.getText().toString();
		
		String parts[] = tmp.split(" ");
		if (parts.length >= 2) {
			for (int i = 0; i < 2; i++) {
				String logText = String.format("parts %d [%s]", i, parts[i]);
				LOGD(TAG, logText);
			}
			
			_selectAnswer = parts[1];
			setResult(Activity.RESULT_OK, new Intent().putExtra("EXPLANATION", _selectAnswer));
			
			if (_selectAnswer.compareTo(getResources().getString(R.string.string_seikai)) == 0) {
				if (_explanation != null) {
					if (_explanation.length() > 0) {
						explanationDsp(_explanation);
						// The finish call is skipped here; the explanation dialog's dismiss
						// listener ends the activity instead.
						return;
					}
				}
			}
		}
		
		finish();
	}
	
	/**
	 * Shows exp as HTML in a WebView dialog titled with string_explanation. The dismiss listener
	 * finishes the activity, so closing the dialog by Close, back or any other dismissal ends the
	 * question, after which onStop reports the answer.
	 */
	private void explanationDsp(String exp) {
		String tmp = String.format("explanationDsp() exp[%s]", exp);
		LOGD(TAG, tmp);

		View layout2 = LayoutInflater.from(this).inflate(R.layout.about, null);

		WebView vv = (WebView) layout2.findViewById(R.id.webView);
		String about;

		about = exp;

		vv.loadDataWithBaseURL(null, about, "text/html", "utf-8", null);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		ad.setTitle(getResources().getString(R.string.string_explanation));
		ad.setView(layout2);
		ad.setPositiveButton("Close", null);

		dialog = ad.create();
		final DrillMatigaiSyousaiActivity activity = this;
		dialog.setOnDismissListener(
			    new DialogInterface.OnDismissListener() {
			        public void onDismiss(DialogInterface dialog) {
			            activity.finish();
			        }
			    }
			);
		dialog.show();
		
		vv.refreshDrawableState();
	}
	
	/**
	 * A generic click handler that only logs.
	 */
	public void onClick(View view) {
		LOGD(TAG, "onClick()");
	}
	
	/**
	 * Shows _hint as HTML in the shared dialog; unlike the explanation dialog, closing it keeps
	 * the activity open so the user can still answer.
	 */
	public void onClickHint(View v) {
		View layout2 = LayoutInflater.from(this).inflate(R.layout.about, null);

		WebView vv = (WebView) layout2.findViewById(R.id.webView);
		String about;

		about = _hint;

		vv.loadDataWithBaseURL(null, about, "text/html", "utf-8", null);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		ad.setTitle("Hint");
		ad.setView(layout2);
		ad.setPositiveButton("Close", null);

		dialog = ad.create();
		dialog.show();
	}

}
