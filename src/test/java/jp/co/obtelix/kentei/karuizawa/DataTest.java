/*
 * Loads the karuizawa category twice and compares the results field by field through reflection:
 * once from the server, which writes the cache, and once from that cache. A second test sets a
 * user answer, sends the loaded data through a Parcel and compares the copy.
 */
package jp.co.obtelix.kentei.karuizawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Parcel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The drill data: the cache it writes reads back, and it survives a Parcel. */
public class DataTest extends DrillHarness {

	/** Compares the public fields of two data objects, lists element by element. */
	private static void assertSameData(Object a, Object b) throws IllegalAccessException {
		// b is cast to List as well, so both sides must be lists here; sizes must match before
		// elements are compared in order.
		if (a instanceof List) {
			assertEquals(((List<?>) a).size(), ((List<?>) b).size());
			for (int i = 0; i < ((List<?>) a).size(); i++) {
				assertSameData(((List<?>) a).get(i), ((List<?>) b).get(i));
			}
		} else if (a == null || a instanceof String || a instanceof Number) {
			assertEquals(a, b);
		} else {
			assertEquals(a.getClass(), b.getClass());
			for (Field f : a.getClass().getFields()) {
				// Only public instance fields are walked, and any field typed DataInOut is
				// skipped.
				if (!Modifier.isStatic(f.getModifiers()) && f.getType() != DataInOut.class) {
					assertSameData(f.get(a), f.get(b));
				}
			}
		}
	}

	private static DataInOut load(boolean fromServer) {
		DataInOut data = new DataInOut(RuntimeEnvironment.getApplication());
		data.setCategory("karuizawa");
		if (fromServer) {
			data.dataGetAndLocalCacheCreate();
		} else {
			data.dataGetLoadHD();
		}
		assertEquals(0, data.getErrorNo());
		return data;
	}

	@Test
	public void writtenDrillReadsBackTheSame() throws Exception {
		// Markup characters in each kind of text, and an answer with no text.
		serve("karuizawa.xml", "歴史", "歴史 &amp; 文化");
		serve("karuizawa1.xml", "軽井沢", "&lt;軽井沢&gt;");
		serve("karuizawa1.xml", "宿場町", "宿場町 &amp; 街道");
		serve("karuizawa1.xml", "中山道<", "中山道 &amp; 宿場<");
		serve("karuizawa1.xml", "すばらしい", "&quot;すばらしい&quot;");
		serve("karuizawa1.xml", "history.html", "history.html?a=1&amp;b=2");
		serve("karuizawa1.xml", "富士山</answer>", "富士山</answer><answer value=\"0\" id=\"3\"/>");
		// The server load must run first, since it writes the cache that the second load reads.
		Category written = load(true)._category;
		Category read = load(false)._category;
		// The &amp; put into the category title comes back as a plain &.
		assertEquals("軽井沢の歴史 & 文化と自然", read._title);
		assertNotNull(read._data.get(0)._drill._question.get(0)._textImage);
		assertSameData(written._data.get(0), read._data.get(0));
	}

	@Test
	public void parcelKeepsDrillQuestionsAnswersAndGoals() throws Exception {
		DataInOut data = load(true);
		// Marking a user answer checks that answer state, and not just the served data, crosses
		// the Parcel.
		data._category._data.get(0)._drill._question.get(1)._answer.get(2)._user_answer = 1;
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(data, 0);
		// The parcel must be rewound to 0 before reading, or readParcelable starts past the
		// written data.
		parcel.setDataPosition(0);
		DataInOut copy = parcel.readParcelable(DataInOut.class.getClassLoader());
		assertEquals(4, copy._category._data.get(0)._drill._question.size());
		assertSameData(data._category, copy._category);
	}
}
