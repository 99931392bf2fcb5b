/*
 * A plain holder: the download thread writes progress and the grid reads it. link is null for
 * files found on disk.
 */
package advent.downloader;

/**
 * One download: its link, the file it is saved to and the progress in percent that the grid shows.
 */
public class FBData {

    public String link;
    public String filepath;
    public int progress;

    public FBData(String link, String filepath) {
        this.link = link;
        this.filepath = filepath;
    }
}
