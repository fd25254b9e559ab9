/*
 * Runs one multiple-choice drill: question data is loaded on a worker thread, then each question
 * and up to four answer buttons are drawn on the main thread through a Handler. Tapping an answer
 * marks it chosen and plays a right or wrong sound; when the sound ends the activity may show a
 * hint or explanation dialog, then advances _question_no and redraws. After the last question it
 * switches to the result layout, scores the chosen answers against goal thresholds and may play a
 * fanfare. Volume, font size and a per-drill explanation mode persist in SharedPreferences, and
 * the position plus loaded data survive recreation through the instance-state Bundle.
 */
package jp.co.obtelix.kentei.karuizawa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class KenteiDrillActivity extends Activity implements MediaPlayer.OnCompletionListener {
	private final static String TAG = "KenteiDrillActivity";
	/**
	 * Drill id taken from the "Drill_ID" intent extra or the restored Bundle; dpyData matches it
	 * against each Drill_ID._id, and it also forms the per-drill preference key
	 * "Spochan:<id>:exMode".
	 */
	private String _did = null;
	/**
	 * Worker thread and Handler are created together in startThread and cleared together in
	 * onPause/onStop; while the Handler is null, guiSet and Error2 post nothing.
	 */
	private Thread _threadData = null;
	private Handler _handDraw = null;
	/**
	 * Loaded question data; once non-null, getDataFunc skips loading, so a restarted worker reuses
	 * it.
	 */
	private DataInOut _mondai = null;
	/**
	 * Data restored from the instance-state Bundle; dpyData moves it into _mondai once and nulls
	 * it, so only the first onResume after a restore draws from it.
	 */
	private DataInOut _fromBundle = null;
	/**
	 * Zero-based index of the question on screen; when it reaches the question count, dpyData
	 * switches to the result screen.
	 */
	private int _question_no = 0;
	/**
	 * Drill found by _did; cached after the first lookup so later dpyData calls skip the search.
	 */
	private DrillSyousai _currentDID = null;
	/**
	 * Music-stream volume chosen in the volume dialog; _motonoOto holds the volume seen at
	 * creation so onDestroy can put it back.
	 */
	private int  _volume = 0;
	private int _motonoOto = 0;
	/**
	 * The single active player; playSound only starts a new sound while it is null, and
	 * onCompletion releases it and sets it back to null.
	 */
	private MediaPlayer _mp = null;
	/**
	 * Text size in sp for the question text; the font dialog sets 15, 20 or 25.
	 */
	private int _font = 20;
	/**
	 * Set once the fanfare has finished, and saved in the Bundle, so a recreated result screen
	 * does not play it again.
	 */
	private boolean _fanfarePlayed = false;
	/**
	 * Start and end times in milliseconds; 0 means not yet set, which is why both are set only
	 * when still 0.
	 */
	private long _startTime = 0;
	private long _endTime = 0;
	private String _category = null;	// null の場合はRetrive前なので、限定しない
	
	private static final int SONOBA_MODE = 0;
	private static final int ATODE_MODE = 1;
	/**
	 * SONOBA_MODE shows a hint or explanation after each answer and hides the mistake-list button
	 * on the result screen; ATODE_MODE moves straight to the next question.
	 */
	private int _exMode = SONOBA_MODE;
	
	/**
	 * Radio buttons of whichever settings dialog is open; the change listeners read them when a
	 * choice is made.
	 */
	private RadioButton dialogRadio0 = null;
	private RadioButton dialogRadio1 = null;
	private RadioButton dialogRadio2 = null;
	private RadioButton volumeRadio0 = null;
	private RadioButton volumeRadio1 = null;
	private RadioButton volumeRadio2 = null;
	private RadioButton volumeRadio3 = null;
	
	/**
	 * Most recently created dialog; the radio listeners close their dialog through this field.
	 */
	private Dialog dialog = null;
	/**
	 * Question chosen from the mistake list, set by MatigaiDsp.
	 */
	private Question _listSelectQuestion = null;
	private ListView _matigai_list = null;
	private Dialog _matigaiDialog = null;
	
	/**
	 * True while _mp is playing the fanfare, so onCompletion only releases it and does not
	 * advance.
	 */
	private boolean _fanfare = false;
	private BroadcastReceiver _matigaiReceiver = null;
	private BroadcastReceiver _matigaiSyousaiReceiver = null;
	
	private void LOGD(String tag, String msg) {
		Log.d(tag,msg);
	}	
	
	private void dspMsg(String msg) {
		Toast toast = null;
		toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Called from the worker thread, so the long toast is posted to the Handler's thread; if the
	 * Handler has already been cleared the message is dropped.
	 */
	private void Error2(String msg) {
		final Handler handDraw = _handDraw;
		if (handDraw != null) {
			final String errorText = msg;
			final KenteiDrillActivity activity = this;			
			handDraw.post(new Runnable() {
				public void run() {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Toast toast = null;
					
					toast = Toast.makeText(activity, errorText, Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}
	}
	
	/**
	 * img may hold several lines; the first line of at least two characters is used as the file
	 * path, e.g. "\n/data/q1.png" splits into "" and "/data/q1.png" and the second is chosen. With
	 * no such line the whole string is used.
	 */
	private void setBackgroundImage(ImageView view,String img) {

		String fileName = img;

		String tmp2 = String.format("img[%s]",fileName);
		LOGD(TAG, tmp2);
		
		String[] lines = fileName.split("\n");
		if (lines == null || lines.length == 0) {
			;
		}else {
			for (int i = 0;i < lines.length; i++) {
				if (lines[i].compareTo("\n") == 0) continue;
				if (lines[i].length() >= 2) {
					fileName = lines[i];
					break;
				}
			}
		}
		
		tmp2 = String.format("fileName[%s]",fileName);
		LOGD(TAG, tmp2);

		Bitmap bm;
		// The path is read directly as a file; if it cannot be opened or read, the error is only
		// logged and the view keeps whatever image it had.
		File srcFile = new File(fileName);
		try {

			 FileInputStream fis = new FileInputStream(srcFile);
			bm = BitmapFactory.decodeStream(fis);
			fis.close();
			view.setImageBitmap(bm);
			
			tmp2 = String.format("%s Drawable set OK",fileName);
			LOGD(TAG, tmp2);
		} catch (IOException e) {
			e.printStackTrace();
			tmp2 = String.format("%s Drawable set Error",fileName);
			LOGD(TAG, tmp2);
		}   	
	}
	
	/**
	 * Sums per-question scores over the first qcnt questions, where qcnt is _qmax parsed as an int
	 * when set, else the list size. A question scores the _value of its one chosen answer, or 0
	 * when nothing is chosen, more than one is chosen, or the chosen value is 0 or less. Chosen
	 * values 1.0, none and 0.5 give a total of 1.5.
	 */
	private double total() {
		
		double total = 0;
		int qcnt = 0;
		
		if (_currentDID._qmax != null) {
			qcnt = Integer.parseInt(_currentDID._qmax);
		}else {
			qcnt = _currentDID._question.size();
		}
		
		for (int i = 0;i < qcnt;i++) {
			Question qq = _currentDID._question.get(i);
			double total2 = 0;
			for (int j = 0;j < qq._answer.size();j++) {
				Answer as = qq._answer.get(j);
				if (as == null) continue;
				if (as._user_answer == 0) continue; 
				// total2 still being 0 means no chosen answer has been seen yet; a second chosen
				// answer falls to the else branch and zeroes the question.
				if (total2 == 0) {
					total2 = Double.parseDouble(as._value);
					if (total2 <= 0) {
						total2 = 0;
						break;
					}
				} else {
					total2 = 0;		// 2個以上選ばれている。
					break;
				}
			}
			
			String logText = String.format("質問[%d]番目は [%f]点", i,total2);
			LOGD(TAG, logText);
			
			total += total2;
		}
		
		return total;
	}
	
	/**
	 * Returns the first line of src: "abc\ndef" gives "abc" and "" gives "". A string made only of
	 * newlines splits into an empty array, so it is returned unchanged.
	 */
	private String delLF(String src) {
		String ret = null;
		String[] lines = src.split("\n");
		if (lines == null || lines.length == 0) {
			ret = src;
		}else {
			for (int i = 0;i < lines.length; i++) {
				if (lines[i].compareTo("\n") == 0) continue; 
					ret = lines[i];
				break;
			}
		}	
		return ret;
	}
	
	/**
	 * Builds the result screen: average score, count of correct questions, the first goal whose
	 * threshold the average meets, elapsed time, and optionally a reference link and fanfare.
	 */
	private void goalDsp() {
		double total = total();
		
		double total2 = 0;
		
		String tmp = String.format("total[%f] total2[%f]",total,total2);
		LOGD(TAG, tmp);

		int acnt = 0;	// 正解数
		
		// ここで総得点を求めて_endTime で得点と時間を表示する。
		if (_endTime == 0) _endTime = System.currentTimeMillis();
		
		int qcnt = 0;
		
		if (_currentDID._qmax != null) {
			qcnt = Integer.parseInt(_currentDID._qmax);
		}else {
			qcnt = _currentDID._question.size();
		}
		
		// Average score per question on the same scale as the answer values, e.g. total 1.5 over 3
		// questions gives 0.5.
		total2 = total / qcnt;		// 問題数で割る
		
		// A question counts as correct only when exactly one answer is chosen and its value is
		// above 0; a second chosen answer or a first chosen answer at 0 or below clears okanswer.
		for (int i = 0;i < qcnt;i++) {
			Question qs = _currentDID._question.get(i);
			if (qs == null) continue;
			
			boolean okanswer = false;
			for (int k = 0;k < qs._answer.size();k++) {
				Answer as = qs._answer.get(k);
				if (as == null) continue;
				if (as._user_answer == 0) continue; 
				if (okanswer == true) {
					okanswer = false;
					break;
				}
				if (Double.parseDouble(as._value) > 0) {
					okanswer = true;
				}else {
					okanswer = false;
					break;
				}
			}
			
			if (okanswer == true) acnt++;
		}
		
		// Replaces the drill layout, so every findViewById below resolves against the result
		// layout.
		setContentView( R.layout.result);

		tmp = String.format("%d問中%d問正解", qcnt,acnt);
		TextView tv  = (TextView)findViewById(R.id.textPassCount);
		if (tv != null) {
			LOGD(TAG, tmp);
			tv.setText(tmp);
		}
		
		// Percentage shown as a whole number, truncated by the cast: 0.666 becomes 66点.
		double total3 = total2 * 100;
		tmp = String.format("%d点", (int)total3);
		tv  = (TextView)findViewById(R.id.textScore);
		
		if (tv != null) {
			
			LOGD(TAG, tmp);
			tv.setText(tmp);	
		}
		
		int ari = 0;
		
		// Goals are tested in list order and the first whose _pass is at or below the average
		// wins, so with thresholds 0.8 then 0.5 an average of 0.6 picks the second. _pass is
		// compared to the 0–1 average, not to the percentage.
		for (int i = 0;i < _currentDID._goal.size();i++) {
			Goal goal = _currentDID._goal.get(i);
			
			double gval = 0;
			
			gval = Double.parseDouble(goal._pass);
			
			tmp = String.format("total2[%f]  gval[%f] check [%d]",total2,gval,i);
			LOGD(TAG, tmp);
			
			if (total2 >= gval) {
				tmp = String.format("total2[%f]  gval[%f] goal no[%d]",total2,gval,i);
				LOGD(TAG, tmp);
				
				ari++;
				
				tv  = (TextView)findViewById(R.id.textGoalTitle);
				if (tv != null) {
					String str = null;
					if (goal._title != null) str = goal._title;
					else {
						str = "null";
					}
					
					str = delLF(str);
					
					tmp = String.format("title[%s]", str);
					LOGD(TAG, tmp);
					
					// Elapsed milliseconds become minutes and seconds: 125000 ms gives 125 s,
					// shown as 2分5秒.
					long byou = (_endTime - _startTime) / 1000;
					long fun = byou / 60;
					byou = byou % 60;
					
					tmp = String.format("%s 所要時間%d分%d秒",str,fun,byou);
					str = tmp;
					
					if (str != null) tv.setText(str);
					else {
						tv.setText("");
					}
				}
				
				tv  = (TextView)findViewById(R.id.textScore);
				if (tv != null) {
					String str = null;
					str = String.format("%d点", (int)total3);
					
					str = delLF(str);
					
					tmp = String.format("total[%s]", str);
					LOGD(TAG, tmp);
					
					if (str != null) tv.setText(str);
					else {
						tv.setText("");
					}
				}
				
				tv  = (TextView)findViewById(R.id.textGoalDesc);
				if (tv != null) {
					String str = null;
					if (goal._text != null) str = goal._text;
					else {
						str = "";
					}
					str = delLF(str);
					
					tmp = String.format("text[%s]", str);
					LOGD(TAG, tmp);
					
					if (str != null) tv.setText(str);
					else {
						tv.setText("");
					}
				}
				
				ImageView iv = (ImageView)findViewById(R.id.imageBackground);
				if (iv != null) {
					if (goal._textImage != null) {
						tmp = String.format("_textImage[%s]",goal._textImage);
						LOGD(TAG, tmp);
						setBackgroundImage(iv,goal._textImage);
						
					}
					
				}
				// The goal URL goes into the button's tag, where onSankouPage reads it; with no
				// URL the button is hidden.
				Button bb = (Button)findViewById(R.id.buttonReferenceUrl);
				if (bb != null) {
					tmp = String.format("URL[%s]", goal._url != null ? goal._url : "NULL");
					LOGD(TAG, tmp);
					
					if (goal._url != null) {
						bb.setVisibility(View.VISIBLE);
						bb.setTag(goal._url);
					}else {
						
						bb.setVisibility(View.GONE);
						bb.setTag(null);
					}
				}
				tmp = String.format("goal fanfay [%s]", goal._flag);
				LOGD(TAG, tmp);
				
				// A goal _flag of "1" triggers the fanfare.
				if (goal._flag.compareTo("1") == 0) {
					tmp = String.format("goal fanfarePlay() go");
					LOGD(TAG, tmp);
					
					fanfarePlay();
				}
				
				break;
			}
		}
		
		// With no goal met, the result layout still shows the count and score, so a toast warns
		// that the remaining text does not reflect the result.
		if (ari <= 0) {
			String msg = String.format("該当する判定結果が得られませんでした。表示されている画面は結果を反映していません。");
			dspMsg( msg);
		}
		// The button is hidden only when the current drill is found in the loaded category list.
		if (_exMode == SONOBA_MODE) {
			// その場で解説するモードでは間違い一覧ボタンを非表示にする
			for (int d = 0;d < _mondai._category._data.size();d++) {
				Drill_ID did = _mondai._category._data.get(d);
				if (did == null) continue;
				if (did._drill == _currentDID) {
					Button matigaiButton = (Button)findViewById(R.id.buttonMatigaiItiran);
					if (matigaiButton != null) {
						matigaiButton.setVisibility(View.GONE);
						break;
					}
				}		
			}
		}
	}
	
	/**
	 * Draws the question at _question_no, or the result screen once the index reaches the question
	 * count. Every return path sets the orientation back to SENSOR, undoing the lock from
	 * mukiKotei.
	 */
	private void dpyData() {
		String logText = String.format("dpyData() _did[%s] _currentDID[%s]",_did, (_currentDID != null ? "ari":"nasi"));
		
		LOGD(TAG, logText);
		// The drill is looked up only until found; after that _currentDID is reused on each
		// redraw.
		if (_currentDID == null) {
			// Nothing loaded and nothing restored yet; the worker's later guiSet call will come
			// back here.
			if ((_mondai == null	) && (_fromBundle == null)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				return;
			}
			if (_did == null) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				return;
			}
			
			// Restored data takes priority over a fresh load and is consumed here, so the next
			// onResume starts the worker, which then finds _mondai set and does not reload.
			if (_fromBundle != null) {
				_mondai = _fromBundle;
				_fromBundle = null;
				logText = String.format("dpyData() fromBundle Setting !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				LOGD(TAG, logText);
			}
		
			if (_mondai._category == null || _mondai._category._data == null) {
				return;
			}
		
			for (int i = 0;i < _mondai._category._data.size();i++) {
				Drill_ID tmp = _mondai._category._data.get(i);
				if (tmp == null) continue;
				if (tmp._id.compareTo(_did) == 0) {
					_currentDID = tmp._drill;
					if (_currentDID == null) {
						LOGD(TAG, "_currentDID はヌルです。");
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						return;
					}
					logText = String.format("dpyData() _currentDID set did[%s %s] _qmax[%s]",_currentDID._id,_did,_currentDID._qmax);
					LOGD(TAG, logText);
			
					break;
				}	
			}
		}
		
		if (_currentDID == null) {
			LOGD(TAG, "_currentDID が設定されていない…。");
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			return;
		}else {

			// Set only on the first drawn question, so a start time restored from the Bundle is
			// kept.
			if (_startTime == 0) _startTime = System.currentTimeMillis();
			
			logText = String.format("dpyData() qmax[%s]",_currentDID._qmax);
			LOGD(TAG, logText);
			
			// When _qmax is set it caps the drill: with _qmax "10" the result screen appears after
			// the tenth question even if the list is longer.
			if (_currentDID._qmax != null) {
				int qmcnt = Integer.parseInt(_currentDID._qmax);
				if (_question_no >= qmcnt) {
					// GoalDsp
					goalDsp();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					return;
				}
				
				if (_currentDID._question.size() == 0) {
					logText = String.format("question が設定されていません。");
					LOGD(TAG, logText);
					
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					return;
				}
			
			}else {	
			
				if (_question_no >= _currentDID._question.size()) {
					// GoalDsp
					LOGD(TAG, "question がなくなりました。");
					goalDsp();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					return;
				}
			
				if (_currentDID._question.size() == 0) {
						logText = String.format("question が設定されていません。");
						LOGD(TAG, logText);
						
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							return;
				}
			}
			logText = String.format("_question_no [%d] questionsize[%d]", _question_no, _currentDID._question.size());
			LOGD(TAG, logText);
			Question qtmp = _currentDID._question.get(_question_no);
			
			ImageView view  = (ImageView)findViewById(R.id.imageBackground);
			if (view != null ) {
				if (_currentDID._backgroundImage != null) {
					
					setBackgroundImage(view,_currentDID._backgroundImage);
					
				}
			}
			
			// Drill title
			String str = null;
			TextView tview  = (TextView)findViewById(R.id.drillTitleTextView);
			if (tview != null) {
				str = _currentDID._title;
				tview.setText(str);
			}
			
			// 第n問目
			tview  = (TextView)findViewById(R.id.questionNumber);
			if (tview != null) {
				
				str = String.format("第%d問目", _question_no+1);
				tview.setText(str);
			}
			
			// 制限時間
			tview  = (TextView)findViewById(R.id.timeTextView);
			if (tview != null) {
				
				str = String.format("制限時間なし");
				tview.setText(str);
			}
		
			// Answer buttons without their own _font use the hint button's text size converted to
			// sp: 30 px at a scaledDensity of 1.5 gives 20.
			int font = 20;
			Button hint = (Button)findViewById(R.id.buttonHint);
		
			if (hint != null) {
				// The hint button is hidden when the question has no hint, and also for _dtype
				// "1", where onCompletion shows the hint after a wrong answer instead.
				if (qtmp._hint == null)
					hint.setVisibility( View.GONE);
				else {
					if (_currentDID._dtype.compareTo("1") == 0) {
						hint.setVisibility( View.GONE);
					}else {					
						hint.setVisibility( View.VISIBLE);
						hint.setClickable(true);
					}
				}
				font = Math.round(hint.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
			}
			
			// 問題文
			tview  = (TextView)findViewById(R.id.questionTextView);
			if (tview != null) {
				
				str = qtmp._title;
				// The question text is preferred and the title is used only when _text is null.
				if (qtmp._text != null) {
					str = qtmp._text;
				}else {
					str = qtmp._title;
				}
				System.out.printf("question text[%s] title[%s]\n",qtmp._text,qtmp._title);
				tview.setText(str);
				tview.setTextSize(_font);
			}
			
			// The scroll view is hidden, scrolled to the top after layout by the posted Runnable,
			// then shown, so a new question does not appear at the previous scroll position. The
			// 100 ms sleep runs on the main thread.
			ScrollView sview = (ScrollView)findViewById(R.id.scrollView1);
			if (sview != null) {
				sview.setVisibility(View.INVISIBLE);
				sview.post(new Runnable() {
					public void run() {
						sview.smoothScrollTo(0, 0);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						sview.setVisibility(View.VISIBLE);
					}
				});
			}
			
				// 問題用の画像を表示するブロック
			ImageView iview  = (ImageView)findViewById(R.id.questionImageView);
			if (iview != null) {
					if (qtmp._textImage == null)
						iview.setVisibility( View.GONE);
					else {
						iview.setVisibility(View.VISIBLE);
						setBackgroundImage(iview,qtmp._textImage);
					}
			}
			
			// The four buttons take answers 0 to 3 in order; buttons without a matching answer are
			// hidden and answers beyond the fourth are not shown. Each button's tag holds its
			// Answer for onClickAnswer.
			int ano = 0;
			
			Button bview  = (Button)findViewById(R.id.answerButton1);
			String tmp;
			if (bview != null) {
				if (ano < qtmp._answer.size()) {
					Answer as = qtmp._answer.get(ano);
					if (as._font != null) {
						// An answer's own _font string is parsed as an integer size in sp.
						bview.setTextSize(Integer.parseInt(as._font));
					}else {
						bview.setTextSize(font);
					}
					bview.setVisibility(View.VISIBLE);
					bview.setClickable(true);
					
					str = "";
					str = delLF(as._str);
					bview.setText(str);
					bview.setTag(as);
					
					tmp = String.format("answer 1[%s][%s]", str,as._str);
					LOGD(TAG, tmp);
				}else {
					bview.setVisibility( View.GONE);
				}
			}
			ano++;
			
			bview  = (Button)findViewById(R.id.answerButton2);
			if (bview != null) {
				if (ano < qtmp._answer.size()) {
					Answer as = qtmp._answer.get(ano);
					if (as._font != null) {
						bview.setTextSize(Integer.parseInt(as._font));
					}else {
						bview.setTextSize(font);
					}
					
					bview.setVisibility(View.VISIBLE);
					bview.setClickable(true);
					
					str = "";
					str = delLF(as._str);
					bview.setText(str);
					bview.setTag(as);
					tmp = String.format("answer 2[%s][%s]", str,as._str);
					LOGD(TAG, tmp);
				}else {
					bview.setVisibility( View.GONE);
				}
			}
			ano++;
			
			bview  = (Button)findViewById(R.id.answerButton3);
			if (bview != null) {
				if (ano < qtmp._answer.size()) {
					Answer as = qtmp._answer.get(ano);
					if (as._font != null) {
						bview.setTextSize(Integer.parseInt(as._font));
					}else {
						bview.setTextSize(font);
					}
					
					bview.setVisibility(View.VISIBLE);
					bview.setClickable(true);
					
					str = "";
					str = delLF(as._str);
					bview.setText(str);
					bview.setTag(as);
					tmp = String.format("answer 3[%s]", str);
					LOGD(TAG, tmp);
				}else {
					bview.setVisibility( View.GONE);
				}
			}
			ano++;
			
			bview  = (Button)findViewById(R.id.answerButton4);
			if (bview != null) {
				if (ano < qtmp._answer.size()) {
					Answer as = qtmp._answer.get(ano);
					if (as._font != null) {
						bview.setTextSize(Integer.parseInt(as._font));
					}else {
						bview.setTextSize(font);
					}
					
					bview.setVisibility(View.VISIBLE);
					bview.setClickable(true);
					
					str = "";
					str = delLF(as._str);
					bview.setText(str);
					bview.setTag(as);
					tmp = String.format("answer 4[%s]", str);
					LOGD(TAG, tmp);
				}else {
					bview.setVisibility( View.GONE);
				}
			}
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}		
}
	
	/**
	 * The worker thread calls this to run dpyData on the Handler's thread; if onPause or onStop
	 * cleared the Handler first, nothing is drawn.
	 */
	private void guiSet() {
		final Handler handDraw = _handDraw;
		if (handDraw != null) {
			handDraw.post(new Runnable() {
				public void run() {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					dpyData();
				}
			});
		}
	}
	
	/**
	 * Runs on the worker thread. SERVER_ERROR and NETWORK_ERROR are server-connection messages. On
	 * any error the activity finishes and returns before anything is displayed.
	 */
	private void getDataFunc() {
		// Loads only when nothing is loaded yet, so a restarted worker reuses existing data.
		if (_mondai == null) {
			String tmp = String.format("getDataFunc()");
			LOGD(TAG, tmp);
		
			try {
				_mondai = new DataInOut(getBaseContext());
				if (_mondai != null) {
					
					// Before any load, a category from the intent narrows what is loaded.
					if (_category != null) _mondai.setCategory(_category);
					synchronized(_mondai) {
						_mondai.dataGetLoadHD();
						int err = _mondai.getErrorNo();
						if (err != 0) {
							String msg = null;
							if (err == DataInOut.SERVER_ERROR) {
								msg = String.format("%s", getResources().getString(R.string.string_serverconnecterror));;										
								Error2(msg);
							}else if (err == DataInOut.NETWORK_ERROR) {
								msg = String.format("%s", getResources().getString(R.string.string_before_serverconnecterror));;										
								Error2(msg);
							}
							
							// finish() does not stop the worker, which still goes on to guiSet;
							// dpyData then returns early if the data is incomplete.
							this.finish();
							
							DataInOut._onece = null;
							return;
						}
						
						DataInOut._onece = null;
					}
					tmp = String.format("getDataFunc() normal return");
					LOGD(TAG, tmp);
				}
			}catch(NullPointerException e) {
				;
			}
		}
	}
	
	/**
	 * The Handler is created on the calling thread, the main thread when called from onResume, so
	 * guiSet and Error2 post their work there. A new pair is made only once both fields are null,
	 * as onPause and onStop leave them.
	 */
	private void startThread() {
		if (_threadData == null && _handDraw == null) {
			
			_handDraw = new Handler();
			
			// The 10 ms sleep lets onStop's interrupt() cancel the worker before loading starts.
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
	
	/**
	 * Only drops the references; the worker, if running, continues until its Runnable ends.
	 */
	private void stopThread() {
	
		if( _threadData != null ) {
			_threadData = null;
		}
		
		_threadData = null;
		_handDraw = null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LOGD(TAG,"onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        
        // Keeps the position, drill id, times and fanfare state, plus the parcelable data, so a
        // recreated activity can redraw without reloading.
        outState.putInt("SpochanDrillNo",_question_no);
        outState.putLong("SpochanStartTime", _startTime);
        outState.putLong("SpochanEndTime", _endTime);
        outState.putString("SpochanDrillId", _did);
        outState.putBoolean("SpochanFanfare", _fanfarePlayed);
        
        outState.putParcelable("Mondai", _mondai);

		DataInOut._onece = null;
	}

	// onSaveInstanceState で保存したものを復元する
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		LOGD(TAG,"onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
		LOGD(TAG,"onRestoreInstanceState() 2");
		// Missing keys read as 0 or null, which dpyData and goalDsp treat as "not set yet".
		_question_no = savedInstanceState.getInt("SpochanDrillNo",0);	// 0は規定値
		_startTime = savedInstanceState.getLong("SpochanStartTime");
		_endTime = savedInstanceState.getLong("SpochanEndTime");
		_did = savedInstanceState.getString("SpochanDrillId");
		_fanfarePlayed = savedInstanceState.getBoolean("SpochanFanfare");
		
		_fromBundle = null;
		// onResume sees this non-null and calls dpyData directly instead of starting the loader;
		// _currentDID is found again through the restored _did.
		_fromBundle = savedInstanceState.getParcelable("Mondai");
	}
	

	
    /**
     * Locks the screen to its current orientation so loading and the first draw are not
     * interrupted by rotation; dpyData releases the lock with SENSOR. Square or undefined
     * orientations leave the request unchanged.
     */
    private void mukiKotei() {
    	Configuration config = getResources().getConfiguration();
		int iOrientation = config.orientation;

		LOGD(TAG, "mukiKotei()" );
		switch( iOrientation )
		{
			case Configuration.ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Configuration.ORIENTATION_SQUARE:
				break;
			default:
				break;
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOGD(TAG, "onCreate()");
		 
		super.onCreate(savedInstanceState);
		mukiKotei();
		
		AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
		SharedPreferences pref = getSharedPreferences("PreferencesEx", MODE_PRIVATE);

		// Remembers the volume before this screen changes it, so onDestroy can put it back.
		_motonoOto = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// With no stored volume, the default is a quarter of the stream maximum, truncated: a
		// maximum of 15 gives 3.
		_volume = pref.getInt("Spochan:volume", (int)(manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.25));
		_font = pref.getInt("Spochan:font", 20);			// まぁ20のサイズがいいだろう
		
		manager.setStreamVolume(AudioManager.STREAM_MUSIC,_volume,0);

        // Window features must be requested before setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        	
		setContentView( R.layout.drill);		// 画面に使用画面を指定
		
		 // The answer and hint buttons stay hidden until dpyData fills them for the first
		 // question.
		 Button bview  = (Button)findViewById(R.id.answerButton1);
		 if (bview != null) {
			 bview.setVisibility( View.GONE);
		 }
		 
		 bview  = (Button)findViewById(R.id.answerButton2);
		 if (bview != null) {
			 bview.setVisibility( View.GONE);
		 }
			 
		bview  = (Button)findViewById(R.id.answerButton3);
			 if (bview != null) {
				 bview.setVisibility( View.GONE);
			 }
			 
		bview = (Button)findViewById(R.id.answerButton4);
		if (bview != null) {
				 bview.setVisibility( View.GONE);
		}		 
			 
		Button hint = (Button)findViewById(R.id.buttonHint);
		if (hint != null) {
				hint.setVisibility(View.GONE);
		}
		
		// On a new instance _did is still null here, because onRestoreInstanceState runs after
		// onCreate, so the intent extras are read; a restored id then overwrites it.
		if (_did == null) {

		_did = getIntent().getStringExtra("Drill_ID");
		
		_category = getIntent().getStringExtra("DrillCategory");					// カテゴリも取得する
		}

		String exModeKey = String.format("Spochan:%s:exMode",_did);
		// The explanation mode is stored per drill, e.g. under "Spochan:abc:exMode" for drill
		// "abc", and defaults to SONOBA_MODE.
		_exMode = pref.getInt(exModeKey, SONOBA_MODE);
		
		final KenteiDrillActivity activity = this;
		Context context = getApplicationContext();
		// Registered on the application context, so these receivers hear the mistake screens
		// while this activity is stopped. onDestroy unregisters them.
		context.registerReceiver(_matigaiReceiver = new BroadcastReceiver() {
					     @Override
					     public void onReceive(Context context, Intent intent) {
					    	 activity.onReceiveMatigai(context, intent);
						 }
					 },new IntentFilter("DRILLMATIGAI_LIST_RETURN"));

		
		context = getApplicationContext();
		context.registerReceiver(_matigaiSyousaiReceiver = new BroadcastReceiver() {
					     @Override
					     public void onReceive(Context context, Intent intent) {
					    	 activity.onReceiveMatigaiSyousai(context, intent);
						 }
					 },new IntentFilter("DRILLMATIGAI_SYOUSAI_RETURN"));
				 
		
		String logText = String.format("onCreate() _did[%s]",_did);
		LOGD(TAG,logText );
	}
	
	/**
	 * Handles DRILLMATIGAI_LIST_RETURN: the MENU_ITEM extra is a question title, which MatigaiDsp
	 * uses to open that question's details.
	 */
	public void onReceiveMatigai(Context context, Intent intent) {
		
        String action = intent.getAction();
        
        Bundle bundle = intent.getExtras();
        
        if (bundle != null && action.compareTo("DRILLMATIGAI_LIST_RETURN") == 0) {
            
        	String tmp = bundle.getString("MENU_ITEM");
        	
        	if (tmp != null) {
	
        	String logText = String.format("MENU_ITEM[%s]",tmp);
                LOGD(TAG,logText);
                
                MatigaiDsp(tmp);
        	}   
        }   
	
		return;
	}

	public void onReceiveMatigaiSyousai(Context context, Intent intent) {
		
        String action = intent.getAction();
        
        Bundle bundle = intent.getExtras();
        
        if (bundle != null && action.compareTo("DRILLMATIGAI_SYOUSAI_RETURN") == 0) {
        }
   
		return;
	}
	
	@Override
	protected void onPause() {
		
		LOGD(TAG,"onPause()");
		
		super.onPause();
		// A worker that is still alive or runnable loses its Handler, so its pending guiSet posts
		// nothing; the next onResume starts a new worker, which reuses the loaded data.
		if( _threadData != null&& _handDraw != null ) {
				
				if (_threadData.isAlive() || _threadData.getState() == Thread.State.RUNNABLE) {
					_threadData = null;
					_handDraw = null;
				}
		}
			
		LOGD(TAG,"onPause() return");
	}
	
	@Override
	protected void onStop() {
		LOGD(TAG,"onStop()");
		super.onStop();
		
		if( _threadData != null&& _handDraw != null ) {
			
			if (_threadData.isAlive()) {
				if (_threadData.getState() == Thread.State.RUNNABLE) {
				}
			}
			_handDraw = null;
			// Interrupting during the worker's initial sleep skips both loading and drawing.
			_threadData.interrupt();
			_threadData = null;
		}
		
		// Volume, font and this drill's mode are written synchronously with commit() each time the
		// activity stops.
		SharedPreferences pref = getSharedPreferences("PreferencesEx", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("Spochan:volume",_volume);
		edit.putInt("Spochan:font",_font);
		String exModeKey = String.format("Spochan:%s:exMode",_did);
		edit.putInt(exModeKey, _exMode);
		edit.commit();
		
		LOGD(TAG,"onStop() return");
	}
	
	@Override
	public void onStart() {
		LOGD(TAG,"onStart()");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		LOGD(TAG,"onResume()");
		super.onResume();
		
		SharedPreferences pref = getSharedPreferences("PreferencesEx", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		
		// Stays "Ng" while the activity is running; onDestroy sets it to "Ok" as its last
		// preference change.
		edit.putString("Spochan:destroy", "Ng");
		edit.commit();
		
		if (_fromBundle != null) {
			// 復元済みのデータがあればそのまま表示する
			dpyData();			

		}else {
			startThread();
		}
	}
	
	@Override
	protected void onDestroy() {
		String str = String.format("onDestroy()");
		
		LOGD(TAG,str);
		super.onDestroy();
		
		// A starting volume of 0 is not written back, so in that case the volume chosen here stays
		// in effect.
		if (_motonoOto != 0) {
			// 起動時の音量に戻す
			AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
			manager.setStreamVolume(AudioManager.STREAM_MUSIC,_motonoOto,0);
		}

		// Matches the two registrations on the application context in onCreate.
		getApplicationContext().unregisterReceiver(_matigaiReceiver);
		getApplicationContext().unregisterReceiver(_matigaiSyousaiReceiver);

		_did = null;
		_threadData = null;
		_handDraw = null;
		
		DataInOut._onece = null;
		_mondai = null;
		_fromBundle = null;
		
		_question_no = 0;
		
		_currentDID = null;
		_volume = 0;
		_motonoOto = 0;
		
		// Releases a sound or fanfare still playing when the activity ends.
		if (_mp != null) {
			_mp.release();
		}
		_mp = null;
		_font = 20;
		_fanfarePlayed = false;
		
		SharedPreferences pref = getSharedPreferences("PreferencesEx", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		
		edit.putString("Spochan:destroy", "Ok");
		edit.commit();
		
		LOGD(TAG,"onDestroy() return");
		
		System.gc();
	}
	
	// メニュー関連
	// カテゴリ：音設定、フォント設定、フォロー設定、about
	
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
	
			super.onCreateOptionsMenu(menu);

			// Item ids 1 to 4 are the values that onOptionsItemSelected dispatches on.
			menu.add(0, 1, 0, "音設定");
			menu.add(0, 2, 0, "フォント設定");
			menu.add(0, 3, 0, "フォロー設定");
			menu.add(0, 4, 0, "about");
	
			return true;
		}		

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
	
			// Any other id returns false, leaving the item to default handling.
			return (item.getItemId() == 1 ? showVol() :
					item.getItemId() == 2 ? showFontDialog() :
					item.getItemId() == 3 ? showExModeDialog() :
					item.getItemId() == 4 ? showAboutDialog() : false);
		}
		
		/**
		 * Reuses the font layout with its third option hidden: radio0 selects SONOBA_MODE and
		 * radio1 ATODE_MODE. A choice is saved at once and closes the dialog; onCompletion and
		 * goalDsp read the new mode from their next call.
		 */
		public boolean showExModeDialog() {
			// Inflate XML resource.
			View layout = LayoutInflater.from(this).inflate(R.layout.font, null);

			// Get views.
			dialogRadio0 = (RadioButton) layout.findViewById(R.id.radio0);
			dialogRadio1 = (RadioButton) layout.findViewById(R.id.radio1);
			dialogRadio2 = (RadioButton) layout.findViewById(R.id.radio2);
			
			dialogRadio2.setVisibility(View.GONE);		// 3つ目の選択肢は非表示にします
			
			String label = getResources().getString(R.string.string_SONOBA);
			dialogRadio0.setText(label);
			
			label = getResources().getString(R.string.string_ATODE);
			dialogRadio1.setText(label);
			
			// Set initial value.
			if (_exMode == SONOBA_MODE) {
				dialogRadio0.setChecked(true);
			}else {
				dialogRadio1.setChecked(true);
			}

			// ラジオクリックでリスナー起動 -> ダイアログ表示
			RadioGroup rd = (RadioGroup) layout.findViewById(R.id.radioGroup1);
			rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// 選択されたフォローモードを保存
					if (dialogRadio0.isChecked()) {
						_exMode = SONOBA_MODE;
					
					}else  {
						_exMode = ATODE_MODE;
				
					}
					
					SharedPreferences pref = getSharedPreferences("PreferencesEx", MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					String exModeKey = String.format("Spochan:%s:exMode",_did);
					edit.putInt(exModeKey,_exMode);
					edit.commit();
					
					dialog.dismiss();
				}
			});
	
			// フォロー設定ダイアログの作成
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("フォロー設定");
			ad.setView(layout);
			ad.setNegativeButton("Cancel", null);

			dialog = ad.create();
			// Clears the radio references when the dialog closes, including through Cancel.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dd) {
					dialogRadio0 = null;
					dialogRadio1 = null;
					dialogRadio2 = null;
					dialog = null;
				}
			});
			dialog.show();
			return true;
		}
	
		/**
		 * radio2, radio1 and radio0 map to 15, 20 and 25 sp. A stored size other than these leaves
		 * no option checked. A choice is saved and applied at once to the question text.
		 */
		public boolean showFontDialog() {
			// Inflate XML resource.
			View layout = LayoutInflater.from(this).inflate(R.layout.font, null);

			// Get views.
			dialogRadio0 = (RadioButton) layout.findViewById(R.id.radio0);
			dialogRadio1 = (RadioButton) layout.findViewById(R.id.radio1);
			dialogRadio2 = (RadioButton) layout.findViewById(R.id.radio2);

			// Set initial value.
			if (_font == 15) {
				dialogRadio2.setChecked(true);
			} else if (_font == 20) {
				dialogRadio1.setChecked(true);
			} else if (_font == 25) {
				dialogRadio0.setChecked(true);
			}
		
			// ラジオクリックでリスナー起動 -> ダイアログ表示
			RadioGroup rd = (RadioGroup) layout.findViewById(R.id.radioGroup1);
			rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// 「フォント設定」で設定したフォントをTextViewにセット
					if (dialogRadio2.isChecked()) {
						_font = 15;
					} else if (dialogRadio1.isChecked()) {
						_font = 20;
					} else if (dialogRadio0.isChecked()) {
						_font = 25;
					}
					SharedPreferences pref = getSharedPreferences("PreferencesEx", MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putInt("Spochan:font",_font);
					edit.commit();
					
					// 問題文のテキストへフォント設定
					TextView tview  = (TextView)findViewById(R.id.questionTextView);
					if (tview != null) {
						tview.setTextSize(_font);
						tview.invalidate();
					}
					
					dialog.dismiss();
				}
			});

			// フォント設定ダイアログの作成
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("フォント設定");
			ad.setView(layout);
			ad.setNegativeButton("Cancel", null);

	
			dialog = ad.create();
			dialog.show();
			return true;
		}
		
		/**
		 * Shows fixed HTML, with a resource string inserted, in a WebView inside a dialog with a
		 * Close button.
		 */
		public boolean showAboutDialog() {
	
			// レイアウト設定(WebView)
			View layout2 = LayoutInflater.from(this).inflate(R.layout.about, null);
			WebView vv = (WebView) layout2.findViewById(R.id.webView);
	
			// WebViewでHTMLデータを表示
			String about = 
			"<HTML><HEAD>" + 
				"    <META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\">" + 
				"    <TITLE></TITLE></HEAD><BODY LANG=\"ja-JP\" BGCOLOR=\"BLACK\" link=\"WHITE\" vlink=\"WHITE\" alink=\"WHITE\">" +
				"<FONT COLOR=\"WHITE\"><BR>軽井沢検定 Ver 1.100-332<BR>"+
				getResources().getString(R.string.string_kaisha)+"<BR>"+
				"　<A HREF=\"http://quiz.example/info/\">http://quiz.example/info/</A>"+
				"<BR></FONT></BODY></HTML>";
				vv.loadDataWithBaseURL(null, about, "text/html", "utf-8", null);
	
			// About ダイアログ生成
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("About");
			ad.setView(layout2);
			ad.setPositiveButton("Close", null);
			dialog = ad.create();
			dialog.show();
			return true;
		}
	
		/**
		 * The presets are a quarter, half and three quarters of the stream maximum, truncated; a
		 * maximum of 15 gives 3, 7 and 11. Any other current volume, including one set outside
		 * this app, opens with the mute option checked.
		 */
		public boolean showVol() {
			AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
			final int vol = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	
			// Inflate XML resource.
			View layout = LayoutInflater.from(this).inflate(R.layout.volume, null);

			// Get views.
			volumeRadio0 = (RadioButton) layout.findViewById(R.id.radio0);
			volumeRadio1 = (RadioButton) layout.findViewById(R.id.radio1);
			volumeRadio2 = (RadioButton) layout.findViewById(R.id.radio2);
			volumeRadio3 = (RadioButton) layout.findViewById(R.id.radio3);
		
			String logText = String.format("maxVol[%d]", vol);
			Log.d(TAG,logText);
		
			// Set initial value.
			if (_volume == (int)(vol * 0.25)) {
				volumeRadio2.setChecked(true);
			} else if (_volume == (int)(vol * 0.5)) {
				volumeRadio1.setChecked(true);
			} else if (_volume == (int)(vol * 0.75)) {
				volumeRadio0.setChecked(true);
			} else {
				// mute、もしくはアプリでVOL変更した時
				volumeRadio3.setChecked(true);
			}
		
			// ラジオクリックでリスナー起動 -> ダイアログ表示
			RadioGroup rd = (RadioGroup) layout.findViewById(R.id.radioGroup1);
			rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// 選択された音量を設定して保存
					if (volumeRadio2.isChecked()) {
						_volume = (int)(vol * 0.25);
					} else if (volumeRadio1.isChecked()) {
						_volume = (int)(vol * 0.5);
					} else if (volumeRadio0.isChecked()) {
						_volume = (int)(vol * 0.75);
					} else if (volumeRadio3.isChecked()){
						// mute
						_volume = 0;
					}
					AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
					manager.setStreamVolume(AudioManager.STREAM_MUSIC, _volume, 0);

					SharedPreferences pref = getSharedPreferences("PreferencesEx", MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putInt("Spochan:volume",_volume);
					edit.commit();
					
					dialog.dismiss();
				}
			});

			// 音量設定ダイアログの作成
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("音量設定");
			ad.setView(layout);
			ad.setNegativeButton("Cancel", null);

			dialog = ad.create();
			dialog.show();
			return true;
		}
		
		// 正解、不正解の解説をpopupさせる。
		private void explanationDsp(String exp) {
			if (exp != null) {
				if (exp.length() > 0) {
					String tmp = String.format("explanationDsp() exp[%s]",exp);
					LOGD(TAG,tmp );
					// レイアウト設定(WebView)
					View layout2 = LayoutInflater.from(this).inflate(R.layout.about, null);
					WebView vv = (WebView) layout2.findViewById(R.id.webView);
			
					// WebViewでHTMLデータを表示
					String about = exp;
					vv.loadDataWithBaseURL(null, about, "text/html", "utf-8", null);
			
					// 解説ダイアログ生成
					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setTitle("Explanation");
					ad.setView(layout2);
					ad.setPositiveButton("Close", null);
					dialog = ad.create();
					dialog.show();
			
					vv.refreshDrawableState();
				}
			}
			return;
		}
		
	/**
	 * For _dtype "1" the index advances only if some chosen answer has a value above 0, so after a
	 * wrong answer the same question is drawn again for another try. Other types always advance.
	 * Either way dpyData redraws.
	 */
	private void nextMondaiDouyo() {
		if (_currentDID._dtype.compareTo("1") == 0) {
			Question question = _currentDID._question.get(_question_no);
			for (int i = 0;i < question._answer.size();i++) {
				Answer answer = question._answer.get(i);
				if (answer == null) continue;
					if (answer._user_answer == 0) continue;
					if (Double.parseDouble(answer._value) > 0) {
						_question_no++;
						LOGD(TAG,"onCompletion() 1 ようやく次にいけますね" );
						break;
					}
			}
		}else {
			_question_no++;
				LOGD(TAG,"onCompletion() 2 _question_no++" );
			
		}
		dpyData();
	}

	/**
	 * Shows the HTML as an explanation (true) or hint (false) and advances through nextMondaiDouyo
	 * when the dialog closes; null or empty text advances at once. Each call advances exactly
	 * once, which is why onCompletion returns right after calling it.
	 */
	private void explanationDsp2(String exp,final boolean explanation) {
		if (exp != null) {
			if (exp.length() > 0) {
				String tmp = String.format("explanationDsp2() exp[%s]",exp);
				LOGD(TAG,tmp );
				
				// レイアウト設定(WebView)
				View layout2 = LayoutInflater.from(this).inflate(R.layout.about, null);
				WebView vv = (WebView) layout2.findViewById(R.id.webView);
			
				// WebViewでHTMLデータを表示
				String about = exp;
				vv.loadDataWithBaseURL(null, about, "text/html", "utf-8", null);
			
				// 解説またはヒントのダイアログ生成
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				
				if (explanation == true)
					ad.setTitle(getResources().getString(R.string.string_explanation)); // true = 解説
				else {
					ad.setTitle(getResources().getString(R.string.string_hint));	// false = ヒント
				}
				ad.setView(layout2);
				ad.setPositiveButton("Close", null);
				dialog = ad.create();
				
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dd) {
						LOGD(TAG, "explanationDsp2() で _question_no ++");
						nextMondaiDouyo();
					}
				});
				dialog.show();
			}else {
				nextMondaiDouyo();	
			}
		}else {
			nextMondaiDouyo();
		}
		return;
	}

	/**
	 * Finds the first of the first qcnt questions whose title equals the given text and opens its
	 * detail screen in a new task, passing the background, drill title, 1-based number, hint,
	 * question text, image, every answer label and a non-empty explanation as extras.
	 */
	private void MatigaiDsp(String question) {
		String logText = String.format("MatigaiDsp() question[%s]",question );
		LOGD(TAG,logText );
	
		_listSelectQuestion = null;
		
		if (_currentDID != null) {
			int qcnt = 0;
			if (_currentDID._qmax != null) {
				qcnt = Integer.parseInt(_currentDID._qmax);
			}else {
				qcnt = _currentDID._question.size();
			}
			for (int i = 0;i < qcnt;i++) {
				Question qs = _currentDID._question.get(i);
				if (qs != null) {
					if (question.compareTo(qs._title) == 0) {
						Question qtmp = qs;
						_listSelectQuestion = qs;
						
						Intent startIntent;
						startIntent = new Intent();
			
						startIntent.setClassName("jp.co.obtelix.kentei.karuizawa", "jp.co.obtelix.kentei.karuizawa.DrillMatigaiSyousaiActivity");
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						String str = String.format("BACKGROUND");
						startIntent.putExtra(str, _currentDID._backgroundImage);
			
						startIntent.putExtra("TITLE",_currentDID._title);
						str = String.format("%d",i+1);
						startIntent.putExtra("MONDAINO",str );
						
						startIntent.putExtra("HINT",qtmp._hint);
						
						// Here the title is preferred for the question text, the reverse of
						// dpyData, which prefers _text.
						if (qtmp._title != null) {
							startIntent.putExtra("QUESTIONTEXT", qtmp._title);
							
						}else {
								startIntent.putExtra("QUESTIONTEXT", qtmp._text);
						}
						
						startIntent.putExtra("QUESTIONIMAGE", qtmp._textImage);
			
						String youanswer = getResources().getString(R.string.string_youanswer);
						String youseikai = getResources().getString(R.string.string_youseikai);
						String seikai = getResources().getString(R.string.string_seikai);
		
						// Answer labels get suffixes: chosen and wrong adds string_youanswer,
						// chosen and right or unchosen and right adds string_seikai, unchosen and
						// wrong stays plain. They are passed as ANSWER1, ANSWER2 and so on.
						for (int k = 0;k < qtmp._answer.size();k++) {
			
							str = null;
							
							int ano = k;
		
							if (ano < qtmp._answer.size()) {
								Answer as = qtmp._answer.get(ano);
								str = delLF(as._str);
						
								if (as._user_answer == 1) {
									String tmp;
								
									if (Double.parseDouble(as._value) <= 0) {
										tmp = String.format("%s %s", str,youanswer);
										str = tmp;
									}else {
										tmp = String.format("%s %s", str,seikai);
										str = tmp;
									}
								}else {
									if (Double.parseDouble(as._value) > 0) {
										String tmp;
										tmp = String.format("%s %s", str,seikai);
										str = tmp;
									}
								}
							}
							
							String ansno = String.format("ANSWER%d",ano+1);
							startIntent.putExtra(ansno, str );		// 全回答を渡す
						}
				
						if (_listSelectQuestion != null) {
							if (_listSelectQuestion._explanation != null) {
								if (_listSelectQuestion._explanation.length() > 0) {
									startIntent.putExtra("Explanation", _listSelectQuestion._explanation );
								}
							}
						}
			
						startActivity(startIntent);
							
						break;
					}	
				}
			}
		}
	}
	
	/**
	 * Collects, for each of the first qcnt questions with a chosen answer valued 0 or less, its
	 * title as DrillMatigai_0, DrillMatigai_1 and so on, numbered without gaps: wrong answers on
	 * questions 1 and 3 give two extras. The list screen is started in a new task.
	 */
	public void onMatigaiItiran(View view) {
		// 間違い一覧表示
		LOGD(TAG,"onMatigaiItiran()");
		int no = 0;
		Intent startIntent;
		startIntent = new Intent();
		startIntent.setClassName("jp.co.obtelix.kentei.karuizawa", "jp.co.obtelix.kentei.karuizawa.DrillMatigaiListActivity");
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		int qcnt = 0;
		if (_currentDID._qmax != null) {
			qcnt = Integer.parseInt(_currentDID._qmax);
		}else {
			qcnt = _currentDID._question.size();
		}
		
		String tmp;	
		
		for (int i = 0;i < qcnt;i++) {
			Question qs = _currentDID._question.get(i);
			if (qs == null) continue;
			
			for (int k = 0;k < qs._answer.size();k++) {
				Answer as = qs._answer.get(k);
				if (as == null) continue;
				if (as._user_answer != 1) continue;
				if (Double.parseDouble(as._value) <= 0) {
					String tmp_str = String.format("%s", qs._title);
					tmp = String.format("DrillMatigai_%d",no++);
					
					startIntent.putExtra(tmp, tmp_str);
					
					String logText = String.format("tmp[%s]", tmp);
					LOGD(TAG,logText );
					break;
				}
			}
		}
		
			startActivity(startIntent);
			tmp = String.format("onMatigaiItiran() startActivity()");
			LOGD(TAG,tmp );
		return;
	}
	
	public void onClickAnswer(View view) {
		// 回答ボタンが押された時の処理
		String tmp;
		
		Button button  = (Button)view;
		Answer as = (Answer)button.getTag();
		
		// The choice stays recorded on the Answer, and total(), goalDsp and the mistake list read
		// it later; on a retried question earlier choices remain marked as well.
		as._user_answer = 1;	// ユーザーが選んだ回答
		double vl = Double.parseDouble(as._value);
			tmp = String.format("Answer[%s] が選ばれました。vl[%f] dtype[%s]", as._str,vl,_currentDID._dtype);
			LOGD(TAG,tmp );
		
		// _dtype "0" and "1" play the same right or wrong sound; any other type calls
		// playSound(-1), which plays nothing and advances after one second.
		if (_currentDID._dtype.compareTo("0") == 0) {	// ヒント、解説を出さなくてもいい時
			if ( vl <= 0) {
				playSound(0);
			}else {
				playSound(1);
			}
		}else if (_currentDID._dtype.compareTo("1") == 0) {		// ヒント、解説を出す時
			if ( vl <= 0) {
				playSound(0);
			}else {
				playSound(1);
			}
		}else {						// 得点は関係なく音だけ出す模擬試験時
			playSound(-1);
		}
			
	}
	
	public void onClickTitle(View view) {
		// タイトルがクリックされた時は終了する。
		this.finish();
	}
	
	/**
	 * Shows the current question's hint in a dialog; closing it does not advance.
	 */
	public void onClickHint(View view) {
		// ヒントがクリックされた時
		Question qtmp = _currentDID._question.get(_question_no);
		
		if (qtmp != null) {
			if (qtmp._hint != null) {
				// ヒント表示
				// レイアウト設定(WebView)
				View layout2 = LayoutInflater.from(this).inflate(R.layout.about, null);
				WebView vv = (WebView) layout2.findViewById(R.id.webView);
		
				// WebViewでHTMLデータを表示
				String about = qtmp._hint;
				vv.loadDataWithBaseURL(null, about, "text/html", "utf-8", null);
		
				// ヒントダイアログ生成
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle("Hint");
				ad.setView(layout2);
				ad.setPositiveButton("Close", null);
				dialog = ad.create();
				dialog.show();	
			}
		}
	}

	/**
	 * Handles the end of both sounds. With _fanfare set, it only releases the fanfare player and
	 * records that it played. Otherwise it hides the right/wrong mark, releases the player and in
	 * SONOBA_MODE may show a hint or explanation before advancing.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		boolean explanation = false;
		
		if (_fanfare == true) {
			LOGD(TAG,"onCompletion() fanfarePlay() return");
			if (_mp != null) {
				_mp.stop();
				_mp.setOnCompletionListener(null);
				_mp.release();
				_mp = null;
				_fanfare = false;
				_fanfarePlayed = true;
			}			
		}else {
			// 〇×の画像を消す
			ImageView im  = (ImageView)findViewById(R.id.imageViewPass);
			if (im != null) {
				im.setVisibility( View.GONE);
			}
			
			im  = (ImageView)findViewById(R.id.imageViewFailure);
			if (im != null) {
				im.setVisibility( View.GONE);
			}
			
			if (_mp != null) {
				_mp.stop();
				_mp.setOnCompletionListener(null);
				_mp.release();
				_mp = null;
			
				
				if (_exMode == SONOBA_MODE) {
					// dameda records that some chosen answer is valued 0 or less, iiyo that some
					// chosen answer is valued above 0; on a _dtype "1" retry both can be true,
					// because the earlier wrong choice stays marked.
					boolean dameda = false;
					boolean iiyo = false;
					
					for (int i = 0;i < _mondai._category._data.size();i++) {
						Drill_ID did = _mondai._category._data.get(i);
						if (did == null) continue;
						if (did._drill == _currentDID) {
							Question question = _currentDID._question.get(_question_no);
						
							for (int k = 0;k < question._answer.size();k++) {
								Answer answer = question._answer.get(k);
						
								if (answer == null) continue;
								if (answer._user_answer == 1) {
									if (Double.parseDouble(answer._value) <= 0) {
										dameda = true;
									}else {
										iiyo = true;
									}
								}
							}
						
							// Only wrong choices: _dtype "1" shows the hint, if any, and then
							// nextMondaiDouyo keeps the same question; other types show the
							// explanation. With no hint, control falls through to advancing
							// directly.
							if (dameda == true && iiyo == false) {
							// 不正解: ヒントまたは解説を表示
								if (_currentDID._dtype.compareTo("1") == 0) {
									
									if (question._hint != null) {
										explanationDsp2(question._hint,explanation);
										return;
									}else
										LOGD(TAG, "ヒントを出したいけれどヒントがありません。");
								}else {
									explanation = true;
									explanationDsp2(question._explanation,explanation);
									return;
								}
							
							
							}else if (dameda == false && iiyo == true) {
								// 正解
								if (_currentDID._dtype.compareTo("1") == 0) {
									if (question._explanation != null) {
										explanation = true;
										explanationDsp2(question._explanation,explanation);
										return;
									}else
										LOGD(TAG, "解説を出したいけれど解説がありません。");
								}
								break;
							}else if (dameda == true && iiyo == true) {
								// 回答内で間違えたのが含まれている
								if (_currentDID._dtype.compareTo("1") == 0) {
									if (question._explanation != null) {
										explanation = true;
										explanationDsp2(question._explanation,explanation);
										return;
									}else
										LOGD(TAG, "解説を出したいけれど解説がありません。");
								}
								break;
							}
							break;
						}
					}
				}
				
				// Reached in ATODE_MODE, or when no dialog was shown, so the question still
				// advances exactly once.
				nextMondaiDouyo();
			}
		}
		return;
	}
	
	/**
	 * Plays the fanfare only if it has not finished before; the one-second sleep runs on the
	 * caller's thread, the main thread when called from goalDsp. Setting _fanfare routes the
	 * completion callback to the release branch.
	 */
	public void fanfarePlay() {
		
		LOGD(TAG,"fanfarePlay() !!" );
		
		if (_fanfarePlayed == false) {
			// ファンファーレを流すよ！！
		
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			
		    _mp = MediaPlayer.create(this, R.raw.fanfare);
		    
			_mp.seekTo(0);
			_mp.start();
			
			_fanfare = true;
			_mp.setOnCompletionListener(this);
		}	
	}

	/**
	 * With no player active and a result of 0 or 1, it disables the answer and hint buttons
	 * against repeat taps, shows the pass or fail mark and plays the ok or ng sound, and
	 * onCompletion continues from there. Otherwise, including -1 for mock-exam drills, it waits
	 * one second and moves to the next question without feedback.
	 */
	public void playSound(int marubatu) {
			
		if (_mp == null && marubatu >= 0) {
			// 回答ボタンの無効化
			 Button bview  = (Button)findViewById(R.id.answerButton1);
			 if (bview != null) {
				 bview.setClickable(false);
			 }
			 
			 bview  = (Button)findViewById(R.id.answerButton2);
			 if (bview != null) {
				 bview.setClickable(false);
			 }
				 
			bview  = (Button)findViewById(R.id.answerButton3);
				 
			if (bview != null) {
				 bview.setClickable(false);
			 }
				 
			bview = (Button)findViewById(R.id.answerButton4);
			if (bview != null) {
				 bview.setClickable(false);
			}
			
			Button hint = (Button)findViewById(R.id.buttonHint);
			if (hint != null) {
				 hint.setClickable(false);
			}

			if (marubatu == 1) {		// 正解の音を出す
				ImageView im  = (ImageView)findViewById(R.id.imageViewPass);
				if (im != null) {
					im.setVisibility( View.VISIBLE);
				}
				
				im  = (ImageView)findViewById(R.id.imageViewFailure);
				if (im != null) {
					im.setVisibility( View.GONE);
				}
				
			    _mp = MediaPlayer.create(this, R.raw.ok);
		    
			}else {
				
				ImageView im  = (ImageView)findViewById(R.id.imageViewPass);
				if (im != null) {
					im.setVisibility( View.GONE);
				}
				
				im  = (ImageView)findViewById(R.id.imageViewFailure);
				if (im != null) {
					im.setVisibility( View.VISIBLE);
				}
				
			    _mp = MediaPlayer.create(this, R.raw.ng);
			}
			
			_mp.seekTo(0);
			_mp.start();
			
			_mp.setOnCompletionListener(this);
		}else {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			
			LOGD(TAG, "playSound() 1 で _question_no ++");
			_question_no++;
			dpyData();
		}
	}
	
	/**
	 * Opens the URL stored in the button's tag by goalDsp with an ACTION_VIEW intent; a null tag
	 * does nothing.
	 */
	public void onSankouPage(View v) {
		// 参考ページボタンがクリックされた時
		Button bb = (Button)v;
		
		if (bb != null) {
			String url = (String)bb.getTag();
			
			if( url != null )
			{
				Uri uri = Uri.parse(url);
				if( uri != null )
				{
					Intent i = new Intent( Intent.ACTION_VIEW, uri );
					startActivity( i );
				}
			}
		}
	}
}
