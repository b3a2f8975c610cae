/*
 * A plain enum with no data; declared order gives the ordinals IMAGE 0, CAMERA 1 and FOLDER 2.
 */
package me.torrenor.mobilecg.constant;

/**
 * What a cell of the image picker grid shows: a picture, the camera tile or a folder.
 */
public enum ImageCellType {
    IMAGE,
    CAMERA,
    FOLDER
}
