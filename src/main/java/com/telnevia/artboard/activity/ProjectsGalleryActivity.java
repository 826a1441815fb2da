/*
 * Lists the saved projects and routes to DrawingActivity: tapping a row opens that project, and
 * the new-project button first asks SelectCanvasSizeActivity for a size and then forwards its
 * result extras unchanged. The projects field and the adapter are rebuilt together in onResume,
 * and the click listener indexes into that same list, so row positions and projects stay aligned.
 */
package com.telnevia.artboard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.hxt.leyoucaituds.R;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.ProjectFiles;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the saved projects, newest first, and starts a new drawing through the
 * canvas size screen.
 */
public class ProjectsGalleryActivity extends AppCompatActivity {

    /**
     * onActivityResult matches this request code to tell the size screen's result apart from any
     * other result.
     */
    static final int REQUEST_CANVAS_SIZE = 1;

    private ListView projectList;
    private List<Project> projects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects_gallery);
        // Drawings in the older folders are moved where listProjects finds them.
        if (ProjectFiles.hasProjectFolders(this)) {
            ProjectFiles.migrateLegacyFolders(this);
        }
        // Temporary files are cleared on every creation of this screen, before any project is
        // opened from it.
        ProjectFiles.clearTempFiles(this);
        projectList = (ListView) findViewById(R.id.project_list);
        // The empty view is shown in place of the list whenever the adapter has no rows.
        projectList.setEmptyView(findViewById(R.id.empty_text));
        projectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Project is sent as a parcelable extra under the key DrawingActivity reads as
                // its fallback project.
                startActivity(new Intent(ProjectsGalleryActivity.this, DrawingActivity.class)
                        .putExtra("project", projects.get(position)));
            }
        });

        findViewById(R.id.btn_new_project).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ProjectsGalleryActivity.this, SelectCanvasSizeActivity.class),
                        REQUEST_CANVAS_SIZE);
            }
        });
    }

    /**
     * The chosen size ("selectedSize", "selectedType") goes on to the drawing screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A size screen that was cancelled, or that returns anything but RESULT_OK, starts
        // nothing.
        if (requestCode == REQUEST_CANVAS_SIZE && resultCode == RESULT_OK) {
            // All of the result's extras are copied, so DrawingActivity receives the size and has
            // no project extra.
            startActivity(new Intent(this, DrawingActivity.class).putExtras(data));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, so a project saved by the drawing screen shows up.
        projects = ProjectFiles.listProjects();
        List<String> names = new ArrayList<>();
        for (Project project : projects) {
            // A project without a name is shown by its directory name instead.
            names.add(project.getName() != null ? project.getName() : project.getDirectoryName());
        }
        projectList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
