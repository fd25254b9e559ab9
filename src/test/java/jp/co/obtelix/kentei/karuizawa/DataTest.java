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
		Drill_ID written = load(true)._category._data.get(0);
		Drill_ID read = load(false)._category._data.get(0);
		assertNotNull(read._drill._question.get(0)._textImage);
		assertSameData(written, read);
	}

	@Test
	public void parcelKeepsDrillQuestionsAnswersAndGoals() throws Exception {
		DataInOut data = load(true);
		data._category._data.get(0)._drill._question.get(1)._answer.get(2)._user_answer = 1;
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(data, 0);
		parcel.setDataPosition(0);
		DataInOut copy = parcel.readParcelable(DataInOut.class.getClassLoader());
		assertEquals(4, copy._category._data.get(0)._drill._question.size());
		assertSameData(data._category, copy._category);
	}
}
