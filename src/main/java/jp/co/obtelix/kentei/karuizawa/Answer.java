/*
 * Holds one answer choice read from an `<answer>` XML element, writes it back as XML and carries
 * it across a Parcel. Both constructors take the shared parent from DataInOut.getOneceParent(), so
 * that parent must be set before an Answer is built. Parse failures are reported by setting the
 * parent's _protocolError. writeOut emits the start tag, the escaped text and the end tag through
 * the parent's WD.
 */
package jp.co.obtelix.kentei.karuizawa;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Answer implements android.os.Parcelable {
	/**
	 * logging tag
	 */
	private static final String TAG = "Answer";

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
		public Answer createFromParcel(Parcel in) {
			return new Answer(in);
		}

		public Answer[] newArray(int size) {
			return new Answer[size];
		}
	};

	public String _id = null;
	public String _value = null;
	public String _str = null;
	public String _font = null;
	/**
	 * Not written by writeOut, so it survives only through the Parcel and not through the XML
	 * file.
	 */
	public int _user_answer = 0;	//ユーザーの選択した答え

	/* privates */
	private DataInOut _parent = null;

	/**
	 * private constructor
	 * parcel pattern
	 * 親のポインタは共通化(DataInOut::getOneceParent())を利用
	 * @param in パーセル情報
	 */
	private Answer(Parcel in) {
		// ParcelはFIFOバッファ
		_id = in.readString();
		// Read order must match writeToParcel exactly: id, value, str, font, then user_answer.
		_value = in.readString();
		_str = in.readString();
		_font = in.readString();
		_user_answer = in.readInt();

		// 親DataInOutのポインタは無条件にもらう
		_parent = DataInOut.getOneceParent();
	}

	/**
	 * コンストラクタ
	 * Answerの作成
	 * @param data 入力パーサ
	 */
	public Answer(XmlPullParser data){
		// 親DataInOutのポインタは無条件にもらう
		_parent = DataInOut.getOneceParent();

		// Starting at START_TAG makes the first pass check the parser's current event without
		// advancing, so a parser already on `<answer>` is read at once.
		int eventType = XmlPullParser.START_TAG;
		try {
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType != XmlPullParser.START_TAG) {
				} else if ("answer".equals(data.getName())) {
					int n = data.getAttributeCount();
					for(int i=0;i<n;i++){
						// Attributes other than value, font and id are ignored, and a repeated
						// name keeps the last value seen.
						if(data.getAttributeName(i).compareTo("value") == 0){
							_value = data.getAttributeValue(i);
						}
						else if(data.getAttributeName(i).compareTo("font") == 0){
							_font = data.getAttributeValue(i);
						}
						else if(data.getAttributeName(i).compareTo("id") == 0){
							_id = data.getAttributeValue(i);
						}
					}
					// Consumes events up to the matching end tag or the end of the document; each
					// TEXT event overwrites _str, and `<answer .../>` with no text leaves _str
					// null.
					while(true){
						eventType = data.next();
						if(eventType == XmlPullParser.END_DOCUMENT){
							break;
						}
						else if(eventType == XmlPullParser.END_TAG && "answer".equals(data.getName())){
							break;
						}
						else if (eventType == XmlPullParser.TEXT) {
							_str = data.getText();
						}
					}
				    // Stops after the first `<answer>`, leaving the parser on its end tag for the
				    // caller.
				    break;
				}
				eventType = data.next();
			}
		}
		catch (XmlPullParserException e) {
			String err = String.format("XmlPullParserException !! Answer");
			LOGD(TAG,err);
			// Fields read before the failure are kept; -1 marks a parse error and -2 an I/O error
			// on the parent.
			_parent._protocolError = -1;
		}
		catch (IOException e) {
			_parent._protocolError = -2;
			String err = String.format("IOException !! Answer");
			LOGD(TAG,err);
		}
	}

	/**
	 * Log.d wrapper
	 * @param tag
	 * @param msg
	 */
	private void LOGD(String tag,String msg){
		Log.d(tag, msg);
	}

	/**
	 * データファイルの書き出し
	 * @param fos 書き込み先情報
	 */
	public void writeOut(java.io.FileOutputStream fos) {
		LOGD(TAG,"Answer writeOut()");
		String str;
		// The font attribute is emitted only when set, e.g. font "x", value "1", id "a" gives
		// `<answer font="x" value="1" id="a">`.
		if (_font != null) {
			str = String.format("<answer font=\"%s\" value=\"%s\" id=\"%s\">" , DataInOut.escape(_font) , DataInOut.escape(_value) , DataInOut.escape(_id));
		}
		else {
			str = String.format("<answer value=\"%s\" id=\"%s\">" , DataInOut.escape(_value) , DataInOut.escape(_id));
		}
		_parent.WD(fos, str);

		// A null _str is written as no text, so it reads back as null.
		str = (_str != null) ? DataInOut.escape(_str) : "";
		_parent.WD(fos, str);

		str = String.format("</answer>" , _value);
		_parent.WD(fos, str);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order in step with the Parcel constructor, or fields are read into the wrong
		// members.
		dest.writeString(_id);
		dest.writeString(_value);
		dest.writeString(_str);
		dest.writeString(_font);
		dest.writeInt(_user_answer);
	}
}
