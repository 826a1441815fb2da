/*
 * Maps one project folder to the fixed set of file paths the engine reads and writes, and carries
 * that folder between Android components as a Parcelable. The constructor creates the folder and
 * builds each File handle but creates none of the files, so readers check existence themselves.
 * The name is the only value read when the object is built. A Parcel holds just the directory
 * path, and the receiving side rebuilds every path and rereads the name through the main
 * constructor.
 */
package com.renlenex.draw.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.draw.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Project implements Parcelable {

    private final File directory;
    private final File metaFile;
    private final File thumbDir;
    private final File actionsFile;
    private final File brushesFile;
    private final File textFile;
    private final File floodFillFile;
    private final File shapeFile;
    private final File nameFile;
    private final File additionalInfoFile;
    private String name;

    /**
     * mkdirs also creates missing parent folders and does nothing when the folder already exists.
     */
    public Project(File rootDirectory) {
        directory = rootDirectory;
        directory.mkdirs();
        metaFile = new File(rootDirectory, "meta.json");
        thumbDir = new File(rootDirectory, "thumb");
        actionsFile = new File(rootDirectory, "actions.dat");
        brushesFile = new File(rootDirectory, "brushes.json");
        textFile = new File(rootDirectory, "text.json");
        floodFillFile = new File(rootDirectory, "floodFill.json");
        shapeFile = new File(rootDirectory, "shape.json");
        nameFile = new File(rootDirectory, "nameFile");
        additionalInfoFile = new File(rootDirectory, "additionalInfo.json");
        // With no name file, getName returns null until setName is called.
        if (!nameFile.exists()) {
            name = null;
        } else {
            name = FileUtils.readText(nameFile);
        }
    }

    protected Project(Parcel in) {
        this(new File(in.readString()));
    }

    public String getDirectoryName() {
        return directory.getName();
    }

    public File getDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }

    /**
     * Writes to nameFile at once, so a Project rebuilt from the same folder, for example after a
     * Parcel round trip, reads the new name.
     */
    public void setName(String name) {
        this.name = name;
        saveName();
    }

    public File getMetaFile() {
        return metaFile;
    }

    public File getThumbDir() {
        return thumbDir;
    }

    public File getActionsFile() {
        return actionsFile;
    }

    public File getBrushesFile() {
        return brushesFile;
    }

    public File getTextFile() {
        return textFile;
    }

    public File getFloodFillFile() {
        return floodFillFile;
    }

    public File getShapeFile() {
        return shapeFile;
    }

    public File getNameFile() {
        return nameFile;
    }

    public File getAdditionalInfoFile() {
        return additionalInfoFile;
    }

    /**
     * The PNG picture of the drawing that the project manager saves with the project.
     */
    public String getPreviewPath() {
        return new File(directory, "preview.png").getPath();
    }

    /**
     * Unlike the other getters, this creates the images folder on each call if it is missing.
     * mkdir does not create parents, so it relies on the project folder made by the constructor.
     */
    public File getImagesDir() {
        File result = new File(directory, "images");
        result.mkdir();
        return result;
    }

    private void saveName() {
        FileUtils.writeText(nameFile, name);
    }

    /**
     * True when FileUtils.readJson returns an object for the meta file.
     */
    boolean hasMetaJson() {
        return FileUtils.readJson(getMetaFile()) != null;
    }

    /**
     * Does a read-modify-write of the whole JSON object: an existing key is overwritten and all
     * other keys are kept.
     */
    public void putAdditionalInfo(String key, String value) {

        File infoFile = getAdditionalInfoFile();
        try {
            if (!infoFile.exists()) {
                infoFile.createNewFile();
            }

            JSONObject jsonObject = FileUtils.readJson(getAdditionalInfoFile());
            // A null result starts a new object, so the file is rewritten holding only this key.
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            jsonObject.put(key, value);

            FileUtils.writeJson(infoFile, jsonObject);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or readJson gives null. For a key absent from the
     * JSON, optString returns an empty string, not null.
     */
    public String getAdditionalInfo(String key) {
        String value = null;
        if (getAdditionalInfoFile().exists()) {
            JSONObject json = FileUtils.readJson(getAdditionalInfoFile());
            if (json != null) {
                value = json.optString(key);
            }
        }
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(directory.getAbsolutePath());
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }

        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }
    };
}
