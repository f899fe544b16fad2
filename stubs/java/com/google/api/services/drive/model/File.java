package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

import java.util.List;

/** Stand-in for Drive v3's File metadata. */
public class File {
    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;
    private DateTime modifiedTime;
    private DateTime createdTime;
    private Long size;
    private Boolean trashed;
    private String thumbnailLink;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public List<String> getParents() {
        return parents;
    }

    public File setParents(List<String> parents) {
        this.parents = parents;
        return this;
    }

    public DateTime getModifiedTime() {
        return modifiedTime;
    }

    public File setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
        return this;
    }

    public DateTime getCreatedTime() {
        return createdTime;
    }

    public File setCreatedTime(DateTime createdTime) {
        this.createdTime = createdTime;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public File setSize(Long size) {
        this.size = size;
        return this;
    }

    public Boolean getTrashed() {
        return trashed;
    }

    public File setTrashed(Boolean trashed) {
        this.trashed = trashed;
        return this;
    }

    /** The local drive keeps no thumbnails: null. */
    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public File setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
        return this;
    }

    /**
     * This prints only id, name and MIME type, whereas the real model's toString shows every field
     * that is set.
     */
    @Override
    public String toString() {
        return "File{" + id + ", " + name + ", " + mimeType + "}";
    }
}
