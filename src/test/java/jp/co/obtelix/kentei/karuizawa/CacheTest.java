/*
 * Checks the title screen's drill list against the server and the cache it writes. A drill is read
 * from the cache while the category's version for it is unchanged, and fetched again once that
 * version changes. With the server stopped, an existing cache is used. With no cache, or with a
 * category file that fails to parse, the title shows an error toast and finishes.
 */
package jp.co.obtelix.kentei.karuizawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The title screen's sync between the drill server and the cache on external storage. */
public class CacheTest extends DrillHarness {

	@Test
	public void cacheIsReadWhileVersionsMatchAndRebuiltWhenOneChanges() throws Exception {
		startTitle();
		// The cache from the first start still holds the old title, so seeing it proves the drill
		// came from the cache.
		serve("karuizawa1.xml", "<title>軽井沢の歴史</title>", "<title>軽井沢の歩み</title>");
		assertEquals("軽井沢の歴史", text(openDrill("1").get(), R.id.drillTitleTextView));

		// Raising drill 1's version makes the next start fetch that drill again.
		serve("karuizawa.xml", "<drill id=\"1\" version=\"1\"", "<drill id=\"1\" version=\"2\"");
		assertEquals("軽井沢の歩み", text(openDrill("1").get(), R.id.drillTitleTextView));
	}

	@Test
	public void unreachableServerWithACacheReadsTheCache() throws Exception {
		startTitle();
		server.stop();
		KenteiActivity title = startTitle();
		assertEquals("軽井沢の歴史", text(title, R.id.drillButton1));
		assertEquals("軽井沢の歴史", text(openDrill(title, "1").get(), R.id.drillTitleTextView));

		// The loader on its own falls back the same way: no error, and the second drill still
		// comes from the cache.
		DataInOut data = new DataInOut(RuntimeEnvironment.getApplication());
		data.setCategory("karuizawa");
		data.dataGetAndLocalCacheCreate();
		assertEquals(0, data.getErrorNo());
		assertEquals("軽井沢の自然", data._category._data.get(1)._drill._title);
	}

	private void titleFailsWith(int message) throws Exception {
		String expected = RuntimeEnvironment.getApplication().getString(message);
		KenteiActivity title = startTitle();
		idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(title.isFinishing());
	}

	@Test
	public void unreachableServerWithNoCacheClosesTheTitle() throws Exception {
		server.stop();
		titleFailsWith(R.string.string_before_serverconnecterror);
	}

	@Test
	public void malformedCategoryClosesTheTitle() throws Exception {
		serve("karuizawa.xml", "</category>", "</drill>");
		titleFailsWith(R.string.string_fumeierror);
	}
}
