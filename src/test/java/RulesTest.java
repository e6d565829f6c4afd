/*
 * Calls EventDispatcher's static helpers directly on the running MIDlet, after Emulator.start has
 * created the random source, the fonts and the strings table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * Rules of EventDispatcher that the jobs rest on: random ranges, text wrapping, the strings
 * table's fallbacks and the ends of menu navigation.
 */
public class RulesTest {

    @Test
    public void randomRangeIncludesBothEnds() {
        Emulator.start();
        boolean seen[] = new boolean[3];
        for ( int i = 0; i < 300; i++) {
            int value = EventDispatcher.randomRange( -1, 1);
            assertTrue(value >= -1 && value <= 1);
            // value + 1 maps -1 to 1 onto indexes 0 to 2, and after 300 draws each of the three
            // values has turned up.
            seen[value + 1] = true;
        }
        assertArrayEquals(new boolean[] { true, true, true }, seen);
    }

    @Test
    public void wrapTextBreaksAtSpacesToFitTheWidth() {
        Emulator.start();
        Font font = EventDispatcher.instance.canvas.menuFont;
        // wrapText breaks only when the joined line is wider than width, so a width equal to that
        // of "aaa bbb" keeps it whole and one pixel less splits it.
        int width = font.stringWidth("aaa bbb");
        assertArrayEquals(new String[] { "aaa bbb", "ccc" },
                EventDispatcher.wrapText("aaa bbb ccc", font, width, 0));
        assertArrayEquals(new String[] { "aaa", "bbb" }, EventDispatcher.wrapText("aaa bbb", font, width - 1, 0));
    }

    @Test
    public void stringsFallBackToEnglishAndUnknownIdsAreEmpty() {
        Emulator.start();
        // No /lang/XX.txt exists, so the language stays EN, as it does for null; 90 is the title
        // string of menus 0 and 6.
        EventDispatcher.setLocale("XX-YY");
        assertEquals("EN", EventDispatcher.language);
        EventDispatcher.setLocale(null);
        assertEquals("EN", EventDispatcher.language);
        assertEquals("Door Ball", EventDispatcher.getString(90));
        assertEquals("", EventDispatcher.getString(999));
    }

    @Test
    public void menuNavigationStopsAtItsEnds() {
        Emulator.mainMenu();
        // mainMenu emptied the stack, so back stays on menu 0, and up from item 0 finds no earlier
        // item.
        EventDispatcher.menuBack();
        assertEquals(0, EventDispatcher.currentMenu);
        EventDispatcher.menuUp();
        assertEquals(0, EventDispatcher.selectedItem);
        // Menu 12's only item is plain text, so nothing is highlighted, down finds nothing and
        // select returns at once; showMenu(0) then leaves the shared MIDlet on the main menu.
        EventDispatcher.showMenu(12);
        assertEquals( -1, EventDispatcher.selectedItem);
        EventDispatcher.menuDown();
        assertEquals( -1, EventDispatcher.selectedItem);
        EventDispatcher.menuSelect();
        assertEquals(12, EventDispatcher.currentMenu);
        EventDispatcher.showMenu(0);
    }
}
