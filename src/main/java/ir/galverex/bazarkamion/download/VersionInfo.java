/*
 * Carries the outcome of one update check: the running version, the latest version the server
 * reports, its download link and whether an update exists and must be forced.
 */
package ir.galverex.bazarkamion.download;

public class VersionInfo {
    String currentVersion;
    String latestVersion;
    String downloadLink;
    boolean forceDownload;
    boolean updateAvailable;

    /**
     * Starts as no update: latest version 0, an empty link and both flags false, which is what a
     * reply saying up to date leaves unchanged.
     */
    public VersionInfo(String currentVersion) {
        this.currentVersion = currentVersion;
        latestVersion = "0";
        downloadLink = "";
        updateAvailable = false;
        forceDownload = false;
    }

    public void setLatestVersion(String version) {
        latestVersion = version;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
    }

    public boolean isForceDownload() {
        return forceDownload;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }
}
