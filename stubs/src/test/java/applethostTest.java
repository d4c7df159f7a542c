import static org.junit.Assert.*;

import org.junit.Test;

public class applethostTest {

	@Test
	public void appletRendersTheSceneLoadedThroughItsCodeBase() throws Exception {
		// The working directory (stubs) holds none of the data, so every file comes through the URL.
		viewer applet=applethost.open("../001_part/data");
		assertEquals("file", applet.codebase.getProtocol());
		assertEquals(640, applet.fb.width);
		assertEquals(5, applet.myWorld.world.size());
		assertEquals(4, applet.myWorld.Portals.anz_portals);
		applet.step();
		int lit=0;
		for (int i=0; i<applet.fb.pixels.length; i++) if ((applet.fb.pixels[i]&0xffffff)!=0) lit++;
		assertTrue(lit>applet.fb.pixels.length*9/10);
	}

}
