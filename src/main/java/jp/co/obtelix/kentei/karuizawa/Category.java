/*
 * Models a category with a title and an ordered list of Drill_ID entries parsed from a
 * `<category>` element. writeOut saves it as `<base>/<category>.xml` under paths supplied by the
 * parent DataInOut, then has each drill write its detail data. The parent, taken from
 * DataInOut.getOneceParent(), is shared state: it receives parse and write error codes and does
 * the actual writing. The class also round-trips through a Parcel.
 */
package jp.co.obtelix.kentei.karuizawa;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Category implements android.os.Parcelable {
	/**
	 * logging tag
	 */
	private static final String TAG = "Category";

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

	public String _value = null;
	public String _title = null;
	/**
	 * Drill_ID entries in document order; stays null when the constructor gets a null parser.
	 */
	public List<Drill_ID> _data = null;
	public DataInOut _parent = null;

	/**
	 * private constructor
	 * parcel pattern
	 * 親のポインタは共通化(DataInOut::getOneceParent())を利用
	 * @param in パーセル情報
	 */
	private Category(Parcel in) {
		// ParcelはFIFOバッファ
		_value = in.readString();
		_title = in.readString();
		_data = new ArrayList<>();
		// The class loader lets readList rebuild the Drill_ID elements; order matches
		// writeToParcel.
		in.readList(_data, Category.class.getClassLoader());

		// 親DataInOutのポインタは無条件にもらう
		_parent = DataInOut.getOneceParent();
	}

	/**
	 * コンストラクタ
	 * Categoryの作成
	 * @param data 入力パーサ
	 */
	public Category(XmlPullParser data) {
		LOGD(TAG, "Category() !!");
		// With a null parser every field, including _parent and _data, stays null.
		if (data == null) {
			return;
		}

		// 親DataInOutのポインタは無条件にもらう
		_parent = DataInOut.getOneceParent();

		_data = new ArrayList<>();

		try {
			// Advances before checking, so the parser's current event is skipped; a later
			// `<category>` would overwrite _value and append more drills to the same list.
			while (data.next() != XmlPullParser.END_DOCUMENT) {
				if(data.getEventType() == XmlPullParser.START_TAG){
					if ("category".equals(data.getName())){
						int attributeCount = data.getAttributeCount();
						for (int i = 0; i < attributeCount; i++) {
							if ( data.getAttributeName(i).compareTo("value") == 0) {
								_value = data.getAttributeValue(i);
							}
						}
						// Inside a category only `<drill>` and `<title>` start tags and the
						// `</category>` end tag are acted on; other events pass.
						while(true){
							int eventType = data.next();
							if(eventType == XmlPullParser.START_TAG && "drill".equals(data.getName())){
								// Added before its attributes are read; the object is filled in
								// place.
								Drill_ID drill = new Drill_ID();
								_data.add(drill);
								// <drill version="XXXXX" exmode="XXXXX" id="XXXXX">title</drill>
								int n = data.getAttributeCount();
								for (int i = 0; i < n; i++) {
									if(data.getAttributeName(i).compareTo("id") == 0){
										drill._id = data.getAttributeValue(i);
									}
									else if(data.getAttributeName(i).compareTo("version") == 0){
										drill._version = data.getAttributeValue(i);
									}
									else if(data.getAttributeName(i).compareTo("exmode") == 0){
										drill._exmode = data.getAttributeValue(i);
									}
								}

								// text
								eventType = data.next();
								if (eventType == XmlPullParser.TEXT) {
									drill._title = data.getText();
								}
							}
							else if(eventType == XmlPullParser.START_TAG && "title".equals(data.getName())){
								// Same rule as for drills: an empty `<title/>` leaves _title null.
								if(data.next() == XmlPullParser.TEXT )
									_title = data.getText();	// title
							}
							else if(eventType == XmlPullParser.END_TAG && "category".equals(data.getName())){
								break;
							}
						}
					}
				}
			}
		}
		catch (XmlPullParserException e) {
			String err = String.format("XmlPullParserException !! category");
			LOGD(TAG,err);
			// -1 marks a parse error and -2 an I/O error on the shared parent; drills already
			// added stay in the list.
			_parent._protocolError = -1;
		}
		catch (IOException e) {
			_parent._protocolError = -2;
			String err = String.format("IOException !! category");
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
	 */
	public void writeOut() {
		LOGD(TAG,"Category writeOut()");
		//	<category value="XXXXX">
		//	<title>title</title>
		//	<drill id="XXXXX" exmode="XXXXX" version="XXXXX">title</drill>
		//	</category>
		/* ========================
		 * open file
		 */
		String fname = String.format("%s/%s.xml" , _parent.getBase() , _parent.getCategory());
		File out_file = new File(fname);
		if (out_file.exists()) {
			out_file.delete();
		}
		File parent = out_file.getParentFile();	
		parent.mkdirs();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out_file);
		} catch (FileNotFoundException e) {
			LOGD(TAG,"url category outputstream error");
			// Open failure records UNKNOWN_ERROR and returns before anything is written, detail
			// files included.
			_parent._errno = DataInOut.UNKNOWN_ERROR;
			return;
		}

		String str = String.format("<category value=\"%s\">" , DataInOut.escape(_value));
		_parent.WD(fos, str);

		// A null title is written as an empty `<title/>` element.
		if(_title != null){
			str = String.format("<title>");
			_parent.WD(fos, str);

			str = DataInOut.escape(_title);
			_parent.WD(fos, str);

			str = String.format("</title>");
			_parent.WD(fos, str);
		}
		else {
			str = String.format("<title/>");
			_parent.WD(fos, str);
		}

		// Each drill writes its own `<drill>` element into this same stream, in list order.
		for (int i = 0; i < _data.size(); i++) {
			Drill_ID drill = _data.get(i);
			drill.writeOut(fos);
		}

		str = String.format("</category>");
		_parent.WD(fos, str);

		// The stream is closed before detail files are written; a close failure records
		// UNKNOWN_ERROR and skips them all.
		try {
			fos.close();
		} catch (IOException e) {
			_parent._errno = DataInOut.UNKNOWN_ERROR;
			return;
		}

		// Stops at the first drill after which the parent reports a non-zero error, so later
		// drills get no detail file.
		for (int i = 0; i < _data.size(); i++) {
			Drill_ID drill = _data.get(i);
			drill.syousaiWriteOut();
			if (_parent.getErrorNo() != 0) {
				break;
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor: value, title, then the drill list.
		dest.writeString(_value);
		dest.writeString(_title);
		dest.writeList(_data);
	}
}
