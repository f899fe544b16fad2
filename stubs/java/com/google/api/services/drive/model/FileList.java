package com.google.api.services.drive.model;

import java.util.List;

/** Stand-in for Drive v3's FileList: one page of a listing. */
public class FileList {
    /**
     * Unlike the real FileList, this has no incompleteSearch flag.
     */
    private List<File> files;
    private String nextPageToken;

    public List<File> getFiles() {
        return files;
    }

    public FileList setFiles(List<File> files) {
        this.files = files;
        return this;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public FileList setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
        return this;
    }
}
