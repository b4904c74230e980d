/*
 * Every paper's left and right artwork loads, at the same size as the code requires of a pair.
 */
package me.seltedor.ibouquiniste.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaperBackgroundTest {
    @Test public void papers() {
        for (int paper = 1; paper <= 9; paper++)
            try (var background = new PaperBackground(RuntimeEnvironment.getApplication(), paper, false)) {
                assertEquals(background.left.getWidth(), background.right.getWidth());
                assertEquals(background.left.getHeight(), background.right.getHeight());
            }
    }
}
