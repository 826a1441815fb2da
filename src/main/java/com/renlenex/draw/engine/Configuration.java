package com.renlenex.draw.engine;

import com.renlenex.draw.util.Size;

/**
 * What the engine starts from: a canvas size (and optionally an image) for a new project, or a
 * saved project to open. The engine writes back the project it creates and the loaded size.
 */
public class Configuration {
    public Size size;
    private final String imagePath;
    private Project project;

    public Configuration(Size size, String imagePath, Project project) {
        this.size = size;
        this.imagePath = imagePath;
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public boolean hasProject() {
        return project != null;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setCanvasSize(Size size) {
        this.size = size;
    }
}
