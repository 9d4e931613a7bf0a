/*
 * Holds one audio track's metadata, from names and album to playlist placement, storage location
 * and duration, as mutable Serializable fields. Identity is defined only by path and repository:
 * equals and hashCode ignore every other field, so two entries naming the same stored file count
 * as one track even if their titles or ids differ. getMediaUrl turns the content token into a
 * stream address through MediaLauncher, so setContentToken has to run before that address reflects
 * a token.
 */
package com.ixvoza.cloud.model;

import com.ixvoza.cloud.utils.MediaLauncher;

import java.io.Serializable;

public class Track implements Serializable {

    private String trackName;

    private String artist;

    private String album;

    private long albumId;

    private String playlistId;

    private String playlistName;

    /**
     * -1 means no playlist position has been set; the other int and long fields start at 0, so
     * albumId, id and duration read 0 until assigned.
     */
    private int playlistOrder = -1;

    private String filename;

    private String contentToken;

    private long id;

    private String largeAlternateId;

    private String squareAlternateId;

    private String repository;

    private String path;

    private String month;

    private String year;

    private int duration;

    private String thumbnail;

    @Override
    public String toString() {
        // Lists every field, including month, year and contentToken, which have setters but no
        // getters, so this is the only place in the class they can be read back.
        return "Track [mTrackName=" + trackName + ", mArtist=" + artist + ", mAlbum=" + album
                + ", mAlbumId=" + albumId + ", mPlaylistId=" + playlistId + ", mPlaylistName="
                + playlistName + ", mPlaylistOrder=" + playlistOrder + ", mFilename=" + filename
                + ", mContentToken=" + contentToken + ", mId=" + id + ", mLargeAlternateId="
                + largeAlternateId + ", mSquareAlternateId=" + squareAlternateId + ", mRepository="
                + repository + ", mPath=" + path + ", mMonth=" + month + ", mYear=" + year
                + ", mDuration=" + duration + ", mThumbnail=" + thumbnail + "]";
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String aTrackName) {
        trackName = aTrackName;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String aArtist) {
        artist = aArtist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String aAlbum) {
        album = aAlbum;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String aFileName) {
        filename = aFileName;
    }

    public void setContentToken(String aContentToken) {
        contentToken = aContentToken;
    }

    public long getId() {
        return id;
    }

    public void setId(long aId) {
        id = aId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long aAlbumId) {
        albumId = aAlbumId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String aPlaylistId) {
        playlistId = aPlaylistId;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String aPlaylistName) {
        playlistName = aPlaylistName;
    }

    public int getPlaylistOrder() {
        return playlistOrder;
    }

    public void setPlaylistOrder(int aPlaylistOrder) {
        playlistOrder = aPlaylistOrder;
    }

    public String getLargeAlternateId() {
        return largeAlternateId;
    }

    public void setLargeAlternateId(String aLargeAlternateId) {
        largeAlternateId = aLargeAlternateId;
    }

    public String getSquareAlternateId() {
        return squareAlternateId;
    }

    public void setSquareAlternateId(String aSquareAlternateId) {
        squareAlternateId = aSquareAlternateId;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String aRepository) {
        repository = aRepository;
    }

    public void setPath(String aPath) {
        path = aPath;
    }

    public String getPath() {
        return path;
    }

    public void setMonth(String aMonth) {
        month = aMonth;
    }

    public int getDuration() {
        return duration;
    }

    public void setYear(String aYear) {
        year = aYear;
    }

    public void setDuration(int aDuration) {
        duration = aDuration;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Returns the URL the player streams the track from: what MediaLauncher.buildMediaUrl yields
     * for contentToken and the fixed "audio/" argument. contentToken stays null until
     * setContentToken is called.
     */
    public String getMediaUrl() {
        return MediaLauncher.buildMediaUrl(contentToken, "audio/");
    }

    /**
     * Hashes only path and repository to stay consistent with equals. With both null the result is
     * 31 * (31 * 1 + 0) + 0 = 961. Changing path or repository while a Track is a HashMap key or
     * in a HashSet strands it under its old hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((repository == null) ? 0 : repository.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Track other = (Track) obj;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        if (repository == null) {
            if (other.repository != null)
                return false;
        } else if (!repository.equals(other.repository))
            return false;
        return true;
    }

}
