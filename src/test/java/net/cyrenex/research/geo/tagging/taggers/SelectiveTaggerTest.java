/*
 * Checks that SelectiveTagger finds every person named in a page and gives each the place of their
 * own paragraph.
 */
package net.cyrenex.research.geo.tagging.taggers;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import net.cyrenex.research.geo.TestRun;
import net.cyrenex.research.geo.tagging.services.RenderrableGeoTag;

import org.junit.BeforeClass;
import org.junit.Test;

public class SelectiveTaggerTest {

	@BeforeClass
	public static void prepare() throws Exception {
		TestRun.prepare();
		TestRun.dbpedia().close();
		TestRun.startGeoNames();
	}

	@Test
	public void everyNameOfThePageGetsItsPlace() throws Exception {
		SelectiveTagger tagger = new SelectiveTagger("selective", true);
		// The HTML is set with initHTML before selectiveTag, which then works on it without being
		// given a name.
		tagger.initHTML("<html><body><p>Jane Doe is a lawyer in Portland. She grew up in Oregon and studied law there for many years.</p>"
				+ "<p>The math teacher John Smith teaches in Albuquerque.</p></body></html>");
		Map<String, String> places = new HashMap<String, String>();
		for (RenderrableGeoTag tag : tagger.selectiveTag())
			places.put(tag.getName(), tag.getGeotag());
		assertEquals("Portland, Oregon, United States", places.get("Jane Doe"));
		assertEquals("Albuquerque, New Mexico, United States", places.get("John Smith"));
		// The map keeps one entry per name, so a size of two also shows that no other word was
		// taken for a name.
		assertEquals(2, places.size());
	}
}
