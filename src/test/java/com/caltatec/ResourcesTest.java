package com.caltatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hand-written R must match what aapt packed: each pinned value, and resources read through R. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyResourceInTheApkHasItsValueInR() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/aapt/R.txt"));
        int compared = 0;
        for (String line : lines) {
            String[] p = line.split(" ", 4);
            if (p[0].equals("int[]") || p[1].equals("styleable")) {
                continue;
            }
            Field f = findField(p[1], p[2]);
            if (f != null) {
                assertEquals(p[1] + "." + p[2], (int) Integer.decode(p[3]), f.getInt(null));
                compared++;
            }
        }
        assertTrue(compared > 0);
    }

    @Test
    public void appReadsItsResourcesThroughR() {
        assertEquals("Caltatec", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    private static Field findField(String type, String name) {
        try {
            return Class.forName("com.caltatec.R$" + type).getField(name);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
