package me.torrenor.mobilecg.actions.interfaces;

public interface IHost {


    /**
     * switch host url
     */
    public void switchHost();

    /**
     *  cache host url
     */
    public void cacheHostIP();



    /**
     * Only getHostUrl and getUploadUrl return an address; switchHost, cacheHostIP and changeToHttp
     * return nothing.
     */
    public String getHostUrl();

    /**
     * check ip cached success
     */
    public boolean cacheIpSuccess();

    /**
     * change host to http from https
     */
    public void changeToHttp();

    /**
     * get upload url
     */
    public String getUploadUrl(boolean getOriginalUrl);



}
