/*
 * Describes one share request as a Serializable value. The ShareType is fixed at construction.
 * shareMin and shareImage fill the fields each type needs and return this so calls can chain. The
 * target SHARE_MEDIA and the title, content, url and image URL can be set separately.
 */
package com.taltarex.uniplugin.datas;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.Serializable;

public class Share implements  Serializable{
    private ShareType mType;
    /**
     * Serializing a Share also serializes this non-transient field, so its value must itself be
     * serializable.
     */
    private SHARE_MEDIA mMedia;
    private String title;
    private String content;
    private String url;
    private String imageUrl;
    private String imagePath;

    private String summary;
    private String description;

    private String miniUrl;
    private String minUserName;


    private String appName;

    private int appShareIcon;

    private int bitmapResID;
    public enum ShareType{
        TYPE_IMAGE,TYPE_WEB,TYPE_MIN
    }

    public Share(ShareType type){
        this.mType = type;
    }

    /**
     * Argument order matters: minUserName comes before minUrl, and minUrl is stored in miniUrl,
     * which getMinPath returns.
     */
    public Share shareMin(String title,String content,String imageUrl,String minUserName,String minUrl){
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
        this.miniUrl = minUrl;
        this.minUserName = minUserName;
        return this;
    }


    public String getMinUserName() {
        return minUserName;
    }

    public String getMinPath() {
        return miniUrl;
    }

    /**
     * Sets the local path returned by getImageFilePath and overwrites content; title and url are
     * left unchanged.
     */
    public Share shareImage(String localPath, String content){
        this.imagePath = localPath;
        this.content = content;
        return this;
    }


    public String getImageFilePath() {
        return imagePath;
    }

    public ShareType getShareType() {
        return mType;
    }

    public void setMedia(SHARE_MEDIA media){
        this.mMedia = media;
    }

    public SHARE_MEDIA getMedia() {
        return mMedia;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
