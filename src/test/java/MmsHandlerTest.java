import static org.junit.Assert.*;

import org.junit.Test;

public class MmsHandlerTest
{
    @Test
    public void isMmsUrlTakesDigitsWithOptionalPlus()
    {
        assertTrue(MmsHandler.isMmsUrl("mms://0123456789"));
        assertTrue(MmsHandler.isMmsUrl("mms://+4912345"));
        assertFalse(MmsHandler.isMmsUrl("sms://12345"));
        // An empty number is rejected.
        assertFalse(MmsHandler.isMmsUrl("mms://"));
        assertFalse(MmsHandler.isMmsUrl("mms://12a45"));
        assertFalse(MmsHandler.isMmsUrl("mms://12+45"));
    }
}
