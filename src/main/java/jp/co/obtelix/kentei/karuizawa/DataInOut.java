/*
 * Fetches drill data as XML, either from a server script or from cached files under external
 * storage, and parses it with a pull parser into a category list and per-drill question sets.
 * createXML or createHD_XML point the shared _parser at a stream, and createCategory or
 * createDrillSyousaiQuestion then consume it, so each parse must follow its matching open. The
 * cache flows compare item versions between the server list and the local list. They then either
 * read every drill from local files or fetch every drill again and write a new cache. Most
 * failures are not thrown but recorded in _errno and _protocolError, which the callers read after
 * each step. Downloaded pages and bitmaps are saved under the same base directory, and the error
 * state and category list can be parceled.
 */
package jp.co.obtelix.kentei.karuizawa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each constructed instance registers itself as the one returned by getOneceParent(), so the most
 * recently built instance wins.
 */
public class DataInOut implements Parcelable {
	private static final String TAG = "DataInOut";
	
	/**
	 * Codes stored in _errno, where 0 means no error; createXML and createHD_XML reset it to 0
	 * before each attempt.
	 */
	public static final int SERVER_ERROR = 1;	// サーバーエラー
	public static final int NETWORK_ERROR = 2;	// ネットワークエラー
	public static final int URL_ERROR = 3;		// URLエラー
	public static final int UNKNOWN_ERROR = 4;	// 予期せぬエラー
	
	/**
	 * Base address of the server script; createXML appends ?category= with _url_category and then
	 * _url_add unchanged.
	 */
	public String _url = "http://drill.example/drill/drill.cgi";
	/**
	 * Category name used both as the category query value and as the last directory of getBase()
	 * and the start of each cache file name.
	 */
	private String _url_category = "karuizawademo";
	/**
	 * Suffix added unchanged, either to the query string for server fetches or between the
	 * category and .xml for local files; null adds nothing.
	 */
	private String _url_add = null;
	
	/**
	 * Shared pull parser, set by createXML or createHD_XML and read by the parse methods; it is
	 * set to null when opening fails, which later parses treat as an error.
	 */
	private XmlPullParser _parser = null;
	private Context _context = null;
	
	private String _err = null;

	public int _errno = 0;
	/**
	 * Set to -1 on an XML error and to -2 on an I/O error while reading a drill; _downLoadData
	 * turns any nonzero value into UNKNOWN_ERROR.
	 */
	public int _protocolError = 0;		// プロトコルのエラーは＝－１
	
	public Map<String, String> urlMap = new HashMap<String, String>();
	
	/**
	 * _category is the list being worked on, while in the cache flows _categoryHD briefly holds
	 * the list read from local files for the version comparison.
	 */
	public Category _category = null;
	public Category _categoryHD = null;
	
	// シングルトン
	public static DataInOut _onece = null;
	
	/**
	 * The context supplies resource strings, the package name and the storage path; registering
	 * this as the shared instance replaces any earlier one.
	 */
	public DataInOut(Context context) {
		_context = context;
		_onece = this;
	}
	
	// シングルトンの為に使う
	public static DataInOut getOneceParent() {
		return _onece;
	}
	
	public int getProtocolError() {
		return _protocolError;
	}
	
	public String getErrorInit() {
		return _err;
	}
	public int getErrorNo() {
		return _errno;
	}

	private void LOGD(String tag, String mes) {
		Log.d(TAG, mes);
	}

	
	/**
	 * Connections opened by createXML are kept in fields so the parser can read their streams
	 * after createXML returns and clean() can disconnect them.
	 */
	private HttpsURLConnection _conn = null;
	private HttpURLConnection _conn2 = null;
	
	// 接続・パーサー・カテゴリを解放する
	public void clean() {
		if (_parser != null) {
			_parser = null;
		}
		if (_conn != null) {
			_conn.disconnect();
			_conn = null;
		}
		if (_conn2 != null) {
			_conn2.disconnect();
			_conn2 = null;
		}
		_category = null;
		_categoryHD = null;
	}
	
	
	/**
	 * Changes both the query value and the storage directory, so it should be called before
	 * fetching or caching.
	 */
	public void setCategory(String category) {
		_url_category = category;
		LOGD(TAG, String.format("setCategory() category[%s]", category));
	}
	
	private synchronized void dspMes(String mes) {
		LOGD(TAG, mes);
		if (_context == null) {
			return;
		}
	}
	
	/**
	 * Example: with urladd "&x=1" and a default locale of ja_JP, the suffix becomes
	 * "&x=1&locale=ja_JP"; a null urladd gives "null&locale=..." through string concatenation.
	 * downLoadData, hdData and _downLoadNext overwrite _url_add, so the value only applies to
	 * fetches made before those run.
	 */
	public void setUrlAdd(String urladd) {
		Locale locale = Locale.getDefault();

		_url_add = urladd;
		_url_add += "&locale=";
		if (locale != null) {
			_url_add += locale.toString();
		}
	}
	
	/**
	 * Builds the category list from the current parser stream and returns its item count. With no
	 * open stream it returns -1 and sets NETWORK_ERROR, which is how a missing cache file or a
	 * failed parser setup reaches callers. The lock on _parser keeps the parse from overlapping
	 * another use of the same parser.
	 */
	public int createCategory() {
		int ret = -1;
		
		if (_parser == null) {
			LOGD(TAG, "createCategory() _parser がヌルです。異常です。");
			_errno = NETWORK_ERROR;
		} else {
			synchronized (_parser) {
				_category = new Category(_parser);
			}
			if (_category == null) {
				_errno = UNKNOWN_ERROR;
			} else {
				ret = _category._data.size();
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads one drill from the open stream into a new DrillSyousai that is attached to did before
	 * parsing, so did keeps a partial drill if reading stops early. Returns 0 on success or when
	 * the document ends before any drill tag. Returns -1 when no stream is open or when the XML or
	 * the stream fails; those two failures also set _protocolError.
	 */
	public int createDrillSyousaiQuestion(Drill_ID did) {
		int eventType = 0;
		int ret = -1;
		int cnt = 0;
		
		if (_parser == null) {
			LOGD(TAG, String.format("createDrillSyousaiQuestion() _parser null!!"));
			return ret;
		} else {
			LOGD(TAG, String.format("createDrillSyousaiQuestion() did[%s]", did._id));
		}
		DrillSyousai ds = new DrillSyousai();
		
		did._drill = ds;
		
		try {
			// drill タグまで読み進める
			do {
				eventType = _parser.next();
				if (eventType == XmlPullParser.END_DOCUMENT) {
					return 0;
				}
			} while (eventType != XmlPullParser.START_TAG || !"drill".equals(_parser.getName()));

			// Unknown attributes are ignored, and attributes absent here keep whatever
			// DrillSyousai starts with.
			cnt = _parser.getAttributeCount();
			
			for (int i = 0; i < cnt; i++) {
				if (_parser.getAttributeName(i).compareTo("id") == 0) {
					ds._id = _parser.getAttributeValue(i);
				} else if (_parser.getAttributeName(i).compareTo("timeup") == 0) {
					ds._timeup = _parser.getAttributeValue(i);
				} else if (_parser.getAttributeName(i).compareTo("timeout") == 0) {
					ds._timeout = _parser.getAttributeValue(i);
				} else if (_parser.getAttributeName(i).compareTo("qrandom") == 0) {
					ds._qrandom = _parser.getAttributeValue(i);
				} else if (_parser.getAttributeName(i).compareTo("arandom") == 0) {
					ds._arandom = _parser.getAttributeValue(i);
				} else if (_parser.getAttributeName(i).compareTo("qmax") == 0) {
					ds._qmax = _parser.getAttributeValue(i);
				} else if (_parser.getAttributeName(i).compareTo("dtype") == 0) {
					ds._dtype = _parser.getAttributeValue(i);
				}
			}
			// Reads child elements until the drill end tag or the document end; other tags and
			// text are skipped.
			CONT_MAIN : while(true) {
				eventType = _parser.next();
				
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				} else if (eventType == XmlPullParser.END_TAG && "drill".equals(_parser.getName())) {
					break;
				} else if (eventType == XmlPullParser.START_TAG && "title".equals(_parser.getName())) {
					// Only text that directly follows the start tag is taken; an empty element
					// yields no TEXT event and leaves the field unchanged.
					if (_parser.next() == XmlPullParser.TEXT) {
						ds._title = _parser.getText();
					}
					continue CONT_MAIN;
				} else if (eventType == XmlPullParser.START_TAG && "description".equals(_parser.getName())) {
					if (_parser.next() == XmlPullParser.TEXT) {
						ds._description = _parser.getText();
					}
					continue CONT_MAIN;
				} else if (eventType == XmlPullParser.START_TAG && "backgroundimage".equals(_parser.getName())) {
					if (_parser.next() == XmlPullParser.TEXT) {
						ds._backgroundImage = _parser.getText();
					}
					continue CONT_MAIN;
				} else if (eventType == XmlPullParser.START_TAG && "question".equals(_parser.getName())) {
					// Question and Goal are built from the parser while it sits on their start
					// tag.
					Question qs = new Question(_parser);
					ds._question.add(qs);
					continue CONT_MAIN;
				} else if (eventType == XmlPullParser.START_TAG && "goal".equals(_parser.getName())) {
					Goal gl = new Goal(_parser);
					ds._goal.add(gl);
					continue CONT_MAIN;
				}
			}
			
			int qcnt = ds._question.size();
			
			// 問題をランダムに並び替え
			if (ds._qrandom.compareTo("1") == 0) {
				List<Question> qtmps = new ArrayList<Question>();
				for (int i = 0; i < qcnt; i++) {
					Question qtmp;
					// ランダムな問題を拾う
					while(true) {
						qtmp = getRandomQuestion(ds);
						if (qtmps.contains(qtmp) == false) {
							break;
						}
					}
					qtmps.add(qtmp);
				}
				if (ds._question.size() == qtmps.size()) {
					ds._question = qtmps;
				}
			}
			qcnt = ds._question.size();
			// An arandom value of "1" shuffles each question's answers in the same way.
			if (ds._arandom.compareTo("1") == 0) {
				for (int i = 0; i < qcnt; i++) {
					Question qtmp = ds._question.get(i);
					setRandomAnswer(qtmp);
				}
				ret = 0;
			} else {
				ret = 0;
			}
		} catch (XmlPullParserException e) {
			String tmp3 = String.format("XmlPullParserException !! createDrillSyousaiQuestion");
			LOGD(TAG, tmp3);
			_protocolError = -1;
			ret = -1;
		} catch (IOException e) {
			_protocolError = -2;
			String tmp3 = String.format("IOException !! createDrillSyousaiQuestion");
			LOGD(TAG, tmp3);
			ret = -1;
		}
		
		return ret;
	}
	/**
	 * Shuffles the answers by rejection sampling. With no answers the loop does not run and the
	 * list stays empty, so getRandomAnswer is never called on an empty list.
	 */
	private void setRandomAnswer(Question qs) {

		int acnt = qs._answer.size();
		Answer atmp;
		
		// 答えをランダムに並び替え
		List<Answer> atmps = new ArrayList<Answer>();
		for (int j = 0; j < acnt; j++) {
			
			// ランダムな答えを拾う
			while(true) {
				atmp = getRandomAnswer(qs);
				if (atmps.contains(atmp) == false) {
					break;
				}
			}
			
			atmps.add(atmp);
		}
		if (qs._answer.size() == atmps.size()) {
			qs._answer = atmps;
		}
	}
	/**
	 * Math.random() lies in [0,1), so the floor of it times the size is a valid index; for 4
	 * answers, 0.73 gives 2.92 and so index 2.
	 */
	private Answer getRandomAnswer(Question qs) {
		int acnt = qs._answer.size();
		int anum = (int)Math.floor(Math.random() * acnt);
		return qs._answer.get(anum);
	}
	/**
	 * Uses the same index scheme as getRandomAnswer; the caller's loop runs once per question, so
	 * it is only reached when the list is nonempty.
	 */
	private Question getRandomQuestion(DrillSyousai ds) {
		int qcnt = ds._question.size();
		int qnum = (int)Math.floor(Math.random() * qcnt);
		return ds._question.get(qnum);
	}
	
	/**
	 * Opens the category list, from local files when hd is true and from the server otherwise, and
	 * parses it only if the open reported no error. A failed parser setup leaves _errno at 0 and
	 * _parser null, so createCategory supplies NETWORK_ERROR. A nonzero _protocolError becomes
	 * UNKNOWN_ERROR.
	 */
	private void _downLoadData(boolean hd) {
		LOGD(TAG, String.format("_downLoadData() hd[%s]", (hd == true) ? "true" : "false"));
		if (hd) {
			createHD_XML();
		} else {
			createXML();
		}

		if (getErrorNo() == 0) {
			if (createCategory () == -1) {
				// _parser が null
				LOGD(TAG, "createCategory() でエラーです。");
			} else if (getProtocolError() != 0) {
				_errno = UNKNOWN_ERROR;
			}
		}
	}
	/**
	 * For every listed drill with an id, opens that drill's XML and parses it into the drill;
	 * _category must be set first. Example: for id d01 the query becomes
	 * ?category=karuizawademo&did=d01, while the local file is <base>/karuizawademod01.xml. A
	 * failed open only skips that drill but leaves _errno set, while a failed parse stops the
	 * loop.
	 */
	private void _downLoadNext(boolean hd) {
		Drill_ID did = null;
		int ret = -1;
		String mes = String.format("_downLoadNext() Category create Ok. next step");
		LOGD(TAG, mes);
		
		// Category作成出来たので、問題部を取りに行く。
		for (int i = 0; i < _category._data.size(); i++) {
			did = _category._data.get(i);
			
			if (did != null) {
				if (did._id != null) {
					if (hd) {
						_url_add = "";
						_url_add += did._id;
						createHD_XML();
					} else {
						_url_add = "&did=";
						_url_add += did._id;
						createXML();
					}
					if (getErrorNo() != 0) {
						LOGD(TAG, "createQuestion() でエラーです。");
					} else {
						ret = createDrillSyousaiQuestion(did);
						if (ret == -1) {
							mes = String.format("createDrillSyousaiQuestion() [%s] ret[%d] でエラーです。", _url_add, ret);
							LOGD(TAG, mes);
							return;
						}
					}
				}
			}
		}
	}
	/**
	 * Both entry points clear _url_add so that the category list itself is opened rather than a
	 * drill.
	 */
	private void downLoadData() {
		LOGD(TAG, "downLoadData()");
		_url_add = "";
		_downLoadData(false);
	}
	private void hdData() {
		LOGD(TAG, "hdData()");
		_url_add = "";
		_downLoadData(true);
	}
	/**
	 * Returns true only when the server list in _category and the local list in _categoryHD are
	 * nonempty, equally long and carry equal version strings at every position. Items are matched
	 * by position, not by id. _categoryHD must be set whenever _category has items.
	 */
	private boolean checkDataVersion() {
		if (_category != null) {
			if (_category._data == null) {
				return false;
			} else if (_category._data.size() == 0) {
				return false;
			} else if (_category._data.size() == _categoryHD._data.size()) {
				for (int i = 0; i < _category._data.size(); i++) {
					Drill_ID netDrill = _category._data.get(i);
					Drill_ID hdDrill = _categoryHD._data.get(i);
					if (netDrill._version.compareTo(hdDrill._version) != 0) {
						String mes = String.format("checkDataVersion() net[%s] hd[%s] ", netDrill._version, hdDrill._version);
						LOGD(TAG, mes);
						return false;
					}
				}
			} else {
				return false;
			}
			return true;
		}
		return false;
	};
	/**
	 * Deletes depth-first and stops at the first failure, returning false. A path that does not
	 * exist is not a directory, and its delete() returns false.
	 */
	private boolean removeFile(File dirOrFile) {
		if (dirOrFile.isDirectory()) {
		    String[] children = dirOrFile.list();
		    for (int i = 0; i < children.length; i++) {
		        boolean success = removeFile(new File(dirOrFile, children[i]));
		        if (!success) {
		            return false;
		        }
		    }
		}
		return dirOrFile.delete();
	}
	/**
	 * Removes the whole category directory from getBase(), including cached XML and saved images;
	 * a failure is only logged and does not set _errno.
	 */
	private void oldCacheDelete() {
		String fname = getBase();
		File f = new File(fname);
		boolean ret = removeFile(f);
		String mes;
		if (ret == false) {
			mes = String.format("oldCacheDelete() failer. [%s]", fname);
			LOGD(TAG, mes);
		} else {
			mes = String.format("oldCacheDelete() ok. [%s]", fname);
			LOGD(TAG, mes);
		}
	}

	/**
	 * Bytes use the platform default charset; a write failure sets UNKNOWN_ERROR instead of
	 * throwing, so callers must check getErrorNo().
	 */
	public void WD(FileOutputStream out, String buf) {
		try {
			out.write(buf.getBytes());
		} catch (IOException e) {
			_errno = UNKNOWN_ERROR;
		}
	}	

	// XMLに書き出す値の特殊文字をエスケープする(null は "null")
	public static String escape(String str) {
		return TextUtils.htmlEncode(String.valueOf(str));
	}

	/**
	 * Writes the whole array to a new or truncated file. On failure the stream is closed, any
	 * close error is ignored and the original exception is rethrown.
	 */
	public void writeBitmapFile(String filePath, byte[] data) throws Exception {
		OutputStream os = null;
		
		try {
			os = new FileOutputStream(filePath);
			os.write(data, 0, data.length);
			os.close();
		} catch (Exception e) {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e1) {
					
				}
			}
			throw e;
		}
	}	
	
	// URLの内容をローカルファイルに保存し、そのファイル名を返す
	public String urlFromLocalFile(String src) {
		URL               url = null;
		HttpsURLConnection      conn = null;
		HttpURLConnection      conn2 = null;
		InputStream input = null;		// InputStream
	 
		try {
			url = new URL(src);
			// useDefaultTrust() must run before openConnection so that the new connection picks up
			// the process-wide socket factory it installs.
			if (url.getProtocol().toLowerCase().equals("https")) {
			    useDefaultTrust();
			    conn = (HttpsURLConnection) url.openConnection();
			    conn.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
			    conn.setDoInput(true);
			    conn.connect();
			} else {
				conn2 = (HttpURLConnection) url.openConnection();
				conn2.connect();
			}
			if (conn != null) {
				input = conn.getInputStream();
			} else {
				input = conn2.getInputStream();
			}
	        String outname = String.format("%s/local%d.html", getBase(), _imageNameNo);
	        File dstFile = new File(outname);
	        OutputStream output = new FileOutputStream(dstFile);
	        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
	        int n = 0;
	        while (-1 != (n = input.read(buffer))) {
	            output.write(buffer, 0, n);
	        }
	        input.close();
	        output.close();
	
			_imageNameNo++;
			return outname;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;		
	}
	
	
	private static final int	DEFAULT_BUFFER_SIZE  = 1024 * 4;
	/**
	 * Sequence number for saved file names. It starts at 0 for each instance and is not parceled,
	 * so a new instance reuses names and overwrites earlier files.
	 */
	private int _imageNameNo = 0;
	
	
	 /**
	  * 受け取ったBitmapをPNG形式で保存する
	  * @param bitmapName null の場合は保存しない
	  * @param bitmap 保存する画像
	  * @return 保存したファイル名を返す（失敗時は null）
	  */
	 public String writeBitmap(String bitmapName, Bitmap bitmap) {
		 	String outname = null;
	        if (bitmapName != null && bitmap != null) {
	        	ByteArrayOutputStream os = new ByteArrayOutputStream();
	            // PNG is lossless, so the quality value 80 has no effect. bitmapName only decides
	            // whether to save; the file is named image<N>.png under getBase().
	            bitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
	            outname = String.format("%s/image%d.png", getBase(), _imageNameNo);
				try {
					writeBitmapFile(outname, os.toByteArray());
				} catch (Exception e) {
					return null;
				}
	            _imageNameNo++;
	        }
			return outname;
	 }
	 
	/**
	 * Nothing is written when no list has been loaded.
	 */
	private void newCacheCreate() {
		if (_category == null) {
			LOGD(TAG, "newCachecCreate() _category null");
			return;
		}
		_category.writeOut();
	}
	
	public String getCategory() {
		return _url_category;
	}
	
	/**
	 * Example: with the category karuizawademo the result is <external
	 * storage>/data/<package>/files/karuizawademo. It needs _context, which an instance rebuilt
	 * from a Parcel does not have.
	 */
	public String getBase() {
		String base;
		base = Environment.getExternalStorageDirectory()
				+ "/data"
				+ "/" + _context.getPackageName()
				+ "/" + "files"
				+ "/" + _url_category;
		String tmp = String.format("getBase() base[%s]", base);
		LOGD(TAG, tmp);
		return base;
	}
	
	/**
	 * Loads the list and then every drill from local files only; drills are read only if the list
	 * opened without error.
	 */
	public void dataGetLoadHD() {
		LOGD(TAG, "dataGetLoadHD()");
		hdData();
		if (getErrorNo() == 0) {
			_downLoadNext(true);
		}
	}
	
	/**
	 * Loads only the local category list and leaves the drills unparsed.
	 */
	public void dataGetLoadHDHalf() {
		LOGD(TAG, "dataGetLoadHD()");
		hdData();
		if (getErrorNo() != 0) {
			return;
		}
	}
	
	/**
	 * Fetches the server list first and then the local list, then chooses the data source. Without
	 * a usable local list, the server list is used, every drill is fetched and a new cache is
	 * written. When the versions differ, the old cache is deleted and rebuilt the same way. When
	 * the versions match, every drill is read from local files. ctmp keeps the server list because
	 * hdData() replaces _category.
	 */
	public void dataGetAndLocalCacheCreate() {
		LOGD(TAG, "dataGetAndLocalCacheCreate()");
		Category ctmp = null;
		
		_categoryHD = null;
		_category = null;
		
		downLoadData();
		LOGD(TAG, "downLoadData() return");
		// A server list that parsed but raised an error stops the whole flow. Having no list at
		// all lets the flow continue so the local cache can still be used.
		if (_category != null) {
			ctmp = _category;
			if (getErrorNo() != 0) {
				return;
			}
		} else {
			LOGD(TAG, "downLoadData() _category not found");
		}
		_category = null;
		hdData();
		LOGD(TAG, "hdData() return");
		if ( _category == null
				|| getErrorNo() != 0
				|| getProtocolError() != 0) {
			LOGD(TAG, "hdData() _category not found create cache");
			if (ctmp != null) {
				_category = ctmp;
				// The local failure set _errno; it is cleared so that the server drill fetch and
				// the cache write can proceed.
				_errno = 0;
				LOGD(TAG, "newCacheCreate() call");
				_downLoadNext(false);
				newCacheCreate();
				if (getErrorNo() != 0) {
					String txt = String.format("newCachecCreate() error[%d]", getErrorNo());
					LOGD(TAG, txt);
				}
			} else {
				LOGD(TAG, "downLoadData() network and sdcard _category not found");
				return;
			}
		} else {
			// From here _categoryHD holds the local list and _category the network list, which is
			// the pairing checkDataVersion() compares. Without a network list the local one stays,
			// so the versions match and the cache is read.
			_categoryHD = _category;
			
			if (ctmp != null) {
				_category = ctmp;
			}
			
			if (getErrorNo() != 0) {
				return;
			}
			// The whole directory is deleted before the rebuild, so files of drills no longer
			// listed do not remain.
			if (checkDataVersion() == false) {
				LOGD(TAG, "checkDataVersion() の結果等しくないので、新しいデータをキャッシュします。");
				if (getErrorNo() == 0) {
					oldCacheDelete();
					LOGD(TAG, "oldCacheDelete() return");
					if (getErrorNo() == 0) {
						_categoryHD = null;
						_downLoadNext(false);
						newCacheCreate();
						LOGD(TAG, "newCacheCreate() return");
						if (getErrorNo() != 0) {
							return;
						}
					} else {
						return;
					}
				} else {
					return;
				}
			} else {
				LOGD(TAG, "checkDataVersion() の結果等しいものなので、そのまま作業します。。");
				// With matching versions the drills come from local files, and _categoryHD is
				// released afterward.
				_downLoadNext(true);
				_categoryHD = null;
			}
		}
		
		return;
	}

	/**
	 * Makes the same decision as dataGetAndLocalCacheCreate, but when the versions match no drill
	 * is loaded. With a mismatch or no local list, every drill is still fetched and cached.
	 */
	public void dataGetAndLocalCacheCreateHalf() {
		LOGD(TAG, "dataGetAndLocalCacheCreateHalf()");
		Category ctmp = null;
		
		_categoryHD = null;
		_category = null;
		
		downLoadData();
		LOGD(TAG, "downLoadData() return");
		if (_category != null) {
			ctmp = _category;
			if (getErrorNo() != 0) {
				return;
			}
		} else {
			LOGD(TAG, "downLoadData() _category not found");
		}
		_category = null;
		hdData();
		LOGD(TAG, "hdData() return");
		if (_category == null || getErrorNo() != 0
				|| getProtocolError() != 0
				) {
			LOGD(TAG, "hdData() _category not found create cache");
			
			if (ctmp != null) {
				_category = ctmp;
				_errno = 0;
				LOGD(TAG, "newCacheCreate() call");
				_downLoadNext(false);
				newCacheCreate();
				if (getErrorNo() != 0) {
					String txt = String.format("newCachecCreate() error[%d]", getErrorNo());
					LOGD(TAG, txt);
				}
			} else {
				LOGD(TAG, "downLoadData() network and sdcard _category not found");
				return;
			}
		} else {
			_categoryHD = _category;
			
			if (ctmp != null) {
				_category = ctmp;
			}
			
			if (getErrorNo() == 0) {
				if (checkDataVersion() == false) {
					LOGD(TAG, "checkDataVersion() の結果等しくないので、新しいデータをキャッシュします。");
					if (getErrorNo() == 0) {
						oldCacheDelete();
						LOGD(TAG, "oldCacheDelete() return");
						if (getErrorNo() == 0) {
							_categoryHD = null;
							_downLoadNext(false);
							newCacheCreate();
							LOGD(TAG, "newCacheCreate() return");
						}
					}
				} else {
					LOGD(TAG, "checkDataVersion() の結果等しいものなので、そのまま作業します。。");
					_categoryHD = null;
				}
			}
		}
		
		return;
	}
	
	
    /**
     * 標準のホスト名検証を使う
     */
	static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		// Delegates each check to the platform default verifier at the moment of the call.
		public boolean verify(String hostname, SSLSession session) {
	        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
    /**
     * An SSLContext initialised with null key and trust managers uses the default ones, so
     * certificates are checked against the system trust store. Installing it as the default
     * affects every HttpsURLConnection created afterwards in the process. A failure is only
     * printed, and the previous default stays.
     */
    private static void useDefaultTrust() {
        // システム標準のトラストストアで証明書を検証する
        try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
                e.printStackTrace();
        }
    }
    
    /**
     * Points _parser at the cached file <base>/<category><_url_add>.xml; with an empty suffix that
     * is <base>/karuizawademo.xml. A missing file only nulls the parser and leaves _errno at 0, so
     * the error surfaces in the next parse. The parser object is reused across calls, and setInput
     * restarts it on the new stream.
     */
    public void createHD_XML() {
    	LOGD(TAG, "createHD_XML()");
    	String fname = "";
    	_errno = 0;
    	
    	if (_context == null) {
    		_parser = null;
    		return ;
    	}
    	fname = getBase();
    	fname += "/";
    	fname += _url_category;
    	if (_url_add != null) {
    		fname += _url_add;
    	}
    	fname += ".xml";
		
		String tmp2 = String.format("urlAdd? [%s] category[%s]", _url_add, _url_category);
    	LOGD(TAG, tmp2);
    	tmp2 = String.format("drillactivity FILE [%s]", fname);
    	LOGD(TAG, tmp2);

        File file = new File(fname);
        if (!file.exists()) {
        	_parser = null;
        	return ;
        }
        InputStream is;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
	    	_errno = SERVER_ERROR;
	    	_parser = null;
			return ;
		}
        if (_parser == null) {
        	_parser = Xml.newPullParser();
        }
		String mes = String.format("_parser [%s]", (_parser == null) ? "null" : "ari");
    	LOGD(TAG, mes);
		synchronized (_parser) {
			String tmp = "UTF-8";
			try {
				_parser.setInput(is, tmp);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mes = String.format(_context.getResources().
						getString(R.string.string_XmlPullParserException));
				dspMes(mes);
				_parser = null;
				LOGD(TAG, mes);
				return ;
			}
		}
    	LOGD(TAG, "createHD_XML() return");
    }
    
    /**
     * Opens the URL in the same way as urlFromLocalFile and decodes the body directly. Returns
     * null on an I/O failure and also when BitmapFactory cannot decode the data.
     */
    public Bitmap getBitmapFromURL(String src) {
        URL               url = null;
        HttpsURLConnection      conn = null;
        HttpURLConnection      conn2 = null;
        InputStream is = null;
     
        try {
            url = new URL(src);
			if (url.getProtocol().toLowerCase().equals("https")) {
				    useDefaultTrust();
				    conn = (HttpsURLConnection) url.openConnection();
				    conn.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				    conn.setDoInput(true);
				    conn.connect();
   			} else {
				conn2 = (HttpURLConnection) url.openConnection();
				conn2.connect();
			}

	    	if (conn != null) {
	    		is = conn.getInputStream();
	    	} else {
	    		is = conn2.getInputStream();
	    	}
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            return bmp;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
	/**
	 * Prepares the server request and attaches its response stream to _parser; the request is
	 * actually sent when getInputStream() is called. Example: with an empty suffix the URL is
	 * <_url>?category=karuizawademo. A malformed address gives URL_ERROR, a failed open gives
	 * NETWORK_ERROR, and an unreadable response, including an HTTP error status, gives
	 * SERVER_ERROR. A parser setup failure only nulls _parser.
	 */
	public void createXML() {
		String tmp = null;
		LOGD(TAG, "createXML()");
		_errno = 0;

		try {
			if (_url_add != null) {
				tmp = String.format("%s?category=%s%s", _url,  _url_category, _url_add);
			} else {
				tmp = String.format("%s?category=%s", _url,  _url_category);
			}
	    	URL dlURL = new URL(tmp);
	    	
	    	String tmp2 = String.format("URL[%s]", tmp);
	    	LOGD(TAG, tmp2);
	    	
			if (dlURL.getProtocol().toLowerCase().equals("https")) {
			    useDefaultTrust();
			    _conn = (HttpsURLConnection) dlURL.openConnection();
			   	_conn.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
			} else {
				_conn2 = (HttpURLConnection) dlURL.openConnection();
			}
		} catch (MalformedURLException e) {
			String mes = String.format(_context.getString(R.string.string_before_serverconnecterror));
			dspMes(mes);
			e.printStackTrace();
			_errno = URL_ERROR;
			String tmp2 = String.format("URL([%s:%s]) でエラーが発生 (MalformedURLException)", _url, _url_add);
	    	LOGD(TAG, tmp2);
			return ;
	    } catch (IOException e) {
	    	_errno = NETWORK_ERROR;
			String mes = String.format("%s", _context.getResources().
					getString(R.string.string_serverconnecterror));
			dspMes(mes);
			e.printStackTrace();
			String tmp2 = String.format("dllUrl IoException ([%s:%s]) でエラーが発生 (MalformedURLException)", _url, _url_add);
	    	LOGD(TAG, tmp2);
			return ;
		}

		if (_parser == null) {
			_parser = Xml.newPullParser();
		}
		String mes = String.format("_parser [%s] conn[%s] conn2[%s]",
				(_parser == null) ? "null" : "ari",
				(_conn != null) ? "ari" : "nasi",
				(_conn2 != null) ? "ari" : "nasi");
    	LOGD(TAG, mes);
		synchronized (_parser) {
	    	try {
				tmp = "UTF-8";
				// Reading starts only when exactly one connection field is set; clean() resets
				// both.
				if (_conn2 == null && _conn != null) {
					_parser.setInput(_conn.getInputStream(), tmp);
				} else if (_conn2 != null && _conn == null) {
					_parser.setInput(_conn2.getInputStream(), tmp);
				} else {
					mes = String.format(_context.getResources().
							getString(R.string.string_XmlPullParserException));
					dspMes(mes);
					_parser = null;
					LOGD(TAG, mes);
					return ;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mes = String.format(_context.getResources().
						getString(R.string.string_XmlPullParserException));
				dspMes(mes);
				_parser = null;
				LOGD(TAG, mes);
				return ;
			} catch (IOException e) {
				e.printStackTrace();
				mes = String.format("%s", _context.getResources().
						getString(R.string.string_IOException_conn_getInputStream));
				dspMes(mes);
				_errno = SERVER_ERROR;
				_parser = null;
				LOGD(TAG, mes);
				return ;
			}
		}
		LOGD(TAG, "createXML() return");
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_err);
		dest.writeInt(_errno);
		dest.writeInt(_protocolError);
		dest.writeParcelable(_category, 0);
	}
	
	public static final Parcelable.Creator<DataInOut> CREATOR = new Parcelable.Creator<DataInOut>() {
		public DataInOut createFromParcel(Parcel in) {
			return new DataInOut(in);
		}
		
		public DataInOut[] newArray(int size) {
			return new DataInOut[size];
		}
	};
	
	/**
	 * _onece points at this object only while the category is read, so any getOneceParent() call
	 * during that read returns it. Afterwards _onece is null rather than the earlier instance.
	 */
	private DataInOut(Parcel in) {
		_err = in.readString();
		_errno = in.readInt();
		_protocolError = in.readInt();
		_onece = this;
		_category = in.readParcelable(Category.class.getClassLoader());
		_onece = null;
	}
}
