/*
 * Walks every id that R.java declares and checks that the linked resource table holds a resource of
 * that type and name under it, so code that uses R.java reaches the resource it names.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test public void everyIdNamesItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses())
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                String name = type.getSimpleName() + "/" + field.getName();
                assertEquals(name, resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
                assertEquals(name, R.class.getPackageName(), resources.getResourcePackageName(id));
                checked++;
            }
        assertEquals(340, checked);
    }
}
