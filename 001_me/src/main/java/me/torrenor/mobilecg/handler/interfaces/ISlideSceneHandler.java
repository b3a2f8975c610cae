/*
 * Declares a scene ID holder with a list of SlideSceneResource pages: images are added as string
 * arrays or single resources, read back by page index or current page, and cleared.
 */
package me.torrenor.mobilecg.handler.interfaces;

import me.torrenor.mobilecg.bean.SlideSceneResource;

/*
* 抽象一个接口处理异步放映事件
* 支持：创建放映事件 
* 添加图片
* 批量添加图片
* 当前页面的图片资源
* 获取某一页的图片资源
*/
public interface ISlideSceneHandler {
    public void setSceneId(String id);

    public String getSceneId();

    public void addSlideImages(String[] images);

    public void addMoreSlideImages(String[] images);

    public SlideSceneResource getCurrentPageSlidImage();

    public int getResourcesSize();

    public boolean addOneResource(SlideSceneResource res);

    public SlideSceneResource getOneResourceByPage(int index);

    public void clearAllImages();

    public void createScene();
}
