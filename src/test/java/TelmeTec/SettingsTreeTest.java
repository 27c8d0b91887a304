package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings tree: the profile kept in WEB-INF/RSSBus.xml through its provider, the context's
 * request values, a property map and a property list read by XPath.
 */
class SettingsTreeTest {
	@TempDir
	File dir;

	@Test
	void profileStoreSavesAndLoadsSettings() throws Exception {
		new File(dir, "WEB-INF").mkdir();
		ExecutionContext context = new ExecutionContext();
		context.getEnvironment().appDirectory = dir.getPath();
		ProfileSettingsProvider provider = new ProfileSettingsProvider(context);
		provider.setValue("color", "blue");
		provider.setValue("note", "a < b & c");
		assertTrue(Files.readString(new File(dir, "WEB-INF/RSSBus.xml").toPath()).contains("<note>a &lt; b &amp; c</note>"));

		ProfileSettingsProvider other = new ProfileSettingsProvider(context);
		assertEquals("blue", other.getValue("color", false));
		assertEquals("a < b & c", other.getValue("note", false));
		assertEquals(List.of("color"), ((ProfileSettingsProvider) other.child("c*", false)).list("*", false));
		other.setValue("color", null);
		assertNull(provider.getValue("color", false));
		assertEquals("a < b & c", new ProfileStore(dir.getPath()).getProfileValue("NOTE"));
		// names are the profile's in lower case: an update reads back in any case, a delete removes it
		provider.setValue("Mode", "loud");
		provider.setValue("MODE", "quiet");
		assertEquals("quiet", other.getValue("Mode", false));
		other.setValue("mode", null);
		assertNull(provider.getValue("MODE", false));
		assertThrows(ServiceException.class, () -> provider.setValue("1bad", "x"));
		// a profile that cannot be read is reported, and an update leaves the file as it was
		Files.writeString(new File(dir, "WEB-INF/RSSBus.xml").toPath(), "garbage<<");
		assertThrows(ServiceException.class, () -> provider.setValue("mode", "loud"));
		assertEquals("garbage<<", Files.readString(new File(dir, "WEB-INF/RSSBus.xml").toPath()));
	}

	@Test
	void contextProviderReadsRequestValuesAndSetsOutputFormat() throws Exception {
		ExecutionContext context = new ExecutionContext();
		SettingsNode request = context.newNode();
		request.set("a", "1");
		request.set("b#", "x");
		request.set("b#", "y");
		context.getValues().put("query", request);
		ContextSettingsProvider provider = new ContextSettingsProvider(context);
		assertEquals("a=1,b#1=x,b#2=y", provider.getValue("query", false));
		assertEquals(List.of("query"), provider.list("q*", false));
		provider.setValue("settings:OutputFormat", "json");
		assertEquals("json", context.settings.outputFormat);
		assertThrows(ServiceException.class, () -> provider.setValue("query", "x"));
	}

	@Test
	void propertyMapKeepsTheFirstValueOfItsType() {
		PropertyType name = new PropertyType(), size = new PropertyType();
		PropertyMap map = new PropertyMap().setValue(name, "first").setValue(name, "second").setValue(size, 4);
		assertEquals("first", map.getString(name));
		assertEquals(4, map.getInt(size));
		assertEquals("", map.getString(size));
		assertFalse(map.getBoolean(name));
		PropertyMap other = new PropertyMap().setValue(name, "other");
		other.putAll(map);
		assertEquals("first", other.getString(name));
	}

	@Test
	void propertyListReadsItsPropertyElements() {
		PropertyList doc = new PropertyList(null, null);
		doc.setBuildDom(true);
		doc.parse("<Config><List><Property>a</Property><Other/><Property>b</Property></List></Config>");
		doc.setXPath("/Config/List");
		PropertyList2 list = new PropertyList2("list", doc, 0);
		assertEquals(2, list.getProperties().size());
		assertEquals("/Config/List", doc.getXPath());
		assertFalse(doc.tryXPath("/Config/List/Property[3]"));
		doc.setXPath("/Config/List/[3]");
		assertEquals("Property", doc.getElementName());
		assertEquals("b", doc.getElementText());
	}
}
