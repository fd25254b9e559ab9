/*
 * Holds one drill's index entry (id, version, title and exmode) and may also hold the full
 * DrillSyousai it refers to. writeOut appends a short drill element to a stream supplied by the
 * caller, while syousaiWriteOut has the nested DrillSyousai write its own separate file. The
 * object travels as a Parcel with the nested drill embedded.
 */
package jp.co.obtelix.kentei.karuizawa;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileOutputStream;

/**
 * ドリル系データの構造
 */
public class Drill_ID implements Parcelable {

	/**
	 * LOGCAT用 Tag
	 */
	private static final String TAG = "Drill_ID";

	/**
	 * Drill_ID XMLより
	 */
	public String _id = null;
	public String _version = null;
	public String _title = null;
	/**
	 * _exmode defaults to "0" and is written as the exmode attribute.
	 */
	public String _exmode = "0";
	public DrillSyousai _drill = null;

	// データへのアクセス権
	private DataInOut _parent = null;

	/**
	 * コンストラクタ
	 */
	public Drill_ID() {
		_parent = DataInOut.getOneceParent();
	}

	/**
	 * Percelからの初期化
	 */
	private Drill_ID(Parcel in) {
		_id = in.readString();
		_version = in.readString();
		_title = in.readString();
		_exmode = in.readString();
		_drill = in.readParcelable(DrillSyousai.class.getClassLoader());

		_parent = DataInOut.getOneceParent();
	}
	
	
	/**
	 * LogD
	 */
	private void LOGD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public void writeOut(FileOutputStream output) {
		LOGD(TAG, "Drill_ID writeOut()");

		// The values are escaped, and nulls are written as "null".
		String str = String.format("<drill id=\"%s\" version=\"%s\" exmode=\"%s\">", DataInOut.escape(_id), DataInOut.escape(_version), DataInOut.escape(_exmode));
		_parent.WD(output,  str);

		// The title is written as escaped text directly inside the element, not as a child
		// element.
		str = DataInOut.escape(_title);
		_parent.WD(output,  str);

		str = String.format("</drill>");
		_parent.WD(output,  str);
	}
	
	public void syousaiWriteOut() {
		// Without a nested drill nothing is written; with one, DrillSyousai.writeOut reports
		// failure only through the shared error number.
		if (_drill != null) {
			_drill.writeOut();
			int errNo = _parent.getErrorNo();
			if (errNo != 0) {
				
			}
		}

	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id);
		dest.writeString(_version);
		dest.writeString(_title);
		dest.writeString(_exmode);
		// The nested drill goes last and may be null; the Parcel constructor reads it back in the
		// same position using DrillSyousai's class loader.
		dest.writeParcelable(_drill, 0);
	}

	// Parcelの生成
	public static final Parcelable.Creator<Drill_ID> CREATOR = new Parcelable.Creator<Drill_ID>() {
		/** Parcelableオブジェクト生成 */
		public Drill_ID createFromParcel(Parcel in) {
			return new Drill_ID(in);
		}

		/** Parcelable配列生成 */
		public Drill_ID[] newArray(int size) {
			return new Drill_ID[size];
		}
	};
}
