import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartIT
{
	@Test
	public void splashThenLanguageSelect() throws Exception
	{
		Phone phone = Phone.start().at(0).at(1);
		assertEquals("ENGLISH\nFRANCAIS", ((String) phone.get("bodyText")).replaceAll("<[^>]*>", "").trim());
		phone.stop();
	}

	@Test
	public void registration() throws Exception
	{
		Phone phone = Phone.register("ADA");
		assertEquals("0612345", Phone.server.player("ADA").number);
		phone.stop();
	}
}
