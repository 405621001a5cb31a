/*
 * Holds one search result: title, first artist, album id used for the cover, and download URL. All
 * four are set once in the constructor and only read afterwards.
 */
package com.calmenex.kuan.musicman.model;

public class Song {
    private String title;
    private String artist;
    private String pictureId;//专辑id，用于封面地址
    private String url;//下载地址

    public Song(String title, String artist, String pictureId, String url) {
        this.title = title;
        this.artist = artist;
        this.pictureId = pictureId;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPictureId() {
        return pictureId;
    }

    public String getUrl() {
        return url;
    }
}
