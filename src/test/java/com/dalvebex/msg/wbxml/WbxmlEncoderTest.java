package com.dalvebex.msg.wbxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvebex.util.HexUtil;

import org.junit.Test;

public class WbxmlEncoderTest {

    @Test
    public void wmlDeckIsEncoded() throws Exception {
        String deck = "<wml>"
            + "<head><meta http-equiv=\"Expires\" content=\"0\"/></head>"
            + "<card id=\"a\">"
            + "<p>$(user) x<input name=\"n\" maxlength=\"5\" emptyok=\"false\"/></p>"
            + "<p><table columns=\"1\"><tr><td>t</td></tr></table></p>"
            + "<do type=\"prev\"><prev/></do>"
            + "</card></wml>";
        byte[] wbxml = new WbxmlEncoder().encode(deck, new WmlTokenTable());
        // After the header bytes comes a 5-byte string table holding the variable name and its
        // 0x00. The variable in the text refers to it at offset 0 instead of repeating the name.
        assertEquals(("0101 6A 05 7573657200"
            + " 7F 6C B0 5D 0D 033000 01 01"
            + " E7 55 036100 01"
            + " 60 8200 032078 00 AF 21 036E00 1A 033500 10 01 01"
            + " 60 DF 53 033100 01 5E 5D 037400 01 01 01 01"
            + " E8 46 01 32 01"
            + " 01 01").replace(" ", ""),
            HexUtil.toHex(wbxml));
    }

    @Test
    public void variableAtTheEndOfTheText() throws Exception {
        // The short form $user, ended only by the end of the text, must encode exactly like
        // $(user).
        assertEquals(HexUtil.toHex(new WbxmlEncoder().encode("<wml><card><p>Hi $(user)</p></card></wml>", new WmlTokenTable())),
            HexUtil.toHex(new WbxmlEncoder().encode("<wml><card><p>Hi $user</p></card></wml>", new WmlTokenTable())));
    }

    @Test
    public void onlyLowerCaseWwwIsTokenized() throws Exception {
        byte[] wbxml = new WbxmlEncoder().encode("<wml><card title=\"Www.x\" id=\"www.x\"/></wml>", new WmlTokenTable());
        assertEquals("01016A00 7F A7 36 035777772E7800 55 A1 037800 01 01".replace(" ", ""), HexUtil.toHex(wbxml));
    }

    @Test
    public void stringTableFindsEntriesAfterNonAsciiOnes() {
        StringTable table = new StringTable();
        table.addString("\u00e4");
        // "b" added twice gets 2 both times and the count stays 2. So an earlier non-ASCII entry
        // does not stop the duplicate from being found.
        assertEquals(2, table.addString("b"));
        assertEquals(2, table.addString("b"));
        assertEquals(2, table.getCount());
    }

    @Test
    public void malformedWmlIsRefused() throws Exception {
        try {
            new WbxmlEncoder().encode("<wml><card></wml>", new WmlTokenTable());
            fail("unbalanced tags");
        } catch (BinaryXmlException expected) {
        }
    }
}
