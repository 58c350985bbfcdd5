package telrodor.com.app;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class SizeFormatterTest {

    @Test
    public void formatsWithTheUnitOfTheSize() {
        Locale.setDefault(Locale.US);
        assertEquals("4.768 MB", new SizeFormatter("KB", "MB", "GB").formatWithBase(5_000_000f, 3, 1024));
        // bytes below the base are a fraction of the base unit
        assertEquals("0.488 KB", new SizeFormatter("KB", "MB", "GB").formatWithBase(500f, 3, 1024));
    }
}
