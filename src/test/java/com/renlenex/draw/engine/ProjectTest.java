/*
 * Checks that a project's name and extra key-value info survive a reload from its folder. It also
 * checks that moving an old Color projects folder keeps real projects and sends its backgrounds
 * subfolder to a separate backgrounds location.
 */
package com.renlenex.draw.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

    @Test
    public void nameAndAdditionalInfoRoundTripOnDisk() {
        Project project = ProjectFiles.newProject();
        // A fresh project has no entry for this key yet, so the lookup gives null here.
        assertNull(project.getAdditionalInfo("type"));
        project.setName("Sunset");
        project.putAdditionalInfo("type", "square");
        project.putAdditionalInfo("source", "gallery");

        // No save call comes between the setters and this load, so the setters themselves must
        // write to disk.
        Project reopened = ProjectFiles.loadProject(project.getDirectoryName());
        assertEquals("Sunset", reopened.getName());
        assertEquals("square", reopened.getAdditionalInfo("type"));
        assertEquals("gallery", reopened.getAdditionalInfo("source"));
        // After a reload, an absent key reads as an empty string rather than null.
        assertEquals("", reopened.getAdditionalInfo("missing"));
    }

    @Test
    public void legacyColorFolderMovesItsProjectsAndBackgroundsApart() throws Exception {
        // Migration works in external storage, so the write permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File legacy = new File(Environment.getExternalStorageDirectory(), "Acmeart/Color/.projects");
        new File(legacy, "old").mkdirs();
        // A backgrounds subfolder sits among the old projects and must not be taken for a project.
        new File(legacy, "backgrounds").mkdirs();
        new File(legacy, "backgrounds/paper.png").createNewFile();

        ProjectFiles.migrateLegacyFolders(RuntimeEnvironment.getApplication());

        assertTrue(new File(ProjectFiles.getColorProjectsDir(), "old").isDirectory());
        assertFalse(new File(ProjectFiles.getColorProjectsDir(), "backgrounds").exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Color/.backgrounds/paper.png").exists());
    }
}
