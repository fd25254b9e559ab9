/*
 * Holds one goal entry: it is read from an XML stream, written back as XML, and passed between
 * components as a Parcelable. The parsing constructor takes the id, pass and flag attributes from
 * the goal tag, then reads its title, url and text children up to the matching end tag. writeOut
 * emits the element through the parent's WD calls. A text image is looked up in the parent's
 * urlMap; on a miss the bitmap is fetched and stored, and the map entry is added. The parcel write
 * and read must keep the same field order.
 */
package jp.co.obtelix.kentei.karuizawa;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Goal implements Parcelable {
	private static final String TAG = "Goal";

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. _parent is not parcelled,
	 * so it is fetched again from DataInOut.getOneceParent().
	 */
	private Goal( Parcel in){
		_goalId = in.readString();
		_pass = in.readString();
		_flag = in.readString();
		_title = in.readString();
		_text = in.readString();
		_textImage = in.readString();
		_url = in.readString();
		_endTime = in.readLong();
		_parent = DataInOut.getOneceParent();
	}

	public String _goalId = null;
	public String _pass = null;
	public String _flag = null;

	public String _title = null;
	public String _text = null;
	public String _textImage = null;
	public String _url = null;
	/**
	 * _endTime is neither read from nor written to the XML; it travels only through
	 * setTime/getTime and the parcel.
	 */
	public long _endTime = 0;
	private DataInOut _parent = null;

	public Goal(XmlPullParser parser) {
		int eventType = XmlPullParser.START_TAG;
		_parent = DataInOut.getOneceParent();

		// The parser is expected to be positioned on the goal start tag
List:	while (eventType != XmlPullParser.END_DOCUMENT) {
			try	{
				switch(eventType)
				{
				case XmlPullParser.START_TAG:
					if ("goal".equals(parser.getName())) {
						int cnt = parser.getAttributeCount();
						// Attributes other than id, pass and flag are ignored; if a name repeats,
						// the later value wins.
						for ( int i = 0; i < cnt; ++i) {
							//	[0]id="10"	String
							if (parser.getAttributeName(i).compareTo("id") == 0) {
								_goalId = parser.getAttributeValue(i);
							} else
								if (parser.getAttributeName(i).compareTo("pass") == 0) {
									_pass = parser.getAttributeValue(i);
								} else
									if (parser.getAttributeName(i).compareTo("flag") == 0) {
										_flag = parser.getAttributeValue(i);
									}
						}
// The first pass sees the goal start tag itself, which matches no child name, and then advances.
// The loop ends on the goal END_TAG, leaving the parser positioned there, or on END_DOCUMENT.
List2:					while (eventType != XmlPullParser.END_DOCUMENT) {
							if ((eventType != XmlPullParser.END_TAG)
								|| ("goal".equals(parser.getName()) == false)) {
								switch(eventType)
								{
								case XmlPullParser.START_TAG:
									if ("title".equals(parser.getName())) {
										// parser.next() consumes the element's text at once. For
										// an empty element it returns END_TAG instead, so the
										// field stays null. For example, <text
										// image="img1">Hello</text> sets _textImage to "img1" and
										// _text to "Hello".
										if (parser.next() == XmlPullParser.TEXT) {
											_title = parser.getText();
										}
									} else if ("url".equals(parser.getName())) {
										if (parser.next() == XmlPullParser.TEXT) {
											_url = parser.getText();
										}
									} else if ("text".equals(parser.getName())) {
										int textAttributeCount = parser.getAttributeCount();
										for ( int j = 0; j < textAttributeCount; ++j) {
											if (parser.getAttributeName(j).compareTo("image") == 0) {
												_textImage = parser.getAttributeValue(j);
											}
										}
										if (parser.next() == XmlPullParser.TEXT) {
											_text = parser.getText();
										}
									}

									break;

								// Loose text between child elements also overwrites _text;
								// white space between them is skipped.
								case XmlPullParser.TEXT:
									if (!parser.isWhitespace()) {
										_text = parser.getText();
									}
									break;
								}
								eventType = parser.next();
							} else {
								break List2;
							}
						}

						// Leaving the outer loop here means only one goal element is consumed per
						// constructor call.
						break List;
					}
					break;
				}
			} catch ( XmlPullParserException e ) {
				Log.d(TAG,  String.format("XmlPullParserException !! Goal"));
				_parent._protocolError = -1;
				break;
			} catch (IOException e2) {
				_parent._protocolError = -2;
				Log.d(TAG,  String.format("IOException !! Goall"));
				break;
			}
		}
	}

	private void LOGD( String msgTag, String message ) {
		Log.d(msgTag, message);
	}

	public void setTime( long tt ) {
		_endTime = tt;
	}
	public long getTime() {
		return( _endTime );
	}


	public void writeOut( FileOutputStream output) {
		String line = null;

		LOGD(TAG, "Goal writeOut()");
		// Each WD call writes one fragment. The attribute values and body texts go through
		// DataInOut.escape, while the image path attribute is written as returned by the parent.
		line = String.format("<goal id=\"%s\" pass=\"%s\" flag=\"%s\">", DataInOut.escape(_goalId), DataInOut.escape(_pass), DataInOut.escape(_flag));
		_parent.WD(output, line);
		if ( _title != null ) {
			line = String.format("<title>");
			_parent.WD(output, line);
			line = DataInOut.escape(_title);
			_parent.WD(output, line);
			line = String.format("</title>");
			_parent.WD(output, line);
		} else {
			line = String.format("<title/>");
			_parent.WD(output, line);
		}
		if ( _text != null ) {
			line = String.format("_text != null && Goal writeOut() _textImage[%s]", _textImage);
			LOGD(TAG, line);
			// urlMap maps an image reference to its stored path. For example, with "img1" absent,
			// the bitmap is fetched, written, and the map entry "img1"→p is added. The tag becomes
			// <text image="p">, and _textImage is replaced by p, so later calls look up p instead.
			if (_textImage != null) {
				line = null;
				if (_parent.urlMap.get(_textImage) == null) {
					Bitmap bitmap = _parent.getBitmapFromURL(_textImage);
					String path = _parent.writeBitmap(_textImage, bitmap);
					_parent.urlMap.put(_textImage, path);
					line = String.format("<text image=\"%s\">", path);
					_textImage = path;
				} else {
					line = String.format("<text image=\"%s\">", _parent.urlMap.get(_textImage));
					_textImage = _parent.urlMap.get(_textImage);
				}
				_parent.WD(output, line);
			} else {
				line = String.format("<text>");
				_parent.WD(output, line);
			}

			line = DataInOut.escape(_text);
			_parent.WD(output, line);

			line = String.format("</text>");
			_parent.WD(output, line);
		} else {
			line = String.format("Goal writeOut() _textImage[%s]", _textImage);
			LOGD(TAG, line);
			// With no body text but an image present, a text element is still written, carrying
			// only the image attribute and an empty body.
			if (_textImage != null) {
				line = null;
				if (_parent.urlMap.get(_textImage) == null) {
					Bitmap bitmap = _parent.getBitmapFromURL(_textImage);
					String path = _parent.writeBitmap(_textImage, bitmap);
					_parent.urlMap.put(_textImage, path);
					line = String.format("<text image=\"%s\">", path);
				} else {
					line = String.format("<text image=\"%s\">", _parent.urlMap.get(_textImage));
				}
				_parent.WD(output, line);
				_textImage = _parent.urlMap.get(_textImage);
				line = String.format("2 Goal writeOut() _textImage[%s]", _textImage);
				LOGD(TAG, line);
				line = String.format("</text>");
				_parent.WD(output, line);
			} else {
				line = String.format("<text/>");
				_parent.WD(output, line);
			}
		}
		if ( _url != null ) {
			line = String.format("<url>");
			_parent.WD(output, line);
			line = String.format("url _url[%s]", _url);
			LOGD(TAG, line);
			line = String.format("after url _url[%s]", _url);
			LOGD(TAG, line);
			_parent.WD(output, DataInOut.escape(_url));
			line = String.format("</url>");
			_parent.WD(output, line);
		} else {
			line = String.format("<url/>");
			_parent.WD(output, line);
		}
		line = String.format("</goal>");
		_parent.WD(output, line);
	}


	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_goalId);
		dest.writeString(_pass);
		dest.writeString(_flag);
		dest.writeString(_title);
		dest.writeString(_text);
		dest.writeString(_textImage);
		dest.writeString(_url);
		dest.writeLong(_endTime);
	}
	public static final Parcelable.Creator<Goal> CREATOR = new Parcelable.Creator<Goal>() {
		public Goal createFromParcel(Parcel in) {
			return new Goal(in);
		}
		public Goal[] newArray(int size) {
			return new Goal[size];
		}
	};
}
