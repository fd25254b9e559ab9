/*
 * Holds one drill's settings, texts, questions and goals, and either saves them as an XML file or
 * passes them between components as a Parcel. writeOut builds the file path from the shared
 * DataInOut instance's base directory and category. It writes the drill element's attributes, then
 * the title, description, url and background image elements, then each question and goal through
 * its own writeOut, and finally closes the root element. The background image is fetched by URL
 * only when the instance's urlMap has no entry for it, then replaced by the local name it was
 * stored under.
 */
package jp.co.obtelix.kentei.karuizawa;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrillSyousai implements Parcelable {
	private static final String TAG = "DrillSyousai";
	/**
	 * All settings are kept as strings and written verbatim as XML attributes; _dtype defaults to
	 * "0".
	 */
	public String _id = null;
	public String _timeup = null;
	public String _timeout = null;
	public String _qrandom = null;
	public String _arandom = null;
	public String _qmax = null;
	public String _dtype = "0";
	public String _title = null;
	public String _description = null;
	public String _url = null;
	public String _backgroundImage = null;
	public List<Question> _question = null;
	public List<Goal> _goal = null;

	/**
	 * Shared data accessor from DataInOut.getOneceParent(). It supplies paths, the WD writer, the
	 * image cache and the error code, and it is fetched again after unparcelling because it is not
	 * part of the Parcel.
	 */
	private DataInOut _parent = null;

	// コンストラクタ
	public DrillSyousai() {
		_parent = DataInOut.getOneceParent();
		
		_question = new ArrayList<Question>();
		_goal = new ArrayList<Goal>();
	}

	// パーセルからのコンストラクタ
	private DrillSyousai(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them, so adding a field means
		// changing both in step.
		_id = in.readString();
		_timeup = in.readString();
		_timeout = in.readString();
		_qrandom = in.readString();
		_arandom = in.readString();
		_qmax = in.readString();
		_dtype = in.readString();
		_title = in.readString();
		_description = in.readString();
		_url = in.readString();
		_backgroundImage = in.readString();

		_question = new ArrayList<Question>();
		_goal = new ArrayList<Goal>();
		
		// The lists are read after the strings, matching writeToParcel, using the class loaders of
		// Question and Goal.
		in.readList(_question, Question.class.getClassLoader());
		in.readList(_goal, Goal.class.getClassLoader());

		_parent = DataInOut.getOneceParent();
	}
	
	/**
	 * LogD
	 */
	private void LOGD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public void writeOut() {
		LOGD(TAG, "DrillSyousai writeOut()");
		// The path joins category and _id with no separator; base "/d", category "c" and id "7"
		// give "/d/c7.xml".
		String fname = _parent.getBase() + "/" + _parent.getCategory() + _id
				+ ".xml";

		File file = new File(fname);
		if(file.exists()) {
			// The old file is deleted before reopening; if the open then fails, the method returns
			// with no file and _errno set.
			file.delete();
		}
		// Creates missing directories so the open below can succeed; getParentFile cannot be null
		// here because the path always contains a slash.
		file.getParentFile().mkdirs();
		FileOutputStream output;
		try {
			output = new FileOutputStream(file);

		} catch (FileNotFoundException e) {
			_parent._errno = DataInOut.UNKNOWN_ERROR;
			return;
		}

		// Attribute values are escaped, and a null field is written as the text "null".
		String str = String
				.format("<drill id=\"%s\" timeup=\"%s\" timeout=\"%s\" qrandom=\"%s\" arandom=\"%s\" qmax=\"%s\" dtype=\"%s\">",
						DataInOut.escape(_id), DataInOut.escape(_timeup), DataInOut.escape(_timeout), DataInOut.escape(_qrandom),
						DataInOut.escape(_arandom), DataInOut.escape(_qmax), DataInOut.escape(_dtype));
		_parent.WD(output, str);

		if (_title != null) {
			str = String.format("<title>");
			_parent.WD(output, str);
			str = DataInOut.escape(_title);
			_parent.WD(output, str);
			str = String.format("</title>");
			_parent.WD(output, str);
		} else {
			str = String.format("<title/>");
			_parent.WD(output, str);
		}

		if (_description != null) {
			str = String.format("<description>");
			_parent.WD(output, str);
			str = DataInOut.escape(_description);
			_parent.WD(output, str);
			str = String.format("</description>");
			_parent.WD(output, str);
		} else {
			str = String.format("<description/>");
			_parent.WD(output, str);
		}

		if (_url != null) {
			str = String.format("<url>");
			_parent.WD(output, str);
			_parent.WD(output, DataInOut.escape(_url));
			str = String.format("</url>");
			_parent.WD(output, str);
		} else {
			str = String.format("<url/>");
			_parent.WD(output, str);
		}

		if (_backgroundImage != null) {
			str = String.format("<backgroundimage>");
			_parent.WD(output, str);

			String localName;
			String mes = String.format("_backgroundImage[%s]->", _backgroundImage);
			LOGD(TAG, mes);

			// urlMap maps a remote image URL to its local file name, so a URL already in the map
			// is neither downloaded nor written again.
			if (_parent.urlMap.get(_backgroundImage) == null) {
				Bitmap bitmap = _parent.getBitmapFromURL(_backgroundImage);
				localName = _parent.writeBitmap(_backgroundImage, bitmap);
				_parent.urlMap.put(_backgroundImage, localName);
			} else {
				localName = _parent.urlMap.get(_backgroundImage);
			}
			
			mes = String.format("local ImageName[%s]", localName);
			LOGD(TAG, mes);

			str = String.format("%s", localName);
			// After this, the object refers to the local file name rather than the URL, and that
			// name is what a later Parcel carries.
			_backgroundImage = localName;
			
			_parent.WD(output, str);
			str = String.format("</backgroundimage>");
			_parent.WD(output, str);
		} else {
			str = String.format("<backgroundimage/>");
			_parent.WD(output, str);
		}

		// Questions are written in list order, and each must be non-null, have a title and have at
		// least one answer.
		for (int k = 0; k < _question.size(); k++) {
			Question qs = _question.get(k);
			if ((qs == null) || (qs._title == null)
					|| (qs._answer.size() <= 0)) {
				String mes = String
						.format("Question にタイトルか答えが一つもありません。馬鹿です。");
				LOGD(TAG, mes);
				// Sets UNKNOWN_ERROR and leaves a truncated file without the closing </drill>.
				// Later questions and goals are not written.
				_parent._errno = DataInOut.UNKNOWN_ERROR;
				// 不正な問題があれば以降は書き出さない
				try {
					output.close();
				} catch (IOException e) {
				}
				return;
			}

			qs.writeOut(output);
		}

		// Goals are written after all questions, with no checks.
		for (int k = 0; k < _goal.size(); k++) {
			Goal gl = _goal.get(k);
			gl.writeOut(output);
		}

		str = String.format("</drill>");
		_parent.WD(output, str);

		// A failure to close is ignored and _errno is left unchanged on this path.
		try {
			output.close();
		} catch (IOException e) {
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id);
		dest.writeString(_timeup);
		dest.writeString(_timeout);
		dest.writeString(_qrandom);
		dest.writeString(_arandom);
		dest.writeString(_qmax);
		dest.writeString(_dtype);
		dest.writeString(_title);
		dest.writeString(_description);
		dest.writeString(_url);
		dest.writeString(_backgroundImage);
		// The lists go last; writeList records each element with its type so that readList can
		// rebuild it.
		dest.writeList(_question);
		dest.writeList(_goal);
	}

	// Parcelの生成
	public static final Parcelable.Creator<DrillSyousai> CREATOR = new Parcelable.Creator<DrillSyousai>() {
		// Parcelableオブジェクト生成
		public DrillSyousai createFromParcel(Parcel in) {
			return new DrillSyousai(in);
		}

		// Parcelable配列生成
		public DrillSyousai[] newArray(int size) {
			return new DrillSyousai[size];
		}
	};
}
