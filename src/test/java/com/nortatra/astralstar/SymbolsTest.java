/*
 * Drives SymbolView from the main screen with a projector chosen in setUp, checking both what the
 * list shows and the byte chunks that reach Host.received. The test clears that list before each
 * action whose output it checks, so that only the chunks from that action are compared.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.ImageView;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SymbolsTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
        Host.chooseProjector();
    }

    @Test
    public void aTappedSymbolOpensTheShutterThenSendsItsCommandInItsColour() {
        Host.start().findViewById(R.id.symBtn).performClick();
        SymbolView symbols = Host.follow(SymbolView.class);
        // Opening SymbolView sends the shutter-close bytes as two chunks, which are compared only
        // after they are joined.
        List<byte[]> connected = Host.receivedChunks(2);
        assertArrayEquals(Host.SHUTTER_CLOSE, Host.concat(connected));

        ListView list = symbols.findViewById(R.id.listview);
        assertEquals(List.of("Stars", "Shapes"), Host.rows(list, R.id.list));
        // vnsw adds a third category, VN-Waves, to the list.
        symbols.findViewById(R.id.vnsw).performClick();
        assertEquals(List.of("Stars", "Shapes", "VN-Waves"), Host.rows(list, R.id.list));
        // Tapping a category row replaces the list with its symbols and sets the heading to the
        // category name.
        Host.tap(list, 2);
        assertEquals("VN-Waves", Host.text(symbols, R.id.heading));
        assertEquals(List.of("Sine wave", "Spiral", "Zigzag"), Host.rows(list, R.id.list));

        Host.received.clear();
        // Tapping a symbol sends two chunks: shutter open first, then the command for that symbol.
        Host.tap(list, 1);
        List<byte[]> sent = Host.receivedChunks(2);
        assertArrayEquals(Host.SHUTTER_OPEN, sent.get(0));
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x10, 0x01, 0x08}, sent.get(1));
        ImageView board = symbols.findViewById(R.id.gifshowb);
        Host.waitFor(() -> board.getDrawable() instanceof GifDrawable);

        Host.received.clear();
        symbols.findViewById(R.id.magentabtn).performClick();
        // Picking magenta sends a single chunk, with no shutter chunk before it.
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x10, 0x06, 0x08}, Host.receivedChunks(1).get(0));
        // The adapter builds row 1 anew, so the assert sees the colour the adapter now gives the
        // selected symbol.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(Color.MAGENTA, ((TextView) row.findViewById(R.id.list)).getCurrentTextColor());

        // A long press shows a popup with the symbol's description.
        Host.longPress(list, 2);
        View popup = Host.popup();
        assertEquals("Zigzag: laser symbol", Host.text(popup, R.id.descriptiontxt));

        // The first return goes back to the categories; the second finishes SymbolView.
        symbols.findViewById(R.id.returnbtn).performClick();
        assertEquals(List.of("Stars", "Shapes", "VN-Waves"), Host.rows(list, R.id.list));
        symbols.findViewById(R.id.returnbtn).performClick();
        assertTrue(symbols.isFinishing());
    }
}
