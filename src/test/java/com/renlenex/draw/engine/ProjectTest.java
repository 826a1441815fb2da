package com.renlenex.draw.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

    @Test
    public void nameAndAdditionalInfoRoundTripOnDisk() {
        Project project = ProjectFiles.newProject();
        assertNull(project.getAdditionalInfo("type"));
        project.setName("Sunset");
        project.putAdditionalInfo("type", "square");
        project.putAdditionalInfo("source", "gallery");

        Project reopened = ProjectFiles.loadProject(project.getDirectoryName());
        assertEquals("Sunset", reopened.getName());
        assertEquals("square", reopened.getAdditionalInfo("type"));
        assertEquals("gallery", reopened.getAdditionalInfo("source"));
        assertEquals("", reopened.getAdditionalInfo("missing"));
    }
}
