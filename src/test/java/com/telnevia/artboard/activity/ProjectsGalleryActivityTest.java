/*
 * Creates project folders through ProjectFiles before the gallery starts, then checks the
 * gallery's list. Only projects with a meta file appear, ordered by the meta file's modification
 * time, newest first, each shown by its set name or else its directory name. A project in a legacy
 * folder under external storage is also listed, and temp folders are removed when the gallery
 * starts.
 */
package com.telnevia.artboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.widget.ListView;

import com.hxt.leyoucaituds.R;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.ProjectFiles;
import com.renlenex.draw.util.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProjectsGalleryActivityTest {

    @Test
    public void listsProjectsWithAMetaFileNewestFirst() {
        Project older = ProjectFiles.newProject();
        FileUtils.writeJson(older.getMetaFile(), new JSONObject());
        // A timestamp of 1,000,000 ms lies far before the newer file's write time, which fixes the
        // order.
        older.getMetaFile().setLastModified(1000000L);
        // Only this project gets a name, so item 1 reads "Older" and item 0 shows the directory
        // name.
        older.setName("Older");
        Project newer = ProjectFiles.newProject();
        FileUtils.writeJson(newer.getMetaFile(), new JSONObject());
        // A third project without a meta file is left out, so the count stays 2.
        ProjectFiles.newProject();

        ProjectsGalleryActivity activity = Robolectric.buildActivity(ProjectsGalleryActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.project_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(newer.getDirectoryName(), list.getAdapter().getItem(0));
        assertEquals("Older", list.getAdapter().getItem(1));
    }

    @Test
    public void newDrawingAsksForACanvasSize() {
        ProjectsGalleryActivity activity = Robolectric.buildActivity(ProjectsGalleryActivity.class).setup().get();
        activity.findViewById(R.id.btn_new_project).performClick();

        assertEquals(SelectCanvasSizeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aProjectInALegacyFolderIsListedAndTempFilesAreCleared() {
        // The permission is granted so the external storage folder can be used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The legacy project sits at drawing/projects/old under external storage and is listed by
        // its folder name, "old".
        Project legacy = new Project(new File(Environment.getExternalStorageDirectory(), "drawing/projects/old"));
        FileUtils.writeJson(legacy.getMetaFile(), new JSONObject());
        File temp = ProjectFiles.createTempFolder(RuntimeEnvironment.getApplication(), "gif");

        ProjectsGalleryActivity activity = Robolectric.buildActivity(ProjectsGalleryActivity.class).setup().get();

        assertEquals("old", ((ListView) activity.findViewById(R.id.project_list)).getAdapter().getItem(0));
        // The temp folder made before start-up is gone once the gallery has been set up.
        assertFalse(temp.exists());
    }
}
