/*
 * File part for uploads whose content type comes from the extension: ".png" in any case is
 * image/png, and every other name is image/jpeg.
 */
package com.support.libs.volley.mime.content;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;

import java.io.File;

/**
 * Image file part, typed by its extension.
 */
public class ImageFileBody extends FileBody {

    public ImageFileBody(File file) {
        super(file, ContentType.create(file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg"), file.getName());
    }
}
