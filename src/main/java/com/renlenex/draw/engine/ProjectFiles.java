/*
 * Finds and lays out the folders that hold drawing projects, captures and exports. Projects live
 * as folders under Color/.projects on external storage. Exports go to Color subfolders of the
 * public Pictures and Movies folders, and scratch work goes to the app's external tmp files
 * folder. migrateLegacyFolders moves older layouts into this one when write permission is granted,
 * and hasProjectFolders tells whether any old or current folder exists. Listing wraps each project
 * folder in a Project and sorts the projects newest first.
 */
package com.renlenex.draw.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.renlenex.draw.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class ProjectFiles {

    /**
     * Returns true when any older folder under external storage exists, or when the app-private
     * Projects folder exists. getExternalFilesDir can return null when shared storage is
     * unavailable, and that case counts as absent.
     */
    public static boolean hasProjectFolders(final Context context) {
        final File externalFilesDir = context.getExternalFilesDir("Projects");

        final boolean hasLegacyDrawingProjects = new File(Environment.getExternalStorageDirectory(), "/drawing/projects").exists();
        final boolean hasLegacyArtBoardProjects = new File(Environment.getExternalStorageDirectory(), "/ArtBoard/projects").exists();
        final boolean hasLegacyArtBoardImages = new File(Environment.getExternalStorageDirectory(), "/ArtBoard/ArtBoard images").exists();
        final boolean hasLegacyArtBoardVideos = new File(Environment.getExternalStorageDirectory(), "/ArtBoard/ArtBoard videos").exists();
        final boolean hasLegacyArtBoardGifs = new File(Environment.getExternalStorageDirectory(), "/ArtBoard/ArtBoard gifs").exists();
        final boolean hasLegacyColorProjects = new File(Environment.getExternalStorageDirectory(), "/Acmeart/Color").exists();
        // The child has no leading slash here, unlike the lines above. With a parent File, both
        // spellings resolve under the external storage root.
        final boolean hasLegacyColorBackgrounds = new File(Environment.getExternalStorageDirectory(), "Acmeart/Color/.projects/backgrounds").exists();


        return hasLegacyDrawingProjects
            || hasLegacyArtBoardProjects
            || hasLegacyArtBoardImages
            || hasLegacyArtBoardVideos
            || hasLegacyArtBoardGifs
            || hasLegacyColorProjects
            || hasLegacyColorBackgrounds
            || (externalFilesDir != null && externalFilesDir.exists());
    }

    /**
     * Returns at once without write permission on external storage. Otherwise it moves each older
     * projects and exports folder whose source exists into the current layout, one folder after
     * another.
     */
    public static void migrateLegacyFolders(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Move projects
        File legacyDrawingProjectDir = new File(Environment.getExternalStorageDirectory(), "/drawing/projects/");
        File legacyArtBoardProjectDir = new File(Environment.getExternalStorageDirectory(), "/ArtBoard/projects/");
        File oldAppPrivateProjectsDir = context.getExternalFilesDir("Projects");
        File legacyColorProjectDir = new File(Environment.getExternalStorageDirectory(), "/Acmeart/Color/.projects/");
        File colorProjectDir = getColorProjectsDir();

        // Move project backgrounds first: they lie in the legacy Color projects folder, whose
        // contents move below.
        File oldBackgroundsDir = new File(Environment.getExternalStorageDirectory(), "Acmeart/Color/.projects/backgrounds");
        File newBackgroundsDir = new File(Environment.getExternalStorageDirectory(), "Color/.backgrounds");
        // The backgrounds target is created first so the move has somewhere to go.
        if (oldBackgroundsDir.exists()) {
            newBackgroundsDir.mkdirs();
            FileUtils.moveContents(oldBackgroundsDir, newBackgroundsDir);
        }

        if (legacyDrawingProjectDir.exists()) {
            FileUtils.moveContents(legacyDrawingProjectDir, colorProjectDir);
        }

        if (legacyArtBoardProjectDir.exists()) {
            FileUtils.moveDirectory(legacyArtBoardProjectDir, colorProjectDir, false);
        }

        if (legacyColorProjectDir.exists()) {
            FileUtils.moveContents(legacyColorProjectDir, colorProjectDir);
        }

        // getExternalFilesDir may return null, hence the null check before exists().
        if (oldAppPrivateProjectsDir != null && oldAppPrivateProjectsDir.exists()) {
            FileUtils.moveContents(oldAppPrivateProjectsDir, colorProjectDir);
        }


        // Move exports
        File legacyArtBoardImagesDir = new File(Environment.getExternalStorageDirectory(), "/ArtBoard/ArtBoard images/");
        File newExportsDir = getPicturesColorDir();
        // Images and gifs both end up in Pictures/Color and videos in Movies/Color. Each getter
        // call creates its folder if needed.
        if (legacyArtBoardImagesDir.exists()) {
            FileUtils.moveContents(legacyArtBoardImagesDir, newExportsDir);
        }

        File legacyArtBoardVideosDir = new File(Environment.getExternalStorageDirectory(), "/ArtBoard/ArtBoard videos/");
        newExportsDir = getMoviesColorDir();
        if (legacyArtBoardVideosDir.exists()) {
            FileUtils.moveContents(legacyArtBoardVideosDir, newExportsDir);
        }

        File legacyArtBoardGifsDir = new File(Environment.getExternalStorageDirectory(), "/ArtBoard/ArtBoard gifs/");
        newExportsDir = getPicturesColorDir();
        if (legacyArtBoardGifsDir.exists()) {
            FileUtils.moveContents(legacyArtBoardGifsDir, newExportsDir);
        }

        File oldColorDir = new File(Environment.getExternalStorageDirectory(), "Acmeart/Color/");

        // java.io.File.delete removes a directory only when it is empty. If any move left files
        // behind, the old folder stays.
        if (oldColorDir.isDirectory()) {
            oldColorDir.delete();
        }
    }

    /**
     * Only reserves a unique name in Pictures/Color and appends .gif. The file itself is not
     * created.
     */
    public static File newCaptureGifFile(Context context) {
        final File gifDir = getPicturesColorDir();
        final String fileName = FileUtils.getUniqueName("Project Capture", gifDir, "gif");
        return new File(gifDir, fileName + ".gif");
    }

    /**
     * Builds a path under the temp folder, named by a random UUID. Nothing is created on disk.
     */
    public static File newProjectFolder(final Context context) {
        return new File(getTempDir(context), UUID.randomUUID().toString());
    }

    public static File createTempFolder(final Context context, final String name) {
        final File file = new File(getTempDir(context), name);
        // mkdir creates only the last level. The File is returned whether or not it succeeded.
        file.mkdir();
        return file;
    }

    /**
     * Moves src into Pictures/Color under a unique name built from the "Project Capture" prefix
     * and ext, then passes the new file to FileUtils.scanFile. The target File is returned
     * whatever renameTo reports.
     */
    public static File exportCaptureImage(final Context context, final File src, final String ext) {
        final File picturesColorDir = getPicturesColorDir();
        final File newFile = FileUtils.getUniqueFile(picturesColorDir, src, "Project Capture", ext);
        src.renameTo(newFile);
        FileUtils.scanFile(context, newFile);
        return newFile;
    }

    /**
     * Same steps as exportCaptureImage, but the mp4 goes to Movies/Color.
     */
    public static File exportCaptureVideo(final Context context, final File src) {
        final File moviesColorDir = getMoviesColorDir();
        final File newFile = FileUtils.getUniqueFile(moviesColorDir, src, "Project Capture", "mp4");
        src.renameTo(newFile);
        FileUtils.scanFile(context, newFile);
        return newFile;
    }

    /**
     * Same steps as exportCaptureImage, with a gif extension, into Pictures/Color.
     */
    public static File exportCaptureGif(final Context context, final File src) {
        final File picturesColorDir = getPicturesColorDir();
        final File newFile = FileUtils.getUniqueFile(picturesColorDir, src, "Project Capture", "gif");
        src.renameTo(newFile);
        FileUtils.scanFile(context, newFile);
        return newFile;
    }

    /**
     * The path is built from the external storage root on each call. Nothing is created here,
     * unlike the Pictures and Movies getters.
     */
    public static File getColorProjectsDir() {
        final String projectsPath = Environment.getExternalStorageDirectory().getPath() + "/Color/.projects";
        return new File(projectsPath);
    }

    public static File getColorDir() {
        final String colorDir = Environment.getExternalStorageDirectory().getPath() + "/Color";
        return new File(colorDir);
    }

    public static File getColorBackgroundsDir() {
        final String backgroundsPath = Environment.getExternalStorageDirectory().getPath() + "/Color/.backgrounds";
        return new File(backgroundsPath);
    }

    /**
     * May be null when shared storage is unavailable, as getExternalFilesDir allows.
     */
    public static File getTempDir(final Context context) {
        return context.getExternalFilesDir("tmp");
    }

    /**
     * App cache folder where video exports are made before they are moved to Movies/Color. It is
     * created here.
     */
    public static File getVideoDir(final Context context) {
        final File result = new File(context.getCacheDir(), "video");
        result.mkdirs();
        return result;
    }

    public static File getPicturesColorDir() {
        final File picturesPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File result = new File(picturesPublicDir, "Color");
        // mkdirs runs on every call, so callers get an existing folder whenever it can be created.
        result.mkdirs();
        return result;
    }

    public static File getMoviesColorDir() {
        final File moviesPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        final File result = new File(moviesPublicDir, "Color");
        result.mkdirs();
        return result;
    }

    /**
     * The name is used as the folder name under the projects folder. The folder need not exist
     * yet.
     */
    public static Project loadProject(final String name) {
        return new Project(new File(getColorProjectsDir(), name));
    }

    /**
     * Keeps only children that Project reports as having a meta JSON, so stray files and folders
     * without one are left out.
     */
    public static List<Project> listProjects() {
        final File projectsDir = getColorProjectsDir();
        final List<Project> projs = new ArrayList<Project>();

        if (projectsDir != null) {
            final File[] paths = projectsDir.listFiles();
            // listFiles gives null when the folder is missing or unreadable. The result is then an
            // empty list.
            if (paths != null) {
                for (final File child : paths) {
                    final Project proj = new Project(child);
                    if (proj.hasMetaJson()) {
                        projs.add(proj);
                    }
                }
                Collections.sort(projs, new Comparator<Project>() {
                    @Override
                    public int compare(final Project p1, final Project p2) {
                        final long m1 = p1.getMetaFile().lastModified();
                        final long m2 = p2.getMetaFile().lastModified();
                        // Sorts newest first: with meta times 200 and 100 this returns -1, so the
                        // 200 project comes first. Comparing instead of subtracting keeps long
                        // times from overflowing an int.
                        return m1 > m2 ? -1 : m1 < m2 ? 1 : 0;
                    }
                });
            }
        }

        return projs;
    }

    public static Project newProject() {
        // A random UUID name keeps a new project from reusing an existing folder name. Nothing is
        // created on disk here.
        final File file = new File(getColorProjectsDir(), UUID.randomUUID().toString());
        return new Project(file);
    }

    public static void clearTempFiles(final Context context) {
        // Empties the temp folder given by getTempDir.
        FileUtils.deleteDirectory(getTempDir(context), false);
    }
}
