/*
 * Models one quiz question: it reads the fields of a question element from an XML pull parser,
 * carries them between components as a Parcelable, and writes them back out as XML through the
 * parent DataInOut. The parent comes from DataInOut.getOneceParent() in both constructors, and it
 * takes the parse error codes, the output writes and the cache that maps image URLs to saved file
 * names. Nested answer elements are parsed by Answer and written back by it in list order.
 */
package jp.co.obtelix.kentei.karuizawa;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// 問題
public class Question implements Parcelable {
	private static final String TAG = "Question";

	/**
	 * Thin wrapper so every debug message in this class goes through Log.d.
	 */
	private void LOGD(String tag, String msg) {
		Log.d(tag, msg);
	}

	// 通し番号
	public String _no = null;
	// 背景色
	public String _acolor = null;
	// 問題タイトル
	public String _title = null;

	// 問題文－本文
	public String _text = null;
	// 問題文－文字色
	public String _textColor = null;
	// 問題文－フォント
	public String _textFont = null;
	// 問題文－画像URL
	public String _textImage = null;
	
	// ヒント文
	public String _hint = null;
	
	// 解説
	public String _explanation = null;

	// 回答リスト
	public List<Answer> _answer = null;
	
	// 親のデータクラス
	private DataInOut _parent = null;

    /** Parcelable実装 **/
    public static final Parcelable.Creator<Question> CREATOR
        = new Parcelable.Creator<Question>() {
            @Override
            public Question createFromParcel(Parcel in) {
                return new Question(in);
            }
            @Override
            public Question[] newArray(int size) {
                return new Question[size];
            }
    };

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

    /** Parcelable実装 **/
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The write order here must match the read order in Question(Parcel) field for field;
		// swapping two lines silently shifts every later value.
		dest.writeString(_no);
		dest.writeString(_acolor);
		dest.writeString(_title);
		dest.writeString(_text);
		dest.writeString(_textColor);
		dest.writeString(_textFont);
		dest.writeString(_textImage);
		dest.writeString(_hint);
		dest.writeString(_explanation);
		dest.writeList(_answer);
	}

    /** Parcelable実装 **/
	private Question(Parcel in) {

		_no = in.readString();
		_acolor = in.readString();
		_title = in.readString();
		_text = in.readString();
		_textColor = in.readString();
		_textFont = in.readString();
		_textImage = in.readString();
		_hint = in.readString();
		_explanation = in.readString();
	    // The list is created before readList fills it, so _answer is never null after
	    // unparceling, as it also is after XML parsing, which writeOut relies on.
	    this._answer = new ArrayList<Answer>();
		in.readList(this._answer, Answer.class.getClassLoader());
		// 親のクラス
		_parent = DataInOut.getOneceParent();
	}

	public Question(XmlPullParser parser) {

	    int eventType;
		
		_answer = new ArrayList<Answer>();

		_parent = DataInOut.getOneceParent();

		try {
		    // Seeding with START_TAG lets the loop run once on the current event, so the parser is
		    // expected to already sit on the question start tag.
		    eventType = XmlPullParser.START_TAG;
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        if (eventType == XmlPullParser.START_TAG && "question".equals(parser.getName())) {
					int attributeCount = parser.getAttributeCount();
					for (int i=0; i<attributeCount; i=i+1) {
						if (parser.getAttributeName(i).compareTo("no") == 0) {
						        _no = parser.getAttributeValue(i);
						} else if (parser.getAttributeName(i).compareTo("acolor") == 0) {
						        _acolor = parser.getAttributeValue(i);
						}
				    }
					// Scans the children until the matching end tag, returning with the parser
					// left on that end tag for the caller to continue from.
					while( (eventType = parser.next()) != XmlPullParser.END_DOCUMENT ){
						if (eventType == XmlPullParser.END_TAG && "question".equals(parser.getName())) {
		        				return;
						} else if (eventType == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
							// Only the event right after the start tag is checked; an empty
							// element such as <title/> gives END_TAG here, and the field stays
							// null.
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								_title = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG && "url".equals(parser.getName())) {
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								// The url text is consumed so it is not picked up by the TEXT
								// branch below, but it is not stored.
								parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG && "hint".equals(parser.getName())) {
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								_hint = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG && "explanation".equals(parser.getName())) {
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								_explanation = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG && "answer".equals(parser.getName())) {
							// 回答クラス解析
							Answer answer = new Answer(parser);
							_answer.add(answer);
						} else if (eventType == XmlPullParser.START_TAG && "text".equals(parser.getName())) {
							// The text element's attributes are read here, while its body arrives
							// later as a separate TEXT event handled by the last branch.
							attributeCount = parser.getAttributeCount();
							for (int i=0; i<attributeCount; i=i+1) {
							    if (parser.getAttributeName(i).compareTo("color") == 0) {
							        _textColor = parser.getAttributeValue(i);
							    } else if (parser.getAttributeName(i).compareTo("font") == 0) {
							        _textFont = parser.getAttributeValue(i);
							    } else if (parser.getAttributeName(i).compareTo("image") == 0) {
							        _textImage = parser.getAttributeValue(i);
							    }
							}
						} else if (eventType == XmlPullParser.TEXT) {
						    String str = parser.getText();
							// White space between tags is skipped; any other text overwrites
							// _text, so the last such text wins.
							if (!parser.isWhitespace()) {
		    					_text = str;
				                String xmlStr = String.format("text[%s] textColor[%s] textFont[%s] textImage[%s]", 
		    					_text, _textColor, _textFont, _textImage);
				                LOGD(TAG, xmlStr);
							}
						}
		            }
		        }
		    }
		} catch (XmlPullParserException e) {
			// On a parse or read failure the parent gets a negative error code, -1 for XML and -2
			// for I/O, and the fields already read are kept.
			String str = String.format("XmlPullParserException !! Question");
        	LOGD(TAG, str);
			// 処理を中断(サーバーエラー)
			_parent._protocolError = -1;
		} catch (IOException e) {
			// 処理を中断(サーバーエラー)
			_parent._protocolError = -2;
			String str = String.format("IOException !! Question");
	    	LOGD(TAG, str);
		}
	}

	public void writeOut(FileOutputStream fileOutputStream) {
	    String str;
		
		LOGD(TAG, "Question writeOut()");
		
		// The acolor attribute is written only when it is non-empty; no is always written,
		// escaped.
		if (_acolor != null && _acolor.length() >0) {
		    str = String.format("<question no=\"%s\" acolor=\"%s\">", DataInOut.escape(_no), DataInOut.escape(_acolor));
		} else {
		    str = String.format("<question no=\"%s\">", DataInOut.escape(_no));
		}
		_parent.WD(fileOutputStream, str);
		// タイトル
	    str = String.format("<title>");
		_parent.WD(fileOutputStream, str);
	    str = DataInOut.escape(_title);
		_parent.WD(fileOutputStream, str);
    	str = String.format("</title>");
    	_parent.WD(fileOutputStream, str);
    	// 問題文

		if (_text != null) {
	        // The opening tag is built up piece by piece so each optional attribute appears only
	        // when its field is non-null.
	        str = "<text";
			if (_textColor != null) {
	            str = str + " color=\"";
			    str = str + DataInOut.escape(_textColor);
			    str = str + "\"";
			}
			if (_textFont != null) {
	            str = str + " font=\"";
			    str = str + DataInOut.escape(_textFont);
			    str = str + "\"";
			}
			if (_textImage != null) {
				String fName;
				// urlMap caches downloads by URL: the first question with a given URL fetches the
				// bitmap, saves it and records the file name, and later questions reuse that name
				// without downloading again.
				if (_parent.urlMap.get(_textImage) == null) {
					// ダウンロードしていない場合
					Bitmap bitmap = _parent.getBitmapFromURL(_textImage);
					fName = _parent.writeBitmap(_textImage, bitmap);
					_parent.urlMap.put(_textImage, fName);
				} else {
					fName = _parent.urlMap.get(_textImage);
				}
				// 画像URLを保存先ファイル名に置き換え
				_textImage = fName;
	            str = str + " image=\"";
			    str = str + _textImage;
			    str = str + "\"";
			}
			str = str + ">";
		    _parent.WD(fileOutputStream, str);
		    str = DataInOut.escape(_text);
			_parent.WD(fileOutputStream, str);
			str = String.format("</text>");
			_parent.WD(fileOutputStream, str);
		} else {
			// A missing text body is written as an empty element, so the element is always
			// present; hint and explanation are handled the same way below.
			str = String.format("<text/>");
			_parent.WD(fileOutputStream, str);
		}
    	
    	// ヒント文
		if (_hint != null) {
	        str = String.format("<hint>");
	    	_parent.WD(fileOutputStream, str);
	        // Hint text is wrapped in CDATA without escaping, unlike the title and text body.
	        str = String.format("<![CDATA[");
	    	_parent.WD(fileOutputStream, str);
		    str = String.format("%s", _hint);
			_parent.WD(fileOutputStream, str);
	        str = String.format("]]>");
	    	_parent.WD(fileOutputStream, str);
			str = String.format("</hint>");
	    	_parent.WD(fileOutputStream, str);
		} else {
			str = String.format("<hint/>");
			_parent.WD(fileOutputStream, str);
		}
    	// 解説文
		if (_explanation != null) {
	        str = String.format("<explanation>");
	    	_parent.WD(fileOutputStream, str);
	        str = String.format("<![CDATA[");
	    	_parent.WD(fileOutputStream, str);
			str = String.format("%s", _explanation);
			_parent.WD(fileOutputStream, str);
	        str = String.format("]]>");
	    	_parent.WD(fileOutputStream, str);
			str = String.format("</explanation>");
	    	_parent.WD(fileOutputStream, str);
		} else {
			str = String.format("<explanation/>");
			_parent.WD(fileOutputStream, str);
		}
    	
    	// 回答
		for (int i=0; i<_answer.size(); i=i+1) {
		    Answer answer = _answer.get(i);
		    answer.writeOut(fileOutputStream);
		}
    	
    	// フッター
	    str = String.format("</question>");
		_parent.WD(fileOutputStream, str);
  
	}
}
