// Stand-in for ImagePreview's image entry.
package cc.shinichi.library.bean;

public class ImageInfo {
    private String originUrl;

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    /**
     * Ignored in this stub: no thumbnail is kept.
     */
    public void setThumbnailUrl(String thumbnailUrl) {
    }
}
