/*
 * FB2 sources pass through XmlSource in Fb2Validation: a windows-1251 declaration decodes as
 * declared, and a UTF-8 byte-order mark is dropped so the XML parse accepts the text.
 */
package me.seltedor.ibouquiniste.formats;

import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlSourceTest {
    private static final String BODY = "<FictionBook><body><p>Ёлка</p></body></FictionBook>";

    @Test public void windows1251Declaration() throws Exception {
        byte[] bytes = ("<?xml version=\"1.0\" encoding = 'windows-1251'?>" + BODY).getBytes(Charset.forName("windows-1251"));
        assertTrue(Fb2Validation.validatedSource(bytes).contains("<p>Ёлка</p>"));
    }

    @Test public void utf8ByteOrderMark() throws Exception {
        byte[] text = BODY.getBytes(StandardCharsets.UTF_8), bytes = new byte[text.length + 3];
        bytes[0] = (byte) 0xef; bytes[1] = (byte) 0xbb; bytes[2] = (byte) 0xbf;
        System.arraycopy(text, 0, bytes, 3, text.length);
        assertTrue(Fb2Validation.validatedSource(bytes).startsWith("<FictionBook><body><p>Ёлка"));
    }
}
